/*
 * Keeps a growable array of reusable TrackRange objects, with the public size counting how many
 * are in use. Slots beyond size stay filled with instances, so append() and insertAt() hand out
 * existing objects. removeLast() and clear() only lower size, so those objects are reused later.
 */
package unnamed;

public final class ObjectPool
{
  public ObjectPool() {
    this.items = new TrackRange[10];			
    for(int i=0; i < this.items.length; i++) { this.items[i] = new TrackRange(); }
  }
	
  public final TrackRange    append()  
  {
    // When full, the array doubles, for example from 10 to 20 slots, and the new slots get fresh
    // instances.
    if(this.size == this.items.length) {
      TrackRange[] a = this.items;
      this.items     = new TrackRange[this.size*2];
      System.arraycopy(a, 0, this.items, 0, this.size);						
      for(int i=this.size; i < this.items.length; i++) { 
        this.items[i] = new TrackRange();  
      }			
    }
    return this.items[this.size++];
  }
	
  public final void resize(int newSize) {
    if(newSize < 0) {
      this.size = 0;
      return;
    }
    // Growing beyond the array allocates exactly newSize slots and fills the null ones. Shrinking
    // keeps the objects for later reuse.
    if(newSize > this.size) {
      if(newSize > this.items.length) {
        TrackRange[] newElems = new TrackRange[newSize];
        for(int i=0; i < this.items.length; i++) { newElems[i] = this.items[i]; }
        this.items = newElems;
      }				
      
      for(int i=0; i < newSize; i++) {
        if(this.items[i] == null) {
          this.items[i] = new TrackRange();
        }
      }									
    }
    this.size = newSize;
    return;	
  }
	
  public final TrackRange insertAt(int idx) {
		
    if(this.size == this.items.length) {
      TrackRange[] a = this.items;
      this.items     = new TrackRange[this.size*2];
			
      if(idx != 0) { System.arraycopy(a, 0,   this.items, 0,     idx);                }
      System.arraycopy(a, idx, this.items, idx+1, this.size-idx);						

      this.items[idx] = new TrackRange();
      this.size++;
			
      for(int i=this.size; i < this.items.length; i++) { this.items[i] = new TrackRange(); }			
    				
    } else {
      // shift items at higher idx one up, free space at idx
      for(int i=this.size; i > idx; i--) { 
        // Without reallocation, contents are shifted by copyFrom(). The object returned at idx
        // therefore still holds the values that were there before, and the caller must overwrite
        // them.
        this.items[i].copyFrom( this.items[i-1] );  
      }
      this.size++;
    }
				
    return this.items[idx];
  }
	
  public final void          removeLast() { this.size--;                                     }
  public final TrackRange    get(int idx) { return this.items[idx];                             }
  public final void          clear()      { this.size = 0;                                  }
	
  // -------------------------------------------------------------------------
  // Member Variablen
	
  public    int          size;
  private TrackRange[] items;
}
