/*
 * Stores each search direction's cost and parent for every slot. The direction that creates a slot
 * through setLinks keeps its values in the primary vectors, indexed by slot. When the other
 * direction first reaches that slot, loadCosts gives it entries in two side vectors, indexed by
 * the slot's position in slotMap. That direction's closed bit then sends every getter and setter
 * to the side storage, and its seed bit shows that storage already exists. clearAll must run
 * before a new search.
 */
package unnamed;

public final class NodeState {
   public FlagTable flags;
   /**
    * Parent slot for each slot in its creating direction, appended by setLinks; roots hold
    * Integer.MAX_VALUE.
    */
   public IntVector backwardCost;
   /**
    * Cost for each slot in its creating direction, appended by setLinks.
    */
   public IntVector forwardCost;
   /**
    * Parent slot for the second direction, indexed like slotMap.
    */
   public IntVector forwardLinks;
   /**
    * Cost for the second direction, indexed like slotMap; new entries start at Integer.MAX_VALUE.
    */
   public IntVector backwardLinks;
   /**
    * Lists the slots that have side entries; a slot's position here is its index into the two side
    * vectors.
    */
   public IntSet slotMap = new IntSet();

   public NodeState(Router router, FlagTable flags) {
      this.flags = flags;
      this.slotMap.reserve(20, 20);
      this.forwardLinks = new IntVector(20);
      this.backwardLinks = new IntVector(20);
   }

   /**
    * Appends parent, cost and a flag byte with this direction's seed bit, so all three stay
    * aligned with the open-set slot count.
    */
   public final void setLinks(int parent, int cost, boolean forward) {
      this.backwardCost.add(parent);
      this.forwardCost.add(cost);
      this.flags.setSeedBit(forward);
   }

   public final void setCost(int node, boolean forward, int value) {
      int index;
      IntVector vector;
      // A closed slot that is missing from slotMap is left unchanged.
      if(this.flags.isClosed(node, forward)) {
         if((node = this.slotMap.indexOf(node)) < 0) {
            return;
         }

         vector = this.backwardLinks;
         index = node;
      } else {
         vector = this.forwardCost;
         index = node;
      }

      vector.set(index, value);
   }

   /**
    * Same dispatch as setCost, but it writes the parent link.
    */
   public final void setBackCost(int node, boolean forward, int value) {
      int index;
      IntVector vector;
      if(this.flags.isClosed(node, forward)) {
         if((node = this.slotMap.indexOf(node)) < 0) {
            return;
         }

         vector = this.forwardLinks;
         index = node;
      } else {
         vector = this.backwardCost;
         index = node;
      }

      vector.set(index, value);
   }

   /**
    * Returns Integer.MAX_VALUE when the side entry is missing, the same value roots use as their
    * parent.
    */
   public final int getCost(int node, boolean forward) {
      int slot;
      if(this.flags.isClosed(node, forward)) {
         if((slot = this.slotMap.indexOf(node)) < 0) {
            return 2147483647;
         }

         return this.backwardLinks.get(slot);
      } else {
         return this.forwardCost.get(node);
      }
   }

   public final int getBackCost(int node, boolean forward) {
      int slot;
      if(this.flags.isClosed(node, forward)) {
         if((slot = this.slotMap.indexOf(node)) < 0) {
            return 2147483647;
         }
         return this.forwardLinks.get(slot);
      } else {
         return this.backwardCost.get(node);
      }
   }

   private void fillCosts(int node, boolean forward, int[] costs) {
      int slot;
      IntVector vector;
      if(this.flags.isClosed(node, forward)) {
         if((slot = this.slotMap.indexOf(node)) < 0) {
            return;
         }

         costs[0] = this.forwardLinks.get(slot);
         vector = this.backwardLinks;
         node = slot;
      } else {
         costs[0] = this.backwardCost.get(node);
         vector = this.forwardCost;
      }

      // costs[0] receives the parent and costs[1] the cost; in the closed case node now holds the
      // side index.
      costs[1] = vector.get(node);
   }

   public final void loadCosts(int node, boolean forward, int[] costs) {
      // first visit from this direction: give the node its own slot
      if(!this.flags.isSeed(node, forward)) {
         this.backwardLinks.add(2147483647);
         this.forwardLinks.add(2147483647);
         this.slotMap.add(node);
         this.flags.markSeed(node, forward);
         // From here on, this direction's accessors use the new side entries, whose
         // Integer.MAX_VALUE cost lets any real cost count as an improvement.
         this.flags.markClosed(node, forward);
      }

      this.fillCosts(node, forward, costs);
   }

   /**
    * Takes a side index rather than a slot and looks up the stored slot first.
    */
   public final int getSlotCost(int slot, boolean forward) {
      int node;
      if((node = this.slotMap.valueAt(slot)) < 0) {
         return 2147483647;
      }
      return this.getCost(node, forward);
   }

   public final int getSlotBackCost(int slot, boolean forward) {
      int node;
      if((node = this.slotMap.valueAt(slot)) < 0) {
         return 2147483647;
      }
      return this.getBackCost(node, forward);
   }

   /**
    * Empties or creates the four vectors and slotMap. Flag bytes are not touched here, so they are
    * cleared separately, as Router.reset does.
    */
   public final void clearAll() {
      if(this.forwardCost == null) {
         this.forwardCost = new IntVector(20);
      } else {
         this.forwardCost.clear();
         this.forwardCost.ensureCapacity(20);
      }

      if(this.backwardCost == null) {
         this.backwardCost = new IntVector(20);
      } else {
         this.backwardCost.clear();
         this.backwardCost.ensureCapacity(20);
      }

      if(this.backwardLinks == null) {
         this.backwardLinks = new IntVector(20);
      } else {
         this.backwardLinks.clear();
         this.backwardLinks.ensureCapacity(20);
      }

      if(this.forwardLinks == null) {
         this.forwardLinks = new IntVector(20);
      } else {
         this.forwardLinks.clear();
         this.forwardLinks.ensureCapacity(20);
      }

      this.slotMap.clear();
   }
}
