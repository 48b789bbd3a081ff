package unnamed;

/**
 * Growable array list of untyped elements. Slots from size up to elements.length are spare
 * capacity; code that removes elements sets freed slots to null.
 */
public class PVector {

	private Object[] elements;
	
	/**
	 * Public and writable; callers that change it directly must keep it between 0 and
	 * elements.length.
	 */
	public int size;
	
	public PVector(int initialCapacity){
		elements = new Object[initialCapacity];
	}
	
	public PVector(){
		elements = new Object[10];
	}	
	
	/**
	 * The copy's capacity equals the source's size, so the first add to it grows the array.
	 */
	public PVector(PVector v){
		this.size = v.size;
		this.elements = new Object[size];
		System.arraycopy(v.elements, 0, this.elements, 0, size);
	}
	
	public PVector(Object[] elements){
	    this.setAll(elements);
	}
	
	public final boolean isEmpty(){
		return size == 0;
	}

	public final Object first(){
		return elements[0];
	}
	
	/**
	 * Copies the array, so later changes to the argument do not affect this vector. A null
	 * argument throws NullPointerException.
	 */
	public final void setAll(Object[] elements){
		this.size     = elements.length;
		this.elements = new Object[size];
		System.arraycopy(elements, 0, this.elements, 0, size);
	}
	
	/**
	 * Does no bounds check: on an empty vector this reads index -1 and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final Object last(){
		return elements[size-1];
	}
	
	public final Object get(int index){
		if(index < 0 || index >= size){
			throw new IndexOutOfBoundsException("Index " + index + " out of PVector bounds.");
		}
		return elements[index];
	}
	
	public void clear(){
        for(int i=0; i < size; ++i){
        	elements[i] = null;
        }
        size = 0;
	}
	
	public final boolean contains(Object e){
		return indexOf(e) != -1;
	}
	
	public final int indexOf(Object e){
		return indexOfFrom(e, 0);
	}
	
	/**
	 * A null e matches only null slots; otherwise equals is called on e, with null slots skipped.
	 */
	public final int indexOfFrom(Object e, int start){
		int i; 
		Object o;
		
        if(e == null){
	        for (i = start; i < size; ++i){
	            if (elements[i] == null){
	                return i;
	            }
	        }
        } 
        else {
	        for (i = start; i < size; ++i){
	            if ((o = elements[i]) != null && e.equals(o)){
	            	return i;
	            }
	        }
        }        
		return -1; // not found
	}	
	
	/**
	 * An index at or past size appends, so insert(100, e) on a 3-element vector puts e at index 3.
	 * A negative index is not checked.
	 */
	public final void insert(int index, Object e){
		if(index >= size){
			add(e);
			return;
		}		
		int capacity     = elements.length;
		int minCapacity  = size + 1;
		Object[] old     = elements;

		// Grows to double the capacity, or to size + 1 if doubling is not enough. A zero initial
		// capacity therefore grows 0 to 1.
		if(minCapacity > capacity){
		    int newCapacity;
		    
		    if((newCapacity = capacity * 2) < minCapacity){
		        newCapacity = minCapacity;
		    }
		    this.elements = new Object[newCapacity];
		}		
		// Copy initial part
	    if(index != 0 && elements != old){
			System.arraycopy(old, 0, elements, 0, index);
		}
	    // shift elements to the right after the new inserted element
		System.arraycopy(old, index, elements, index+1, size-index);
		// insert new element
	    elements[index] = e;
		size++;
	}	
	
    public final void add(Object o){
        final int capInc = size + 1;
        ensureCapacity(capInc);       
    	elements[size++] = o;    
    }	
	
	/**
	 * Empty vector: size becomes -1 and the array access throws, leaving size corrupted.
	 */
	public final Object pop(){
		Object last = elements[--size];
		// set to null
		elements[size] = null;
		return last;
	}	

	/**
	 * Only the lower bound is checked. An index at or past size gives a negative length and
	 * arraycopy throws.
	 */
	public final Object removeAt(int index){
		if (index < 0) {
			throw new IndexOutOfBoundsException("PVector index must be >= 0");
		}		
		Object removed = elements[index];
		int length     = size - index - 1;
		// Shifts the tail through a temporary copy. For size 5 and index 1, elements 2..4 move to
		// 1..3 and slot 4 is nulled.
		Object[] tmp   = new Object[length];
		// store elements after index
		System.arraycopy(this.elements, index+1, tmp, 0, length);
		// copy back to array
		System.arraycopy(tmp, 0, this.elements, index, length);
		// set to null the first empty element
		elements[--size] = null;
		return removed;
	}

	public final int remove(Object e){
		final int index = indexOf(e);
		if(index != -1){
			removeAt(index);
			return index;
		}
		return -1;
	}

	public final void set(int index, Object e){
		if (index < 0 || index >= size){
			throw new IndexOutOfBoundsException("Index " + index + " out of PVector bounds.");
		}
		elements[index] = e;
	}
	
