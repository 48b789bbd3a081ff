/*
 * Runs a bidirectional cheapest-path search over edge keys: the edge index shifted left one bit,
 * with the low bit selecting one of the edge's two directions. route or routeVia resets all state
 * and sizes the storage. It then seeds forward roots from the start and backward roots from the
 * target or targets. Next it alternates expand calls on two queues keyed by cost modulo 16384,
 * until one side pops a slot the other side has already settled. A slot is a key's position in
 * openSet, and NodeState and FlagTable hold each slot's costs, parents and bits for both
 * directions. findPath or findPathAt reads that state after a search.
 */
package unnamed;

public final class Router {

	/**
	 * Added when a step moves between edges whose no-trucks status differs; not added in relaxed
	 * mode.
	 */
	private int turnPenalty = 4;
	/**
	 * Initial capacity (2048) for the open set, flags and cost vectors when the heuristic is off.
	 */
	private int defaultCost = 0x800;
	/**
	 * Edge keys in discovery order; a key's index is its slot in every per-slot structure.
	 */
	private IntSet openSet;
	private FlagTable flags;
	private NodeState nodeState;
	private IntListTable forwardQueue;
	private IntListTable backwardQueue;
	private IntVector scratch;
	private LayerRegistry context;
	private boolean heuristicEnabled;
	/**
	 * Relaxed mode seeds both directions of an end edge regardless of travel times and adds no
	 * turn or no-trucks costs.
	 */
	public boolean relaxed;
	/**
	 * Set once the forward search settles an edge that the store reports as marked; only reset
	 * clears it.
	 */
	public boolean crossed;
	private GeoPoint sourceTree;
	private GeoPoint targetTree;
	private RoutePath searchScratch;
	private int[] costBuffer;
	private IntKey cursorState;
	private RoutePosition startNode;

	public Router(LayerRegistry registry, boolean heuristic, boolean relaxedMode) {
		super();
		this.openSet = new IntSet();
		this.scratch = new IntVector(5);
		this.context = registry;
		this.heuristicEnabled = heuristic;
		this.relaxed = relaxedMode;
		this.crossed = false;
		this.flags = new FlagTable(this,10);
		this.nodeState = new NodeState(this,this.flags);
		this.forwardQueue = new IntListTable();
		this.backwardQueue = new IntListTable();
	}

	/**
	 * Estimates the open-set capacity from the straight-line distance between the two positions.
	 * Returns Integer.MAX_VALUE when either position cannot be placed, and 0 when either is
	 * invalid.
	 */
	private int heuristicCost(RoutePosition from, RoutePosition to)
	{
		if(from.isValid()&&to.isValid())
		{
			if(this.searchScratch==null)
				this.searchScratch = new RoutePath();
			if(this.sourceTree==null)
				this.sourceTree = new GeoPoint();
			if(this.targetTree==null)
				this.targetTree = new GeoPoint();
			if(from.moveAlong(this.sourceTree,this.searchScratch)==0x7fffffff)
				return 0x7fffffff;
			if(to.moveAlong(this.targetTree,this.searchScratch)==0x7fffffff)
				return 0x7fffffff;
			int distance = this.sourceTree.distanceTo(this.targetTree);
			// map the straight-line distance onto an initial capacity estimate
			int estimate;
			// For example, 100000 gives 20000 + 25000 = 45000, 300000 gives 70000 + 50000 =
			// 120000, and anything under 5000 gives 5000.
			if(distance<5000)
				estimate = 0x1388;
			else if(distance<40000)
				estimate = 0x7530;
			else if(distance<200000)
				estimate = 0x4e20+distance/4;
			else if(distance<640000)
				estimate = 0x11170+(distance-200000)/2;
			else
				estimate = 0x42170;
			// The estimate never exceeds twice the store's edge count.
			int limit = 2*this.context.bitmapCache.getEdgeCount();
			if(estimate>limit)
				estimate = limit;
			return estimate;
		}
		return 0;
	}

