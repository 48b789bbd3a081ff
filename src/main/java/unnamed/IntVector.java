/*
 * A growable list of ints with a public backing array and size. Only the first size slots count,
 * and slots beyond size may hold stale values. It offers indexed access, pop from the end, removal
 * from the front, insertion and resizing. Growth differs by method: add grows to 2*length+10,
 * insert to the larger of 2*length and size+1, and setSize and ensureCapacity to exactly the size
 * requested.
 */
package unnamed;

import java.util.EmptyStackException;

public final class IntVector {
   public int[] data;
   public int size;

   public IntVector() {
      this.data = new int[10];
      this.size = 0;
   }

   public IntVector(int capacity) {
      this.data = new int[capacity];
      this.size = 0;
   }

   /**
    * Allocates exactly size slots. An empty source gives a zero-length array, which the first add
    * grows to 10 (0*2+10).
    */
   public IntVector(IntVector other) {
      this.size = other.size;
      this.data = new int[this.size];
      System.arraycopy(other.data, 0, this.data, 0, this.size);
   }

   /**
    * Reuses its own array when that is large enough; it only reallocates when the source holds
    * more elements.
    */
   public final void copyFrom(IntVector other) {
      this.size = other.size;
      if (this.size > this.data.length) {
         this.data = new int[this.size];
      }

      System.arraycopy(other.data, 0, this.data, 0, this.size);
   }

   public final int get(int index) throws IndexOutOfBoundsException {
      if (index >= 0 && index < this.size) {
         return this.data[index];
      } else {
         throw new IndexOutOfBoundsException("Index " + index + " out of IntVector bounds.");
      }
   }

   public final void clear() {
      this.size = 0;
   }

   private void trimToSize() {
      if (this.size != this.data.length) {
         int[] trimmed = new int[this.size];

         for(int i = 0; i < this.size; ++i) {
            trimmed[i] = this.data[i];
         }

         this.data = trimmed;
      }

   }

   /**
    * There is no size check, unlike pop. Callers must ensure size > 0.
    */
   public final int first() {
      return this.data[0];
   }

   public final int last() {
      return this.data[this.size - 1];
   }

   public final int pop() {
      if (this.size == 0) {
         throw new EmptyStackException();
      } else {
         int value = this.data[this.size - 1];
         --this.size;
         return value;
      }
   }

   /**
    * Shifts the whole backing array left, not just the first size elements, so the cost grows with
    * capacity.
    */
   public final int removeFirst() {
      if (this.size == 0) {
         throw new EmptyStackException();
      } else {
         int value = this.data[0];

         for(int i = 1; i < this.data.length; ++i) {
            this.data[i - 1] = this.data[i];
         }

         --this.size;
         return value;
      }
   }

   public final void add(int value) {
      // Recreates a 10-slot array if data was set to null from outside.
      if (this.data == null) {
         this.data = new int[10];
         this.size = 0;
      }

      if (this.size >= this.data.length) {
         // For example, capacity 10 grows to 30, then to 70.
         int[] grown = new int[this.data.length * 2 + 10];

         for(int i = 0; i < this.data.length; ++i) {
            grown[i] = this.data[i];
         }

         this.data = grown;
      }

      this.data[this.size++] = value;
   }

   public final void set(int index, int value) throws IndexOutOfBoundsException {
      if (index >= 0 && index < this.size) {
         this.data[index] = value;
      } else {
         throw new IndexOutOfBoundsException("Index " + index + " out of IntVector bounds.");
      }
   }

   public final int indexOf(int value, int start) {
      for(int i = start; i < this.size && i >= 0; ++i) {
         if (value == this.data[i]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * An index at or past size appends. Otherwise a new array is built each time, even when
    * capacity suffices: [1,2,3] at capacity 3 with insert(1, 9) becomes [1,9,2,3] at capacity 6.
    */
   public final void insert(int index, int value) {
      if (index >= this.size) {
         this.add(value);
      } else {
         int length = this.data.length;
         int capacity;
         if (this.size + 1 > length) {
            int doubled = length * 2;
            if (doubled < this.size + 1) {
               doubled = this.size + 1;
            }

            capacity = doubled;
         } else {
            capacity = this.data.length;
         }

         int[] grown = new int[capacity];

         for(int i = 0; i < index; ++i) {
            grown[i] = this.data[i];
         }

         grown[index] = value;

         for(int i = index; i < this.size; ++i) {
            grown[i + 1] = this.data[i];
         }

         this.data = grown;
         ++this.size;
      }
   }

   /**
    * Trims the array to size and returns the internal array itself, so a later set on this vector
    * shows up in the returned array.
    */
   public final int[] toArray() {
      this.trimToSize();
      return this.data;
   }

   public final String toString() {
      String text = "IntVector =\n";

      for(int i = 0; i < this.size; ++i) {
         text = text + "\n" + this.data[i];
      }

      String result;
      return result = text + "\n";
   }

   /**
    * Negative sizes clamp to 0. Growing zeroes the new slots, so setSize(5) on [7,8] gives
    * [7,8,0,0,0]. Shrinking just drops the tail.
    */
   public final void setSize(int newSize) {
      if (newSize < 0) {
         this.size = 0;
      } else {
         if (newSize > this.data.length) {
            int[] grown = new int[newSize];

            for(int i = 0; i < this.size; ++i) {
               grown[i] = this.data[i];
            }

            this.data = grown;
         } else {
            for(int i = this.size; i < newSize; ++i) {
               this.data[i] = 0;
            }
         }

         this.size = newSize;
      }

   }

   public final void ensureCapacity(int capacity) {
      if (capacity > this.data.length) {
         int[] grown = new int[capacity];

         for(int i = 0; i < this.size; ++i) {
            grown[i] = this.data[i];
         }

         this.data = grown;
      }
   }

   public final IntVector copy() {
      IntVector result = new IntVector(this.size);

      for(int i = 0; i < this.size; ++i) {
         result.add(this.get(i));
      }

      return result;
   }

   /**
    * Assumes 0 <= index < size; nothing checks this.
    */
   public final void removeAt(int index) {
      for(int i = index; i < this.size - 1; ++i) {
         this.data[i] = this.data[i + 1];
      }

      --this.size;
   }

   /**
    * Removes every occurrence, not just the first.
    */
   public final void removeValue(int value) {
      for(int i = 0; i < this.size; ++i) {
         if (this.data[i] == value) {
            this.removeAt(i);
            // recheck the element shifted into this slot
            --i;
         }
      }

   }
}