	/**
     * Sorts the given range into ascending order.
     * The range extends from index <tt>fromIndex</tt>, inclusive, to index
     * <tt>toIndex</tt>, inclusive.
     *
     * @param fromIndex the index of the first element (inclusive) to be sorted.
     * @param toIndex the index of the last element (inclusive) to be sorted.
     * @param c comparison function to determine the relative order of the
     *          elements.
     */
    public final void sortRange(ObjectComparator c, int fromIndex, int toIndex) {
        // Optimize small array cases
        if (toIndex - fromIndex <= 3) {
			sortTiny(c, fromIndex, toIndex);
            return;
        }        
    	
    	int i  = fromIndex, 
    	    j  = toIndex;
    	Object pivotElement;
    	
    	// Use the middle element as pivot and move it to the end of the range
    	pivotElement = elements[(i+j)/2];

    	elements[(i+j)/2] = elements[j];
    	elements[j] = pivotElement;

        // After this loop i == j. Everything left of i compares <= pivot, and everything right of
        // j compares >= pivot.
        while (i < j) {
            while (c.compare(elements[i], pivotElement) <= 0 && i < j){
                ++i;
            }
            while (c.compare(pivotElement, elements[j]) <= 0 && i < j){
                --j;
            }
            if (i < j) {
                Object tmp = elements[i];
                elements[i] = elements[j];
                elements[j] = tmp;
            }
        }
        // Slot toIndex held the pivot copy; the element at j moves there so the pivot lands at its
        // final position j.
        elements[toIndex] = elements[j]; 
        elements[j] = pivotElement;
        sortRange(c, fromIndex, i-1);
        sortRange(c, j+1, toIndex);
    }
 
    /**
     * Sorts all elements into ascending order.  
     */
    public final void sort(ObjectComparator c) {
        // On an empty vector this calls sortRange(0, -1), which returns without sorting.
        sortRange(c, 0, size - 1);
    }       

	public final Object[] toArray(){
		Object[] result = new Object[size];
		System.arraycopy(elements, 0, result, 0, size);
		return result;
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		int last = size - 1;
		for (int i=0; i<size; ++i){
			// A null element throws NullPointerException here.
			sb.append(elements[i].toString());
			if(i < last){
				sb.append(", ");
			}
		}
		sb.append("]");		
		return sb.toString();
	}
    
	/** 
	 * Sort function optimized for ranges of up to four elements.
	 * @param c comparison function
	 * @param fromIndex the index of the first element (inclusive) to be sorted.
	 * @param toIndex the index of the last element (inclusive) to be sorted.
	 */
	private void sortTiny(ObjectComparator c, int fromIndex, int toIndex){
		int m;
		// The branches below test the span exactly, so spans of 0 or less fall through without any
		// change.
		if( toIndex-fromIndex == 1 ){
			// swap if unordered
			if(c.compare(elements[toIndex], elements[fromIndex]) < 0){
				Object tmp = elements[fromIndex];
				elements[fromIndex] = elements[toIndex];
				elements[toIndex] = tmp;
			}
		}
		// 3 elements		
		if( toIndex-fromIndex == 2 ){
			// determine the index with minimum value
			m = c.compare(elements[fromIndex], elements[fromIndex+1]) < 0 ? fromIndex : fromIndex+1; 
			m = c.compare(elements[m], elements[fromIndex+2]) < 0 ? m : fromIndex+2;
			// put min at index 0
			if(m != fromIndex){
				Object tmp = elements[fromIndex];
				elements[fromIndex] = elements[m];
				elements[m] = tmp;
			}
			// sort already the rest
			sortTiny(c, fromIndex+1, toIndex);
		}
		// 4 elements
		if( toIndex-fromIndex == 3 ){
			// *** min ***
			// determine the index with minimum value
			m = c.compare(elements[fromIndex], elements[fromIndex+1]) < 0 ? fromIndex : fromIndex+1; 
			m = c.compare(elements[m], elements[fromIndex+2]) < 0 ? m : fromIndex+2;
			m = c.compare(elements[m], elements[fromIndex+3]) < 0 ? m : fromIndex+3;
			// put min at index 0
			if(m != fromIndex){
				Object tmp = elements[fromIndex];
				elements[fromIndex] = elements[m];
				elements[m] = tmp;
			}			
            // *** max ***
			// determine the index with maximum value
			m = c.compare(elements[toIndex], elements[toIndex-1]) > 0 ? toIndex : toIndex-1; 
			m = c.compare(elements[m], elements[toIndex-2]) > 0 ? m : toIndex-2;
			// put max at index toIndex
			if(m != toIndex){
				Object tmp = elements[toIndex];
				elements[toIndex] = elements[m];
				elements[m] = tmp;
			}
			// sort already the rest
			sortTiny(c, fromIndex+1, toIndex-1);
		}
	}
    
    /**
     * Growth doubles the capacity, or jumps straight to minCapacity. Only the first size elements
     * are copied over.
     */
    private void ensureCapacity(int minCapacity) {
        int oldCapacity = elements.length;
        if (minCapacity > oldCapacity) {
            Object old[] = elements;
            int newCapacity = oldCapacity * 2;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            elements = new Object[newCapacity];
            System.arraycopy(old, 0, elements, 0, size);
        }
    }
    
    /**
     * Growing exposes new null slots inside size. Shrinking leaves old references past size in
     * place. A negative value clears size to 0.
     */
    public final void setSize(int newSize) {
    	if(newSize < 0) {
    		size = 0;
    	}
    	else {
    		if(newSize > elements.length) {
    			Object[] newElements = new Object[newSize];

    			for(int i = 0; i < size; i++) {
    				newElements[i] = elements[i];
    			}

    			elements = newElements;
    		}

    		size = newSize;
    	}
    }
    
    /**
     * Does not null the old slots, so previous references remain reachable until overwritten. A
     * new array is allocated only when n exceeds capacity.
     */
    public final void reset(int n) {
    	if(n > elements.length) {
    		elements = new Object[n];
    	}

    	size = 0;
    }    
}
