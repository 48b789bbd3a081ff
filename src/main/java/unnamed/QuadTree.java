package unnamed;

/**
 * Region quadtrees, one per tree index, stored as arrays. Each tree has a root box in nodes[] and
 * a link set in links[]. Points hang off links as singly linked spools threaded through nextIndex,
 * where -1 ends a spool.
 */
public final class QuadTree
{
	public RouteFilter source;

	public GeodesicBoundingBox[] nodes;
	public RouteBufferSet[] links;

	public int[] nextIndex;
	public PVector nodePool;
	public IntVector resultBuffer = new IntVector(100);

	
	/*
	 * Creates a quadtree to accommodate the given number of points in the source array
	 */
	public QuadTree(RouteFilter source, int maxNodes, int maxPoints) 
	{
		this.source = source;

		/*
		 * Create maxNodes empty nodes, each with an empty link set
		 */
		nodes = new GeodesicBoundingBox[maxNodes];
		links = new RouteBufferSet[maxNodes];
		for (int i = 0; i < maxNodes; i++)
		{
			nodes[i] = new GeodesicBoundingBox();
			links[i] = new RouteBufferSet();
		}


		/*
		 * Create a "spool" for holding point indexes
		 */	
		nextIndex = new int[maxPoints];
		for (int i = 0; i < maxPoints; i++) nextIndex[i] = -1;

		nodePool = new PVector();
	}

	/**
	 * Scratch boxes are reused per recursion depth and the pool grows on demand, so deep descents
	 * allocate only once.
	 */
	private GeodesicBoundingBox nodeAt(int i) 
	{
		if (i >= nodePool.size)
		{
			for (int j = nodePool.size; j <= i; j++)
				nodePool.add(new GeodesicBoundingBox());
		}
		return (GeodesicBoundingBox) nodePool.get(i);
	}	

	/*
	 * Stores a copy of the specified node as the root of the given tree
	 */
	public final void setNode(GeodesicBoundingBox node, int treeIndex) 
	{
		nodes[treeIndex] = new GeodesicBoundingBox(node);
	}
	
	/*
	 * Searches the child links of the given node for one carrying the given quadrant tag;
	 * returns its index, or 0 if there is none
	 */
	private int findLinkIndex(int node_i, int treeIndex, int level)
	{
		// A link word holds the quadrant tag in its top two bits and the link index in its low 30
		// bits. A value of 0 ends a list.
		int		r;														// resultant link number (not its index)
		RouteBufferSet set = links[ treeIndex ];						// local copy of reference to link set

		boolean found = false;

		r = set.getChildLink(node_i);										// retrieve root link number

		while( r != 0 && !found )
			if( (r & 0xc0000000) == level )	
				found = true;
			else
				r = set.getNextLink(r&0x3fffffff);

		// The tag is masked off, so a result of 0 means no match, and link 0 (the root) is never
		// returned as a child.
		return( r & 0x3fffffff );
	}


	public final void insert( GeodesicBoundingBox node, int node_i, int treeIndex )
	{
		insertInto( nodes[treeIndex], node, node_i,treeIndex, 0, 0 );
	}