	/**
	 * Creates a slot for a new key. Its cost is the step cost plus the parent's cost in this
	 * direction, or the step cost alone for a root (parent Integer.MAX_VALUE). The slot is queued
	 * under cost modulo 16384; for example, parent cost 16380 plus 10 lands under 6. Returns the
	 * slot, or Integer.MAX_VALUE if the open set rejects the key.
	 */
	private int relaxEdge(int node, boolean forward, int parent, int cost)
	{
		if(!this.openSet.add(node))
			return 0x7fffffff;
		if(parent != 0x7fffffff)
			cost += this.nodeState.getCost(parent,forward);
		// The key was just appended, so its index is the last one; setLinks then appends the
		// matching parent, cost and flag entries.
		int slot = this.openSet.count()-1;
		{((forward==true)?(this.forwardQueue):(this.backwardQueue)).put(cost%0x4000,slot);}
		this.nodeState.setLinks(parent, cost, forward);
		return slot;
	} 

	/**
	 * Seeds root slots for an end edge: the even key when relaxed or the backward time is not -1,
	 * then the odd key when relaxed or the forward time is not -1. key.value carries the chosen
	 * key back. Because -1 % 2 is -1 in Java, neither parity step changes -1, so it becomes
	 * edge<<1 or edge<<1|1. For example, edge 7 with both times present yields 14 and then 15,
	 * leaving 15. Returns whether any root was added.
	 */
	private boolean seedStartFlags(EdgeStore store, IntKey key, int edge, boolean forward)
	{
		boolean seeded = false;
		if((this.relaxed)||(store.getBackwardTime(edge)!=-1))
		{
			if(key.value%2==1)
				--key.value;
			if(key.value==-1)
				key.value = edge<<1;
			relaxEdge(key.value,forward,0x7fffffff,0);
			seeded = true;
		}
		if((this.relaxed)||(store.getForwardTime(edge)!=-1))
		{
			if(key.value%2==0)
				key.value = (key.value|1);
			if(key.value==-1)
				key.value = (edge<<1|1);
			relaxEdge(key.value,forward,0x7fffffff,0);
			seeded = true;
		}
		return seeded;
	}

	/**
	 * Offers a cheaper cost to an existing slot. loadCosts first creates side storage if this
	 * direction has none yet, then returns the current parent and cost. The slot is updated and
	 * queued again only if the cost is lower and this direction has not yet settled the slot.
	 * Returns whether that happened.
	 */
	private boolean updateCost(int slot, boolean forward, int parent, int cost)
	{
		if(parent!=0x7fffffff)
			cost+=this.nodeState.getCost(parent,forward);
		if(this.costBuffer==null)
			this.costBuffer = new int[2];
		this.nodeState.loadCosts(slot,forward,this.costBuffer);
		if((cost<this.costBuffer[1])&&(!this.flags.isReached(slot,forward)))
		{
			this.nodeState.setCost(slot,forward,cost);
			this.nodeState.setBackCost(slot,forward,parent);
			((forward==true)?(this.forwardQueue):(this.backwardQueue)).put(cost%0x4000,slot);
			return true;
		}
		return false;
	}

