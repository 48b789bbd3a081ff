/*
 * Stores distinct ints in a chained hash table. bkt holds each bucket's head entry, and ev/enx
 * hold each entry's value and the next entry in its chain; entry 0 ends a chain. reserve must run
 * with nonzero sizes before add or indexOf, since both pick the bucket as value % bktN. Entries
 * are numbered in insertion order, so indexOf and valueAt map between values and zero-based
 * positions.
 */
package unnamed;

public final class IntSet
{
  private int[] bkt = null;
  private int   bktN = 0;
  private int[] ev = null;
  private int[] enx = null;
  private int   evN = 0;     //---- capacity of the entry arrays, including entry 0 (which is invalid)
  private int   evx = 0;

  //----------------------------------------------------------------------------
  
  public final void clear()
  {
    // Only bucket heads are zeroed; old ev/enx contents stay in place but can no longer be reached
    // once evx is back at 1.
    if (bkt!=null && bktN!=0)
      for (int bi=0; bi<bktN; bi++) bkt[bi] = 0;
    evx = 1;
  }

  //----------------------------------------------------------------------------
  
  public final void reserve( int bktN2, int evN2 )
  {
    if (bktN2==0 || evN2==0){
      return;
    }

    if (evN2>evN){
      evN = evN2;
      ev = new int[evN];
      enx = new int[evN];
    }

    evx = 1;

    if (bktN2>bktN){
      bktN = bktN2;
      bkt = new int[bktN];
    } else
      clear();
  }

  //----------------------------------------------------------------------------
  
  public final boolean add( int value )
  {
    // A new entry is pushed at the head of its chain, and the old head eix0 becomes its successor.
    int bktix = value % this.bktN;
    int eix0 = this.bkt[bktix];
    for (int eix=eix0; eix!=0; eix=this.enx[eix]){
      if (this.ev[eix]==value)
        return false;
    }
    if (evx>=evN){
      // Grows by 10 plus a quarter, e.g. a capacity of 40 becomes 60.
      evN += 10 + evN/4;
      int[] ev3 = new int[evN];
      int[] enx3 = new int[evN];
      for (int i=0; i<ev.length; i++){
        ev3[i] = ev[i];
        enx3[i] = enx[i];
      }
      ev = ev3;
      enx = enx3;
    }
    bkt[bktix] = evx;
    ev[evx] = value;
    enx[evx] = eix0;
    evx++;
    return true;
  }

  //----------------------------------------------------------------------------
  
  public final int indexOf( int v )
  {
    int bktix = v % bktN;
    int eix;
    for (eix=bkt[bktix]; eix!=0; eix=enx[eix])
      if (ev[eix]==v) return eix-1;
    return -1;
  }

  public final int valueAt( int ix )
  {
    // Position ix lives in entry ix+1 because entry 0 is never used for a value.
    return ev[0+ix+1];
  }

  //----------------------------------------------------------------------------
  
  public final int count()
  {
    return evx-1;
  }

}