	/*
	 * Inserts a node into this tree, using the specified node number from the given linkset
	 * The resulting tree will not necessarily be balanced
	 */
	private boolean insertInto(GeodesicBoundingBox treeNode, GeodesicBoundingBox child, int node_i, int treeIndex, int level,int colorIndex)
	{
		int width     = treeNode.getWidth();			// calculate width of 4 quadrants
		int height    = treeNode.getHeight();			// to determine maximum subdivision

		// subdivide further only while the node is large enough
		boolean c1  = !((width<=500 && height<=500) || width<=50 || height<=50);  

		RouteBufferSet  set = links[treeIndex];								// local copy of tree linkset reference
		int r;

		GeodesicBoundingBox test;
		
		// Quadrant 0 is tested last. A box that fits no quadrant (one that straddles a split)
		// falls through and is spooled on the current node.
		test = treeNode.fillQuarter( 1, nodeAt( colorIndex ) );		// Is it in quadrant 1?
		if( test.containsBox(child) )
		{
			// Here "level" carries the current link index, and the tag is passed in the level
			// parameter of findLinkIndex.
			r = findLinkIndex( level, treeIndex, 0x40000000 );
			if( r > 0 )
				return insertInto( test, child, node_i, treeIndex,r,colorIndex+1 );
			else if(!c1)
			{
				// The point is prepended, so the spool is in reverse insertion order.
				nextIndex[node_i] = set.getFirstPoint(level);			// we're at the end of the tree
				set.setFirstPoint(level, node_i);
				return true;
			} 
			else
			{
				r = addLink( level, treeIndex, 0x40000000 );
				
				if( r > 0 )
					return insertInto( test, child, node_i, treeIndex, r, colorIndex+1 );				
			}				
		}
		
		test = treeNode.fillQuarter( 2, nodeAt( colorIndex ) );		// Is it in quadrant 2?
		if( test.containsBox(child) )
		{
			r = findLinkIndex( level, treeIndex, 0x80000000 );
			if( r > 0 )
				return insertInto( test, child, node_i, treeIndex, r,colorIndex+1 );
			else if(!c1)
			{
				nextIndex[node_i] = set.getFirstPoint(level);			// we're at the end of the tree
				set.setFirstPoint(level, node_i);
				return true;
			} 
			else
			{
				r = addLink( level, treeIndex, 0x80000000 );
				
				if( r > 0 )
					return insertInto( test, child, node_i, treeIndex, r,colorIndex+1 );				
			}				
		}
		test = treeNode.fillQuarter( 3, nodeAt( colorIndex ) );		// Is it in quadrant 3?
		if( test.containsBox(child) )
		{
			r = findLinkIndex( level, treeIndex, 0xc0000000 );
			if( r > 0 )
				return insertInto( test, child, node_i, treeIndex, r,colorIndex+1 );
			else if(!c1)
			{
				nextIndex[node_i] = set.getFirstPoint(level);			// we're at the end of the tree
				set.setFirstPoint(level, node_i);
				return true;
			} 
			else
			{
				r = addLink( level, treeIndex, 0xc0000000 );
				
				if( r > 0 )
					return insertInto( test, child, node_i, treeIndex, r,colorIndex+1 );				
			}				
		}
		test = treeNode.fillQuarter( 0, nodeAt( colorIndex ) );		// Is it in quadrant 0?
		if( test.containsBox(child) )
		{
			r = findLinkIndex( level, treeIndex, 0x00000000 );
			if( r > 0 )
				return insertInto( test, child, node_i, treeIndex, r,colorIndex+1 );
			else if(!c1)
			{
				nextIndex[node_i] = set.getFirstPoint(level);			// we're at the end of the tree
				set.setFirstPoint(level, node_i);
				return true;
			} 
			else
			{
				r = addLink( level, treeIndex, 0x00000000 );
				
				if( r > 0 )
					return insertInto( test, child, node_i, treeIndex, r,colorIndex+1 );				
			}				
		}
		
		nextIndex[node_i] = set.getFirstPoint(level);					// prepend the point to this node's spool
		set.setFirstPoint(level, node_i);
		return true;
	}


	/*
	 * Moves the root's contents into a new link tagged with the given quadrant
	 */
	private void resetLinks(int treeIndex, int level)
	{
		RouteBufferSet linkset = links[treeIndex];
		// A root that is empty and has no links beyond itself stays as it is. Otherwise its
		// points, siblings and children move to a new link, which becomes the root's only child
		// under the given tag.
		if (linkset.size() != 1 || linkset.getFirstPoint(0) != -1)
		{
			int moved = linkset.allocate();
			linkset.setFirstPoint(moved, linkset.getFirstPoint(0));
			linkset.setNextLink(moved, linkset.getNextLink(0));
			linkset.setChildLink(moved, linkset.getChildLink(0));
			linkset.setChildLink(0, moved | level);
			linkset.setNextLink(0, 0);
			linkset.setFirstPoint(0, -1);
		}
	}

