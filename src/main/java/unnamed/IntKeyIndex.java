package unnamed;

public final class IntKeyIndex
{
  // -------------------------------------------------------------------------
  // number of keys inserted
	public int          size = 0;
  private int[]       buckets;     // bucket number -> first entry index (-1 means empty)
  private IntVector values;      // entry index -> Value
  private IntVector chain;       // entry ->next entry index (-1 means end)
	
  // -------------------------------------------------------------------------
  // CONSTRUCTOR
  public IntKeyIndex(int bucketsCount, int entriesReserve)
  {
    this.size = 0;
    this.buckets = new int[bucketsCount];
    for(int i=0; i < bucketsCount; i++) 
      this.buckets[i] = -1; 
    this.values  = new IntVector(entriesReserve);
    this.chain   = new IntVector(entriesReserve);
  }

  // -------------------------------------------------------------------------
  // valueAt
  public final int valueAt(int entryIdx) 
         throws IllegalArgumentException, IndexOutOfBoundsException 
  { 
    if(entryIdx < 0) 
      throw new IllegalArgumentException("negative index: " + entryIdx);
    if(entryIdx >= this.values.size) 
      throw new IndexOutOfBoundsException(entryIdx+" >= values vector size:"+this.values.size);
    return this.values.get(entryIdx); 
  }

  // -------------------------------------------------------------------------
  // indexOf: return entry index for key, -1 if not yet exists
  public final int indexOf(int key)
  {
    int  bucket     = ((key % this.buckets.length) + this.buckets.length) % this.buckets.length;
    int  entryIndex;

    if(this.buckets[bucket] == -1) 
      return -1;
					
    entryIndex = this.buckets[bucket]; // search entry with given key
    do {
      if(this.values.get(entryIndex) == key) {
        return entryIndex;						
      }
    } while((entryIndex = this.chain.get(entryIndex)) != -1);						
		
    return -1;  // not found
  }

  // -------------------------------------------------------------------------
  // Insert key value if not yet exists and return value vector index
  // (-1 if returnExists==true).
  // If key allready exists, return -1 if returnExists==false, or return index 
  // if returnExists==true 
  public final int insert(int key, boolean returnExists)
  {
    int  bucket = ((key % this.buckets.length) + this.buckets.length) % this.buckets.length;
    int  entryIndex;
    int  entryIndexPrev;

    if(this.buckets[bucket] == -1) {
      // append new entry (value at end of values, chain[end] := invalid)
      this.values.add(key);
      this.chain.  add(-1);
      this.buckets[bucket] = this.values.size-1;
    }
    else {
      entryIndex = this.buckets[bucket]; // search entry with given key
      do {
        entryIndexPrev = entryIndex;
        if(this.values.get(entryIndex) == key) {
          if(returnExists)
            return entryIndex;
          else
            return -1; // key exists -> not inserted
        }
      } while((entryIndex = this.chain.get(entryIndex)) != -1);						
      this.values.add(key);
      this.chain.  add(-1);
      this.chain.set(entryIndexPrev, this.values.size-1);
    }

    this.size++;
    return returnExists? -1 : this.values.size-1;
  }

}