	/**
	 * Settles one slot in this direction and relaxes its neighbours. Returns -1 when the queue is
	 * empty, 1 when the popped slot was already settled by the other direction, -2 when the open
	 * set rejects a new key, and 0 otherwise.
	 */
	private int expand(ScoreTracker tracker, EdgeStore store, boolean forward)
	{
		int slot;
		if((slot = ((forward==true)?(this.forwardQueue):(this.backwardQueue)).allocate())==0x7fffffff)
			return -1;
		if(this.flags.isReached(slot,!forward))
			return 1;
		this.flags.markReached(slot,forward);
		int node = this.openSet.valueAt(slot);
		// Only the forward search records crossing a marked edge.
		if((forward)&&(!this.crossed)&&(store.isMarked(node>>1)))
			this.crossed = true;
		int branching = 0;
		this.scratch.clear();
		// Forward expansion lists neighbours with collectReverseEdges, and backward expansion with
		// collectEdges.
		if(forward)
			store.collectReverseEdges(node,this.scratch,false);
		else
			store.collectEdges(node,this.scratch,false);
		// Turn costs apply only when the settled edge has more than one neighbour.
		if((this.scratch!=null)&&(this.scratch.size>1))
			branching = 1;
		tracker.update(store,node>>1,forward);
		boolean noTrucks = store.isNoTrucks(node>>1);
		for(int i = 0;i<this.scratch.size;++i)
		{
			int next = this.scratch.get(i);
			int cost = tracker.evaluate(this.context.bitmapCache,next,next>>1);
			// A neighbour is skipped when the tracker accepts it or evaluates it to -1.
			if((tracker.accepts(this.context.bitmapCache,next,next>>1,forward))||(cost==-1))
				continue;
			// Without braces the else pairs with if(forward), so relaxed mode skips both branches.
			// Backward expansion swaps the turn arguments and tests the no-trucks change from the
			// other end, so both searches charge the same transition.
			if(!this.relaxed)
				if(forward)
				{
					if(branching!=0)
						cost+=this.context.bitmapCache.getTurnType(node,next);
					if((!noTrucks)&&(this.context.bitmapCache.isNoTrucks(next>>1)))
						cost+=this.turnPenalty;
				}
				else
				{
					if(branching!=0)
						cost+=this.context.bitmapCache.getTurnType(next,node);
					if((noTrucks)&&(!this.context.bitmapCache.isNoTrucks(next>>1)))
						cost+=this.turnPenalty;
				}
			// Capped at 16383, the largest value below the 0x4000 modulus used for queue keys.
			if(cost>=0x4000)
				cost = 0x3fff;
			int existing;
			// Unseen keys get a new slot; known keys, including slots the other direction created,
			// go through updateCost.
			if((existing = this.openSet.indexOf(next))==-1)
			{
				if(relaxEdge(next,forward,slot,cost)==0x7fffffff)
					return -2;
			}
			else
				updateCost(existing,forward,slot,cost);
		}
		return 0;
	}

