/*
 * Walks a chain of parent slots held in NodeState for one direction, reporting at each step the
 * open-set value stored at the current slot, until it reaches the Integer.MAX_VALUE parent that
 * root slots carry.
 */
package unnamed;

public final class EdgeIterator {
   public int node;
   public boolean forward;
   public IntSet nodes;
   public NodeState state;

   public EdgeIterator(Router router, int node,boolean forward ,IntSet nodes, NodeState state) {
      this.node = node;
      this.forward = forward;
      this.nodes = nodes;
      this.state = state;
   }

   public final boolean isValid() {
      return this.node != 2147483647;
   }

   public final int getCost() {
      return this.nodes.valueAt(this.node);
   }

   public final EdgeIterator advance() {
      this.node = this.state.getBackCost(this.node, this.forward);
      return this;
   }
}
