/*
 * Orders PoiCategoryIndex or Snapshot objects by the numeric value each reports for a chosen field
 * number, and sorts a Vector range in place with a recursive quicksort that uses this ordering.
 * The field number is fixed at construction and is shared by every compare() call that sort()
 * makes.
 */
package unnamed;

import java.util.Vector;

public final class FieldComparator implements ObjectComparator
{
  // -------------------------------------------------------------------------
  // Member Variables
  public int fieldIndex; // field number to specify sort field

  public FieldComparator(int fieldIdx) { 
    this.fieldIndex = fieldIdx; 
  }
	
  // -------------------------------------------------------------------
  // Implementation of ObjectComparator Interface
  public final int compare(Object o1, Object o2) 
  {
    int rt = 0;  		
    // The type of o1 picks the branch, and o2 is cast to that same type. Objects of any other type
    // compare as equal (0). Example: values 3 and 7 give -1.
    if(o1 instanceof PoiCategoryIndex) {
      PoiCategoryIndex sv1 = (PoiCategoryIndex) o1;
      PoiCategoryIndex sv2 = (PoiCategoryIndex) o2;
      rt =  sv1.getSortValue(this.fieldIndex) < sv2.getSortValue(this.fieldIndex)? -1:
        sv1.getSortValue(this.fieldIndex) > sv2.getSortValue(this.fieldIndex)?  1 : 0;
    } else if(o1 instanceof Snapshot) {
      Snapshot sv1 = (Snapshot) o1;
      Snapshot sv2 = (Snapshot) o2;
      rt =  sv1.getValue(this.fieldIndex) < sv2.getValue(this.fieldIndex)? -1:
        sv1.getValue(this.fieldIndex) > sv2.getValue(this.fieldIndex)?  1 : 0;
    } 		
    return rt;
  }
  
  // -------------------------------------------------------------------
  // sort: quicksort of the elements start..end by compare()
  public final void sort(Vector a, int start, int end)
  {
    int i = start; 
    int k = end;
			
    // The middle element is the pivot. i moves up past smaller elements and k moves down past
    // larger ones, and an out-of-order pair is swapped. The ranges start..lower and upper..end are
    // then sorted by recursion.
    Object pivot = a.elementAt((i + k)/2);
    int upper = end + 1;
    int lowerStart = start - 1;
    restart:
    while(true) {
      int lower = lowerStart;
      while(lower + 1 < upper) {
        Object left;
        while(true) {
          left = a.elementAt(i);
          if(!((i < upper) & (compare(left, pivot) < 0))) break;
          lower = i;
          i++;
        }
        Object right;
        while(true) {
          right = a.elementAt(k);
          if(!((lower <= k) & (compare(right, pivot) > 0))) break;
          upper = k;
          k--;
        }
        if(i == k) {
          lowerStart = i;
          continue restart;
        }
        if(i < k && compare(left, right) >= 0) {
          a.setElementAt(right, i);
          a.setElementAt(left,  k);
          upper = k;
          lower = i;
          i++;
          k--;
        }
      }
      if(start < lower) sort(a, start, lower);
      if(upper < end)   sort(a, upper, end);
      return;
    }
  }
}
