/*
 * Steps through the side entries of NodeState, which are the slots the second search direction has
 * touched. Each is scored by its forward cost plus the backward cost of its backward parent.
 * edges(forward) then starts an EdgeIterator at that slot.
 */
package unnamed;

public final class SearchCursor {
   public int node;
   public IntSet openSet;
   public NodeState state;
   private final Router outer;

   public SearchCursor(Router outer, int node, IntSet set, NodeState state) {
      this.outer = outer;
      this.node = node;
      this.openSet = set;
      this.state = state;
   }

   public final boolean isValid() {
      return this.node < this.state.backwardLinks.size;
   }

   public final int getCost() {
      if(!this.isValid()) {
         return 2147483647;
      } else {
         int cost = this.state.getSlotCost(this.node, true);
         int back;
         // A backward root has no parent, so only its forward cost counts.
         if((back = this.state.getSlotBackCost(this.node, false)) != 2147483647) {
            cost += this.state.getCost(back, false);
         }

         return cost;
      }
   }

   public final EdgeIterator edges(boolean forward) {
      int start = this.state.slotMap.valueAt(this.node);
      return new EdgeIterator(this.outer, start, forward, this.openSet, this.state);
   }

   public final SearchCursor advance() {
      ++this.node;
      return this;
   }
}