	/**
	 * Returns 0 early whenever an endpoint cannot be seeded or placed.
	 */
	public final int route(ScoreTracker tracker, RoutePosition from, RoutePosition to)
	{
		reset();
		int capacity = this.defaultCost;
		if(this.heuristicEnabled)
		{
			if((capacity = heuristicCost(from, to))==0x7fffffff)
				return 0;
		}
		this.openSet.reserve(capacity,capacity);
		this.flags.ensureCapacity(capacity);
		if(null==this.nodeState.forwardCost)
			this.nodeState.forwardCost = new IntVector(capacity);
		else
			this.nodeState.forwardCost.ensureCapacity(capacity);
		if(null==this.nodeState.backwardCost)
			this.nodeState.backwardCost = new IntVector(capacity);
		else
			this.nodeState.backwardCost.ensureCapacity(capacity);
		// When both ends are on one edge, the target is seeded first as a backward root, so it
		// holds slot 0. Forward roots then come from the edges that from.drawReversed lists.
		if(from.edgeIndex==to.edgeIndex)
		{
			if(!to.mode.equals(EndpointMode.UNDEFINED))
			{
				if((!this.relaxed)&&(to.getStep()==-1))
					return 0;
				relaxEdge(to.getLeftIndex(),false,0x7fffffff,0);
			}
			else
			{
				if(this.cursorState==null)
					this.cursorState = new IntKey();
				this.cursorState.value = to.getLeftIndex();
				boolean seeded = seedStartFlags(this.context.bitmapCache,this.cursorState,to.edgeIndex,false);
				// An even final key selects START_END and an odd one END_START.
				to.setMode(this.cursorState.value%2==0?EndpointMode.START_END:EndpointMode.END_START);
				if(!seeded)
					return 0;
			}
			// In relaxed mode, the start's orientation depends on whether its offset is smaller
			// than the target's.
			if(this.relaxed)
			{
				if(from.getOffset2()<to.getOffset2())
					from.setMode(EndpointMode.START_END);
				else
					from.setMode(EndpointMode.END_START);
			}
			else if(from.mode==EndpointMode.UNDEFINED)
			{
				// With no mode set, a cost other than -1 selects START_END, otherwise a weight
				// other than -1 selects END_START; with neither, the search is abandoned.
				if(from.getCost()!=-1)
					from.setMode(EndpointMode.START_END);
				else if(from.getWeight()!=-1)
					from.setMode(EndpointMode.END_START);
				else
					return 0;
			}
			else if(from.getStep()==-1)
				return 0;
			this.scratch.clear();
			from.drawReversed(this.scratch,false);
			this.nodeState.setCost(0,true,0);
			for(int i = 0;i<this.scratch.size;++i)
			{
				int next = this.scratch.get(i);
				int cost;
				// Each listed edge becomes a forward root costing its evaluation; edges that
				// evaluate to -1 are skipped.
				if((cost = tracker.evaluate(this.context.bitmapCache,next,next>>1))!=-1)
					relaxEdge(next,true,0x7fffffff,cost);
			}
		}
		else
		{
			// For different edges, the start seeds the forward search and the target seeds the
			// backward one. A set mode uses the left index directly; otherwise seedStartFlags
			// chooses the key and the mode is recorded.
			if(!from.mode.equals(EndpointMode.UNDEFINED))
			{
				if((!this.relaxed)&&(from.getStep()==-1))
					return 0;
				relaxEdge(from.getLeftIndex(),true,0x7fffffff,0);
			}
			else
			{
				if(this.cursorState==null)
					this.cursorState = new IntKey();
				this.cursorState.value = from.getLeftIndex();
				boolean seeded = seedStartFlags(this.context.bitmapCache,this.cursorState,from.edgeIndex,true);
				from.setMode(this.cursorState.value%2==0?EndpointMode.START_END:EndpointMode.END_START);
				if(!seeded)
					return 0;
			}
			if(!to.mode.equals(EndpointMode.UNDEFINED))
			{
				// A target with a set mode is seeded only if it does not evaluate to -1.
				if(tracker.evaluate(this.context.bitmapCache,to.getLeftIndex(),to.edgeIndex)==-1)
					return 0;
				relaxEdge(to.getLeftIndex(),false,0x7fffffff,0);
			}
			else
			{
				if(this.cursorState==null)
					this.cursorState = new IntKey();
				this.cursorState.value = to.getLeftIndex();
				boolean seeded = seedStartFlags(this.context.bitmapCache,this.cursorState,to.edgeIndex,false);
				to.setMode(this.cursorState.value%2==0?EndpointMode.START_END:EndpointMode.END_START);
				if(!seeded)
					return 0;
			}
		}
		EdgeStore store = this.context.bitmapCache;
		int result;
		// alternate forward and backward expansion until one of them stops
		while((result = expand(tracker,store,true))==0&&(result = expand(tracker,store,false))==0)
			;
		// Maps expand codes to the result: -1 (queue empty) becomes 0, -2 (open set full) becomes
		// -1, and 1 (searches met) passes through.
		if(result<=-1)
			result++;
		return result;
	}