	private int addLink( int level, int treeIndex, int tag )
	{
		RouteBufferSet set = links[ treeIndex ];
		int i = set.allocate();								// allocate a link and put it, tagged, at the head of the child list
		set.setNextLink(i, set.getChildLink(level));
		set.setChildLink(level, tag | i);
		return i;
	}
	
	/**
	 * New slots are set to -1 so that grown points start with empty spool successors.
	 */
	public final void grow(int length2add) 
	{
		int[] new_nextIndex = new int[nextIndex.length + length2add];
		for (int i = 0, l = nextIndex.length; i < l; i++) new_nextIndex[i] = nextIndex[i];
		for (int i = nextIndex.length, l = new_nextIndex.length; i < l; i++) new_nextIndex[i] = -1;
		nextIndex = new_nextIndex;
	}

	/*
	 * Enlarges the root of the given tree until it contains the bounding box,
	 * pushing the previous root contents down one level each time
	 */
	public final void moveTo(GeodesicBoundingBox boundingbox, int treeIndex) 
	{
		GeodesicBoundingBox node = nodes[treeIndex];
		// Each pass at least doubles the root's extent toward the box, so the loop ends once the
		// box fits. The old contents become one quadrant of the grown root, and its tag must match
		// the quadrant that fillQuarter gives on the way back down.
		while(!node.containsBox(boundingbox)) 
		{
			int width     = node.getHeight();
			int height    = node.getWidth();
			GeoPoint nodeMax = (GeoPoint) node.max;
			GeoPoint nodeMin = (GeoPoint) node.min;
			boolean e = ((GeoPoint) boundingbox.max).longitude > nodeMax.longitude;
			boolean s = ((GeoPoint) boundingbox.min).latitude < nodeMin.latitude;
			boolean w = ((GeoPoint) boundingbox.min).longitude < nodeMin.longitude;
			boolean n = ((GeoPoint) boundingbox.max).latitude > nodeMax.latitude;
			if (e) 
			{
				if (s) 
				{
					// The bounds are given latitude first, so width here is the latitude extent
					// and height the longitude extent.
					setLatLonBounds
					(node,
							nodeMin.latitude - width, 
							nodeMin.longitude, 
							nodeMax.latitude, 
							nodeMax.longitude + height
					);
					resetLinks(treeIndex, 0x00000000);
				} 
				else 
				{
					setLatLonBounds
					(node,
							nodeMin.latitude, 
							nodeMin.longitude, 
							nodeMax.latitude + width, 
							nodeMax.longitude + height
					);
					resetLinks(treeIndex, 0x80000000);
				}
			} 
			else if (s)
			{
				if (w) 
				{
					setLatLonBounds
					(node,
							nodeMin.latitude - width,
							nodeMin.longitude - height, 
							nodeMax.latitude, 
							nodeMax.longitude
					);
					resetLinks(treeIndex, 0x40000000);
				} 
				else 
				{
					setLatLonBounds
					(node,
							nodeMin.latitude - width, 
							nodeMin.longitude, 
							nodeMax.latitude, 
							nodeMax.longitude + height
					);
					resetLinks(treeIndex, 0x00000000);
				}
			} 
			else if (w) 
			{
				if (n) 
				{
					setLatLonBounds
					(node,
							nodeMin.latitude, 
							nodeMin.longitude - height, 
							nodeMax.latitude + width, 
							nodeMax.longitude
					);
					resetLinks(treeIndex, 0xc0000000);
				} 
				else 
				{
					setLatLonBounds
					(node,
							nodeMin.latitude - width, 
							nodeMin.longitude - height, 
							nodeMax.latitude, 
							nodeMax.longitude
					);
					resetLinks(treeIndex, 0x40000000);
				}
			} 
			else if (n) 
			{
				if (e) 
				{
					setLatLonBounds
					(node,
							nodeMin.latitude, 
							nodeMin.longitude, 
							nodeMax.latitude + width, 
							nodeMax.longitude + height
					);
					resetLinks(treeIndex, 0x80000000);
				} 
				else 
				{
					setLatLonBounds
					(node,
							nodeMin.latitude, 
							nodeMin.longitude - height, 
							nodeMax.latitude + width, 
							nodeMax.longitude
					);
					resetLinks(treeIndex, 0xc0000000);
				}
			}
		}		
	}	

