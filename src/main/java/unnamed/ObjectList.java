/*
 * Wraps PVector with fixed accessors: items go in as any Object but itemAt casts them back to
 * ItemRow, so anything else stored there throws ClassCastException when read.
 */
package unnamed;

public final class ObjectList extends PVector {
    
    public ObjectList() {
        super();
    }
    
    public final void addItem(Object obj){
        super.add(obj);
    }
    
    public final int count(){
        return this.size;
    }
    
    public final void clearItems(){
        super.pop();
    }
    
    public final ItemRow itemAt(int idx){
        return (ItemRow)super.get(idx);
    }
    
}