	/**
	 * Searches from one position towards several targets, each seeded as a backward root with its
	 * own starting cost; the result is mapped as in route.
	 */
	public final int routeVia(ScoreTracker tracker, RoutePosition from, IntVector targets, IntVector targetCosts)
	{
		reset();
		int capacity = this.defaultCost;
		if(this.heuristicEnabled)
		{
			// The capacity estimate uses only the last target, or position -1 when the list is
			// empty; startNode is reused across calls.
			if(this.startNode==null)
				this.startNode = new RoutePosition(this.context.bitmapCache,targets.size>0?targets.get(targets.size-1):-1);
			else
				this.startNode.setPosition(this.context.bitmapCache,targets.size>0?targets.get(targets.size-1):-1);
			if((capacity = heuristicCost(from,this.startNode))==0x7fffffff)
				return 0;
		}
		this.openSet.reserve(capacity,capacity);
		this.flags.ensureCapacity(capacity);
		if(null==this.nodeState.forwardCost)
			this.nodeState.forwardCost = new IntVector(capacity);
		else
			this.nodeState.forwardCost.ensureCapacity(capacity);
		if(null==this.nodeState.backwardCost)
			this.nodeState.backwardCost = new IntVector(capacity);
		else
			this.nodeState.backwardCost.ensureCapacity(capacity);
		if(!from.mode.equals(EndpointMode.UNDEFINED))
		{
			// A start with a set mode is seeded only if it does not evaluate to -1.
			if(tracker.evaluate(this.context.bitmapCache,from.getLeftIndex(),from.edgeIndex)==-1)
				return 0;
			relaxEdge(from.getLeftIndex(),true,0x7fffffff,0);
		}
		else
		{
			if(this.cursorState==null)
				this.cursorState = new IntKey();
			this.cursorState.value = from.getLeftIndex();
			boolean seeded = seedStartFlags(this.context.bitmapCache,this.cursorState,from.edgeIndex,true);
			from.setMode(this.cursorState.value%2==0?EndpointMode.START_END:EndpointMode.END_START);
			if(!seeded)
				return 0;
		}
		// targets and targetCosts are read with the same index.
		for(int i = 0;i<targets.size;++i)
			relaxEdge(targets.get(i),false,0x7fffffff,targetCosts.get(i));
		EdgeStore store = this.context.bitmapCache;
		while(true)
		{
			int result;
			// An exception during expansion prints its stack trace, and the loop runs again with
			// the queues and slots as they were left.
			try
			{
				while((result = expand(tracker,store,true))==0&&(result = expand(tracker,store,false))==0)
					;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				continue;
			}
			if(result<=-1)
				result++;
			return result;
		}
	}

	private SearchCursor cursor(int start)
	{
		return new SearchCursor(this,start,this.openSet,this.nodeState);
	}

	public final boolean findPath(IntVector path)
	{
		return findPathAt(path,0);
	}

	/**
	 * From side index start onwards, picks the slot with the lowest combined cost among slots
	 * touched by both directions. It then collects that slot's forward parents, reverses them so
	 * the start comes first, and appends its backward parents. Returns false when no such slot
	 * exists, leaving path unchanged.
	 */
	public final boolean findPathAt(IntVector path, int start)
	{
		int best = 0x7fffffff;
		int bestCost = 0x7fffffff;
		SearchCursor current;
		// advance mutates and returns the same cursor; the strict comparison keeps the earliest
		// index on ties.
		for(current = cursor(start);current.isValid();current = current.advance())
			if(current.getCost()<bestCost)
			{
				best = current.node;
				bestCost = current.getCost();
			}
		if(best!=0x7fffffff)
		{
			current = cursor(best);
			EdgeIterator forwardEdges = current.edges(true);
			EdgeIterator backwardEdges = current.edges(false);
			while(forwardEdges.isValid())
			{
				path.add(forwardEdges.getCost());
				forwardEdges = forwardEdges.advance();
			}
			// the forward half was collected from the meeting point back to the start
			for(int i = 0;i<path.size/2;++i)
			{
				int swap = path.get(path.size-1-i);
				path.set(path.size-1-i,path.get(i));
				path.set(i,swap);
			}
			// Advancing before the first add skips the meeting slot, which the forward half
			// already holds.
			while((backwardEdges = backwardEdges.advance()).isValid())
				path.add(backwardEdges.getCost());
			return true;
		}
		return false;
	}

	/**
	 * Runs before each search, since slot indices, flag bytes and cost vectors all assume an empty
	 * start.
	 */
	private void reset()
	{
		this.openSet.clear();
		this.flags.clear();
		this.nodeState.clearAll();
		this.forwardQueue.clear();
		this.backwardQueue.clear();
		this.crossed = false;
	}
}