	/*
	 * Sets a root's bounds from latitude-first arguments, the order moveTo works in
	 */
	private static void setLatLonBounds(GeodesicBoundingBox node, int minLat, int minLon, int maxLat, int maxLon)
	{
		node.setBounds(minLon, minLat, maxLon, maxLat);
	}
	private void collectMatches( GeodesicBoundingBox boundary, GeodesicBoundingBox bounds, 
			IntVector list, int treeIndex, int linkIndex, int ni )
	{
		boolean done = false;
		
		RouteBufferSet set = links[treeIndex];					// local copy of links array reference
		
		// A node lying wholly inside the query takes all of its points without testing them.
		// Partial overlaps test each point with source.accept.
		if(  bounds.containsBox( boundary ) )							// node wholly inside bounds?
		{
			int i = set.getFirstPoint(linkIndex);	
			while( i != -1 )									// so we pick them all up
			{
				list.add(i);
				i = nextIndex[i];
			}		
		}
		
		else if( bounds.overlaps( boundary ) )						// node partially inside bounds?
		{
			int i = set.getFirstPoint(linkIndex);									// retrieve spool position
			while( i != -1 )									// copy the accepted point indexes
			{
				if( source.accept( bounds, i ) ) list.add(i);
				i = nextIndex[i];
			}
		}
		else done = true;									// outside boundary, done
		
		if( !done )
		{			
			GeodesicBoundingBox node;
			
			// Child recursion happens only for nodes that touch the query. The scratch depth ni
			// grows with each level so that parent boxes are not overwritten.
			for (int i=set.getChildLink(linkIndex);i!=0; i=set.getNextLink(i&0x3fffffff))
			{
				switch (i&0xc0000000)
				{
					case 0x80000000:
						node = boundary.fillQuarter( 2, nodeAt( ni ) );
						collectMatches( node, bounds, list, treeIndex, i&0x3fffffff, ni+1 );
						break;
					case 0xc0000000:
						node = boundary.fillQuarter( 3, nodeAt( ni ) );
						collectMatches( node, bounds, list, treeIndex, i&0x3fffffff, ni+1 );
						break;
					case 0x00000000:
						node = boundary.fillQuarter( 0, nodeAt( ni ) );
						collectMatches( node, bounds, list, treeIndex, i&0x3fffffff, ni+1 );
						break;
					case 0x40000000:
						node = boundary.fillQuarter( 1, nodeAt( ni ) );
						collectMatches( node, bounds, list, treeIndex, i&0x3fffffff, ni+1 );
						break;
				}
			}
		}				
	}
	

	/*
	 * Supplies the number of trees (link sets) held
	 */
	public final int size() { return links.length; }
	

	/*
	 * Performs the given query on this tree and returns a list of node numbers
	 * that may contain data that intersect with the given bounds 
	 */
	public final int[] query(GeodesicBoundingBox bounds, int treeIndex)
	{
		resultBuffer.clear();
		collectMatches( nodes[treeIndex], bounds , resultBuffer, treeIndex, 0, 0 );
		// Returns a fresh array so that callers never share the reused resultBuffer.
		int[] result = resultBuffer.toArray();
		int[] copy = new int[result.length];
		for (int i = 0, l = result.length; i < l; i++) copy[i] = result[i];
		return copy;
	}	
}
