/*
 * A PVector whose itemAt casts elements to CharPosition, throwing ClassCastException for other
 * element types.
 */
package unnamed;

public class TypedList extends PVector {
   public final CharPosition itemAt(int index) {
      return (CharPosition)this.get(index);
   }
}
