/*
 * Keeps an ordered list of int items, each an edge index shifted left one bit with the low bit
 * giving direction, resolved against an EdgeStore. Beside it, pages holds one bounding box per
 * block of PAGE_SIZE items, widened by union as items are added at either end, while firstOffset
 * and lastOffset trim the first and last items to the points given to setStart and setEnd. Length,
 * cost and distance queries walk the items, sum per-edge values from the store and subtract those
 * offsets at the ends. Nearest-point search does a coarse bounding-box pass and then an exact
 * pass, using shared scratch objects under the object lock. prepend, insert and append each end
 * with updateObservers, which resets observers when the size crosses a multiple of their weight or
 * the sequence fills.
 */
package unnamed;

public final class PagedSequence {
	/**
	 * One box per block of PAGE_SIZE items; null until the first add, and setMaxSize replaces it
	 * with an empty list, dropping any boxes already built.
	 */
	private PVector pages;
	
	/**
	 * The page of the item at index n is n / PAGE_SIZE; with 20, index 20 (the 21st item) is the
	 * first of the second page.
	 */
	public static int PAGE_SIZE = 20;
	
	/**
	 * Scratch objects filled by setBounds and computeTurn calls and reused by many methods instead
	 * of allocating per query; their contents only hold meaning right after the call that filled
	 * them.
	 */
	private GeodesicBoundingBox scratchBounds;
    private GeoPoint scratchPoint;
    private IntPoint scratchIntPoint;
    private RoutePath scratchRange;
    private Polyline scratchPolyline;
    private CartesianBoundingBox scratchBox;
    private PointVisitor scratchVisitor;

	public EdgeStore source;
    public PVector listeners;
    /**
     * firstOffset is how far into the first item the sequence starts (set by setStart); lastOffset
     * is how much is cut from the end of the last item (set by setEnd).
     */
    public int firstOffset;
    public int lastOffset;
	
    private IntVector items;
    private GeoPoint startPos;
    private GeoPoint endPos;
    private ObserverList observers;
    /**
     * Size seen by the last completed observer pass in updateObservers.
     */
    private int lastSize;    
    
    /**
     * Capacity used only by isFull; 0 means the sequence is never full.
     */
    private int maxSize;

    /*
     * observer list with a change counter, so that callers can detect
     * modifications made while they iterate
     */
    private static final class ObserverList extends PVector {
    	/**
    	 * Change counter raised by every non-null addObserver call, duplicates included, and by
    	 * every removeObserver call, misses included, so a reader holding an older value knows the
    	 * list changed.
    	 */
    	private int count = 0;

        public final synchronized int addObserver(LevelContext o) {
            if (o != null) {
                if (!this.contains(o)) {
                    this.add(o);
                }
                count++;
            }

            return count;
        }

        public final synchronized int removeObserver(LevelContext o) {
            if (this.contains(o)) {
                this.removeAt(this.indexOf(o));
            }

            count++;
            return count;
        }

        /**
         * Returns the observer count and writes the current counter into cursor, giving the caller
         * a snapshot to compare later reads with.
         */
        public final synchronized int countObservers(IntKey cursor) {
            cursor.value = count;
            
            return this.size;
        }

        /**
         * Returns null for an index past the end; cursor gets the counter as of this read.
         */
        public final synchronized LevelContext observerAt(int i, IntKey cursor) {
            cursor.value = count;
            if (i < this.size) {
                return (LevelContext) this.get(i);
            } else {
                return null;
            }
        }
    }
    
    /**
     * Starts with no items, pages null and both offsets 0.
     */
    public PagedSequence(EdgeStore source)
    {
    	super();
    	
    	scratchBounds = new GeodesicBoundingBox();
    	scratchPoint = new GeoPoint();
    	scratchIntPoint = new IntPoint();
    	scratchRange = new RoutePath();
    	scratchPolyline = new Polyline();
    	scratchBox = new CartesianBoundingBox();
    	scratchVisitor = new PointVisitor();    	
    	
    	listeners = new PVector();
    	startPos = new GeoPoint();
        endPos = new GeoPoint();
        observers = new ObserverList();
        this.maxSize = 0;
        items = new IntVector();
        lastSize = 0;
        
        this.source = source;
    }    
    
    /**
     * Copies items, positions, offsets and maxSize; pages is not copied and stays null, and the
     * new object has no observers.
     */
    public PagedSequence(PagedSequence source) {
        this(source.source);

        items = new IntVector(source.items);
        maxSize = source.maxSize;
        startPos = new GeoPoint(source.startPos);
        endPos = new GeoPoint(source.endPos);
        firstOffset = source.firstOffset;
        lastOffset = source.lastOffset;   
    }

    /**
     * Walks subpath from its last element backward, inserting each at index 0, so subpath ends up
     * ahead of the existing items in its own order.
     */
    public final void prepend(IntVector subpath) {
        int i;
        GeodesicBoundingBox bounds1;
        
        if (subpath.size > 0) {
            if (pages == null) {
            	pages = new PVector((subpath.size + PAGE_SIZE - 1) / PAGE_SIZE);
            	
            }

            for (i = subpath.size - 1; i > -1; --i) {
            	synchronized (items) {
                	items.insert(0, subpath.get(i));
                    
                }

                // Pages are counted from the tail here: prepending 25 items to an empty sequence
                // opens a page at index 0 on the 1st and 21st insert, and every other item unites
                // with page pages.size - 1 - (items.size - 1) / PAGE_SIZE, which is 0 in both
                // stretches.
                if ((((items.size - 1) / PAGE_SIZE)) >= pages.size) {
                	synchronized (pages) {
                        pages.insert(0, this.source.getBounds(subpath.get(i) >> 1));
                        
                    }
                } else {
                	this.source.setBounds(subpath.get(i) >> 1, this.scratchBounds);

                	synchronized (pages) {
                        bounds1 = (GeodesicBoundingBox)pages.get(pages.size - 1 - (items.size - 1) / PAGE_SIZE);
                        
                    }

                    GeodesicBoundingBox.union(bounds1, this.scratchBounds);
                }
            }
        }

        this.updateObservers();
    }

	/*
	 * returns the RoutePosition at the last item, reduced
	 * by the end offset
	 */
	public final RoutePosition getPosition()
	{
		// Gives a position on the last item at its length minus lastOffset, floored at 0; length
		// 120 with lastOffset 30 gives 90.
		int buf;
		int lastLane;		
		
		synchronized (items) {
			buf = items.last();
			
		}
		
		synchronized (this) {
			lastLane = source.getLaneCount(buf >>1) - lastOffset;
			
		}
		
		if (lastLane < 0) lastLane = 0;
		
		return new RoutePosition(source,buf,lastLane);
	}

	/*
	 * return the first item in the list
	 */
    public final int getFirst() {
        // Returns -1 when the sequence is empty.
        if (items.size == 0) return -1;

        int buf;

        synchronized (items) {
            buf = items.first();
            
        }

        return buf;
    }

	/*
	 * returns the last item in the list
	 */
    public final synchronized int getLast() {
        if (items.size == 0) return -1;

        int buf;

        synchronized (items) {
            buf = items.last();
            
        }

        return buf;
    }

    /**
     * Returns -1 for an empty sequence or an index outside 0..size-1.
     */
    public final int getItem(int i) {
        if ((items.size == 0) || ((i < 0) || (i >= items.size))) {
            return -1;
        } else {
        	synchronized (items) {
        		return items.get(i);
        		
        	}
            
        }
    }
    
    public final boolean isEmpty() {
        boolean buf;

        synchronized (items) {
        	buf = items.size == 0;
        	
        }

        return buf;
    }
    
    /**
     * Appends one item; its bounds either open a new page or are united into the page the item
     * falls in, with the bounds of edge 0 used when getBounds throws IndexOutOfBoundsException.
     */
    public final void insert(int item) {        
        synchronized (items) { items.add(item); }

        if (pages == null) {
            pages = new PVector(10);
            
        }

        // A new page opens when the item is the first of a block; with 20 items and one page, the
        // 21st gives (21 - 1) / 20 = 1, which is not below pages.size 1.
        if (((((items.size - 1) / PAGE_SIZE)) >= pages.size)) {
        	GeodesicBoundingBox bbox = null;
        	
        	try {
        		bbox = source.getBounds(item >> 1);
        		
        	} catch (IndexOutOfBoundsException e) {
        		bbox = this.source.getBounds(0);
        		
        	}
        	
        	synchronized (pages) {
                pages.add(bbox);
                
            }
        } else {
        	source.setBounds(item >> 1, scratchBounds);

        	GeodesicBoundingBox jl1;
        	
        	synchronized (pages) {
                jl1 = (GeodesicBoundingBox)pages.get((items.size - 1) / PAGE_SIZE);
                
            }

            GeodesicBoundingBox.union(jl1, scratchBounds);
        }

        this.updateObservers();
    }

    /**
     * Works like insert per element, reserving capacity once; both getBounds and setBounds fall
     * back to edge 0 on IndexOutOfBoundsException, and observers are updated once at the end, even
     * for an empty subpath.
     */
    public final void append(IntVector subpath) {
        int i;

        if (subpath.size > 0) {
            if (pages == null) {
                pages = new PVector((subpath.size + PAGE_SIZE - 1) / PAGE_SIZE);

            }

            synchronized (items) {
                items.ensureCapacity(items.size + subpath.size);
                i = 0;
            }

            for (; i < subpath.size; i++) {
                synchronized (items) {
                    items.add(subpath.get(i));

                }

                if ((((items.size - 1) / PAGE_SIZE)) >= pages.size) {
                    GeodesicBoundingBox bbox;

                    try {
                        bbox = source.getBounds(subpath.get(i) >> 1);

                    } catch (IndexOutOfBoundsException e) {
                        bbox = source.getBounds(0);

                    }

                    synchronized (pages) {
                        pages.add(bbox);

                    }
                } else {
                    try {
                        source.setBounds(subpath.get(i) >> 1, scratchBounds);

                    } catch (IndexOutOfBoundsException e) {
                        source.setBounds(0, scratchBounds);

                    }

                    GeodesicBoundingBox bounds1;

                    synchronized (pages) {
                        bounds1 = (GeodesicBoundingBox)pages.get((items.size - 1) / PAGE_SIZE);

                    }

                    GeodesicBoundingBox.union(bounds1, scratchBounds);
                }
            }
        }

        this.updateObservers();
    }

    /*
     * copies the items from start to the end of the list into dest
     */
    public final void copyTail(int start, IntVector dest) {
        // start is clamped into 0..size, so -3 copies everything and a start past the end leaves
        // dest empty.
        if (start < 0) start = 0;

        if (start > items.size) start = items.size;

        dest.clear();
        dest.ensureCapacity(items.size - start);

        int i = start;

        while (i < items.size) {
            synchronized (items) {
                dest.add(items.get(i));
                i++;

            }
        }
    }

    public final synchronized GeoPoint copyStart() {
    	return new GeoPoint(startPos);
    }

    public final synchronized void readStart(GeoPoint dest)
    {
    	dest.setFrom(startPos);
    }
    
    /**
     * firstOffset comes from computeTurn of the first item against the new start, rounded from
     * fixed point; with no items only the point is stored and firstOffset keeps its old value.
     */
    public final synchronized void setStart(GeoPoint value) {
    	startPos.setFrom(value);
        if (items.size != 0) {
            firstOffset = FixedMath.roundToInt(this.source.computeTurn(items.first(), startPos, this.scratchRange, this.scratchPoint, this.scratchIntPoint, this.scratchPolyline, this.scratchBounds, this.scratchBox, this.scratchVisitor));
        }
    }

    public final synchronized GeoPoint getEnd() {
    	return new GeoPoint(endPos);
    }
    
    public final synchronized void readEnd(GeoPoint dest)
    {
    	dest.setFrom(endPos);
    }

    /**
     * lastOffset is the item's getLaneCount value minus the rounded computeTurn result: 120 and 90
     * give 30, and a result past 120 is clamped to 0.
     */
    public final synchronized void setEnd(GeoPoint value) {
    	endPos.setFrom(value);
        if (items.size != 0) {
            int buf = items.last();         

            lastOffset = source.getLaneCount(buf >> 1) - FixedMath.roundToInt(source.computeTurn(buf, endPos, scratchRange, scratchPoint, scratchIntPoint, scratchPolyline, scratchBounds, scratchBox, scratchVisitor));

            if (lastOffset < 0) lastOffset = 0;
        }
    }
 
    public final synchronized Distance getFirstOffset() {
        return new Distance(firstOffset);
    }
    
    public final synchronized Distance getLastOffset() {
        return new Distance(lastOffset);
    }
    
	/** return the index of a given edge, this is a scan starting from the beginning */
    public final int findIndex(int item, boolean asym) {
        return findIndexFrom(item, asym, 0);
    }
    
    public final int findIndexOf(RoutePosition pos)
    {
    	// The position's left index is matched as stored, then positions outside the trimmed ends
    	// are rejected below.
    	int i = findIndex(pos.getLeftIndex(), true);

        if (i != -1) {
            if (i == 0 ) {
                // A position on the first item before firstOffset, or on the last within
                // lastOffset of its end, lies outside the sequence and counts as not found.
                if (pos.offset < FixedMath.toFixed(firstOffset)) i = -1;

            }

            if ((i != -1) && (i == (this.size() - 1))) {
                if (pos.offset > FixedMath.toFixed(pos.getLength() - lastOffset)) i = -1;
            }
        }

        return i;
    }

    /**
     * With asym the item is searched exactly as stored; without it the item is an edge index and
     * both directed forms are searched from startAt, so 7 looks for 14 and 15.
     */
    public final int findIndexFrom(int item, boolean asym, int startAt) {
        int i = -1;
        boolean done = false;

    	if (asym) {
    		// item is matched as stored
    		{
    			synchronized (items) {
        			i = items.indexOf(item, startAt);
        			done = true;
        			
        			// A result equal to items.size is treated as a miss.
        			if (i == items.size) {
            			i = -1;

        			} else {
        				return i;
        			}
        		}
    		}
    	}

    	if (!done) {
    		// item is an edge index, matched in either direction
    		
    		boolean foundEven, foundOdd;
    		int size, evenIdx, oddIdx;
    		
    		synchronized (items) {
    			size = items.size;
    			evenIdx = items.indexOf(item<<1, startAt);
    			oddIdx = items.indexOf(item<<1 | 1, startAt);
    			
    			// foundEven and foundOdd are true when the matching search missed, so both true
    			// means neither direction is present.
    			foundEven = evenIdx == size;
    			foundOdd = oddIdx == size;
    		}

    		if (foundEven && foundOdd) return -1;
    		
    		// only use even result if the even direction exists
    		if (!foundEven && (evenIdx != -1)) return evenIdx;
    		
    		return oddIdx;
    	}

    	
        return i;
    }

    /**
     * Both positions are located by their left index; the result is 0 when either is missing, the
     * list is empty or start comes after end.
     */
    public final int distanceBetween(RoutePosition start, RoutePosition end)
    {
        int length = 0;
        
        int startIdx = findIndex(start.getLeftIndex(), true);
        int endIdx = findIndex(end.getLeftIndex(), true);
        int m0;
        
        synchronized (items) {
        	m0 = items.size;
        	
        }
        
        if ((m0 != 0) && (startIdx != -1) && (startIdx <= endIdx) && (endIdx != -1)) {
            // On a single item the two offsets are pulled into the trimmed window: on the first
            // item an offset below firstOffset becomes firstOffset, on the last an offset within
            // lastOffset of the end becomes length - lastOffset, and a negative difference gives
            // 0.
            if (startIdx == endIdx) {
                int left = start.getOffset2();
                int right = end.getOffset2();

                if (startIdx == 0) {
                	synchronized (this) {
                        if (firstOffset > start.getOffset2()) left = firstOffset;
                        
                        if (firstOffset > end.getOffset2()) right = firstOffset;
                        
                    }
                }

                if (startIdx == (m0 - 1)) {
                	synchronized (this) {
                        if (lastOffset > start.getRemainingLength()) {
                        	left = start.getLength() - lastOffset;
                        	
                        	if (left < 0) left = 0;
                        }

                        if (lastOffset > end.getRemainingLength()) {
                        	right = end.getLength() - lastOffset;
                        	
                        	if (right < 0) right = 0;
                        }
                    }
                }

                length = right - left;
                
                if (length < 0) length = 0;
            } else {
                // Starts with what remains of the start item, or length - firstOffset when the
                // start lies before firstOffset on the first item.
                length = start.getRemainingLength();
                
                synchronized (this) {
                    if ((startIdx == 0) && (firstOffset > start.getOffset2())) {
                    	length = start.getLength() - firstOffset;
                    	
                    	if (length < 0) length = 0;
                    }


                    startIdx = startIdx + 1;
                }
                
                
                // Adds the full getLaneCount value of each item strictly between; start remaining
                // 40, one middle item of 100 and an end offset of 25 give 165.
                while ((startIdx != m0) && (startIdx != endIdx)) {
                	synchronized (items) {
                		length = length + this.source.getLaneCount(items.get(startIdx) >> 1);
                		startIdx = startIdx + 1;
                    	
                    }
                }
                
                // If the walk ran off the end the result is 0; otherwise the end item adds its
                // offset, or length - lastOffset when it is the last item and lies past that trim.
                if (startIdx != m0) {
                	synchronized (this) {
                        if ((endIdx == (m0 - 1)) && (end.getRemainingLength() < lastOffset)) {
                        	int temp = end.getLength() - lastOffset;
                        	
                        	if (temp > 0) {
                        		length = length + temp;
                        	}
                        } else {
                        	length = length + end.getOffset2();

                        }
                    }
                } else {
                    length = 0;
                }
            }
        }

        return length;
    }

	/** 
     * Finds the length from one item index to another.
     * Does not use RoutePosition.
     */
    public final int lengthBetween(int startIndex, int endIndex)
    {
    	int m0;
    	int length = 0;
    	
    	synchronized (items) {
    		m0 = items.size;
    		
    	}
    	
    	if ((startIndex < 0) || (endIndex < 0) || (m0 == 0) || (startIndex > m0) || (startIndex > endIndex)) return length;
    	
    	if (endIndex > m0 ) endIndex = m0;
    	
    	boolean base = startIndex == 0;
    	boolean end = endIndex == m0;
    	
    	while (startIndex != endIndex) {
    		synchronized (items) {
        		length = length + source.getLaneCount(items.get(startIndex) >> 1);
        		startIndex++;
        		
        	}
    	}

        synchronized (this) {
            if (base) {
            	length = length - firstOffset;
            }
        }
        
        synchronized (this) {
        	if (end) {
        		length = length - lastOffset;
        	}
        }
        
        if (length < 0) length = 0;
        
        return length;
    }

    /**
     * Sums a per-item cost, taken from the speed getters when weighted and from the time getters
     * otherwise, with even items read backward and odd items forward, adds a turn cost between
     * neighbours and trims the ends in proportion to the offsets; returns -1 as soon as an item is
     * unusable.
     */
    public final int lengthOfRange(int startIndex, int endIndex, boolean weighted)
    {
    	int m0 = items.size;

    	if ((startIndex < 0) || (endIndex < 0) || (m0 == 0) || (startIndex > m0) || (startIndex > endIndex)) return 0;
    	
    	// mask the special case, in which endIndex > length
    	if (endIndex > m0 ) endIndex = m0;
    	
    	int length = 0;
    	int b = 0;
    	int item;
    	boolean base, end;
        
        base = startIndex == 0;
        end = endIndex == m0;
        
        while (startIndex != endIndex) {
        	item = items.get(startIndex);
        	
        	if (weighted) {
        		if (item % 2 == 0) {
                    b = source.getSpeedBackward(item >> 1);

                } else {
                    b = source.getSpeedForward(item >> 1);
                }
        	} else {
                if (item % 2 == 0) {
                    b = source.getBackwardTime(item >> 1);

                } else {
                    b = source.getForwardTime(item >> 1);
                }
        	}
            
            // -1 and -4 mark an unusable item
            if ((b == -1) || (b == -4)) return -1;

            // -2 and -5 mark a regulated item, costed by its lane count
            if ((b == -2) || (b == -5)) {
            	// Both branches give 360 * value / 1000, so a getLaneCount value of 250 costs 90.
            	if (weighted) {
            		b = source.getLaneCount(item >> 1);
            		b = 90 * 4 * b / 1000;
            		
            	} else {
            		b = source.getLaneCount(item >> 1);
            		b = 360 * 1 * b / 1000;
            		
            	}
            }

            length = length + b;

            // the last item will not have a next to obtain a penalty between
            if (startIndex + 1 != endIndex) {
            	// getTurnType is given the current item and the next one, so a range of n items
            	// adds n - 1 turn costs.
            	length = length + source.getTurnType(item, items.get(startIndex + 1));
            }

            startIndex++;
        }
        

        // First item of length 200 with firstOffset 50 gives a share of 250 per mille, so a cost
        // of 80 loses 80 * 250 / 1000 = 20.
        if (base) {
        	b = items.first();
        	int m1 = source.getLaneCount(b >> 1);

        	// the share (per mille) of the first item covered by the start offset,
        	// which is subtracted
        	m0 = this.firstOffset * 1000 / m1;


            if (weighted) {
            	if (b % 2 == 0) {
                    b = source.getSpeedBackward(b >> 1);

                } else {
                    b = source.getSpeedForward(b >> 1);
                }   
            	
            } else {
                if (b % 2 == 0) {
                    b = source.getBackwardTime(b >> 1);

                } else {
                    b = source.getForwardTime(b >> 1);
                }  
            }

            if ((b == -2) || (b == -5)) {
            	b = m1 * 360 / 1000;
            }

            // b * m0 / 1000 maps the share back to the item's cost
            length = length - (b * m0 / 1000);
        }


        // The same proportional trim is applied to the last item using lastOffset.
        if (end) {
        	b = items.last();
        	
        	int m1 = source.getLaneCount(b >> 1);
        	m0 = this.lastOffset * 1000 / m1;
        	
        	if (weighted) {
        		if (b % 2 == 0) {
                    b = source.getSpeedBackward(b >> 1);

                } else {
                    b = source.getSpeedForward(b >> 1);
                }                
        	} else {
        		if (b % 2 == 0) {
                    b = source.getBackwardTime(b >> 1);

                } else {
                    b = source.getForwardTime(b >> 1);
                }  
        	}

            if ((b == -2) || (b == -5)) {
            	b = m1 * 360 / 1000;
            }

            length = length - (b * m0 / 1000);
        }

        return length;
    }

    /**
     * Searches every item from index 0 with a threshold of 50 * 10 * 100.
     */
    public final void searchRange(GeoPoint pos, RoutePosition closest) {
    	this.searchFrom(pos, 50 * 10 * 100, closest);
    }

    private void searchFrom(GeoPoint pos, int threshhold, RoutePosition closest) {
    	this.searchWindow(pos, threshhold, 0, Integer.MAX_VALUE, closest);
    }

    /**
     * Looks at items offset to offset + count - 1; closest is reset to index -1 first, so it stays
     * that way on every early return or when nothing is nearer than thresh.
     */
    public final synchronized void searchWindow(GeoPoint pos, int thresh, int offset, int count, RoutePosition closest)
    {
        closest.setPositionFromIndex(null, -1, 0);

        if (!pos.isInBounds()) return;

        int zoneWidth = pos.getZoneWidth();
        int i = 0;
        int maxDistance = thresh;
        int bestDistance = thresh;
        int item;
        int size;

        int buf = -1;
        int numChecked = count;
        
        i = offset;        

        synchronized (items) {
        	size = items.size;
        }
        
        // first pass: find the best bound over the item bounding boxes
        while ((i < size) && (numChecked > 0)) {
        	synchronized (items) {
            	item = items.get(i);
                
            }

            synchronized (this) {
                source.setBounds(item >> 1, scratchBounds);
                bestDistance = scratchBounds.distanceTo(pos, zoneWidth);

            }

            if (bestDistance < thresh) {
                // An item whose box lies within thresh may hold the nearest point, even when its
                // bound is no tighter (a long edge past a point a few metres away).
                buf = i;
                synchronized (this) {

                    // The box distance plus its diagonal bounds the farthest point of the box, so
                    // a box 100 away with a diagonal of 300 lowers thresh to 400 and later boxes
                    // 400 or more away are skipped in the second pass.
                    bestDistance = bestDistance + (scratchBounds.min.distanceToScaled(scratchBounds.max.longitude, scratchBounds.max.latitude, zoneWidth));
                }

                if (bestDistance < thresh) {
                    thresh = bestDistance;
                }
            }

            i = i + 1;
            numChecked = numChecked - 1;
        }

        if (buf == -1) {
        	return;
        }

        // second pass: exact distances for the items within that bound
        int closestDistance = maxDistance;
        // closestDistance starts at the thresh passed in, so only points nearer than that replace
        // closest.
        RoutePosition temp = new RoutePosition();

        i = offset;
        numChecked = count;

        while ((i < size) && (numChecked > 0)) {
        	synchronized (items) {
            	item = items.get(i);
                
            }

            synchronized (this) {
                source.setBounds(item >> 1, scratchBounds);
                bestDistance = scratchBounds.distanceTo(pos, zoneWidth);

            }

            // Exact distance is taken from pos to scratchPoint after computeTurn and moveAlong
            // have run for this item.
            if (bestDistance < thresh) {

                synchronized (this) {
                    temp.setPositionFromIndex(source, item, FixedMath.roundToInt(this.source.computeTurn(item, pos, this.scratchRange, this.scratchPoint, this.scratchIntPoint, this.scratchPolyline, this.scratchBounds, this.scratchBox, scratchVisitor)));
                    temp.moveAlong(scratchPoint, scratchRange);

                    bestDistance = pos.distanceTo(scratchPoint);
                }
               

                if (bestDistance < closestDistance) {
                    closestDistance = bestDistance;
                    closest.copyFrom(temp);
                }
            }

            i = i + 1;
            numChecked = numChecked - 1;
        }
    }


    public final int size() {
    	synchronized (this) {
    		return items.size;
    	}
    }
    
    public final int getMaxSize() {
        synchronized (this) {
            return maxSize;
        }
    }
    
    /**
     * Negative values become 0, and the pages list is replaced by an empty one.
     */
    public final void setMaxSize(int value) {
        synchronized (this) {
            if (value < 0) value = 0;

            maxSize = value;
            
            pages = new PVector((maxSize + PAGE_SIZE - 1) / PAGE_SIZE);
        }
    }

    /**
     * True only when non-empty and exactly at maxSize, so maxSize 0 never counts as full.
     */
    public final synchronized boolean isFull() {
        return (items.size != 0) && (items.size == maxSize);
    }
    
    
    private void updateObservers() {
        int m0;

        synchronized (items) {
        	m0 = items.size;
        	
        }

        // lastSize only advances after a full pass, so when there are no observers the next call
        // still compares against the older size.
        if (m0 == lastSize) return;

        IntKey watch = new IntKey();
        int length = observers.countObservers(watch);

        if (length == 0) return;

        int i = 0;

        listeners.clear();
        listeners.reset(length);

        // iterate over all the observers, checking against the list of listeners each time;
        // the pass starts over when the observer list changes meanwhile

        do {
            // restore carries the counter as read by observerAt; once it no longer equals watch
            // the list has changed.
            IntKey restore = new IntKey(watch.value);

            for (i = 0; i < length; i++) {
                LevelContext observer = observers.observerAt(i, restore);

                if ((observer != null) && (listeners.indexOf(observer) == -1)) {
                	listeners.add(observer);

                    // a weight of zero is treated as one to avoid dividing by zero

                    int weight = 1;

                    try {
                    	weight = observer.getWeight();
                    	
                    	
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }

                    if (weight == 0) {
                    	weight = 1;
                    	
                    }
                        

                    // reset observers when the size crosses a multiple of their weight,
                    // or when the sequence is full

                    if (((m0/weight) != (lastSize/weight)) || this.isFull()) {

                        // With weight 10, a size change from 18 to 23 gives 1 versus 2 and resets;
                        // 21 to 23 gives 2 and 2 and resets only when full.
                        try {
                            observer.reset();
                            
                        } catch (Exception e) {
                        	e.printStackTrace();
                        }
                    }
                }

                // Leaves the pass at once when the observer list changed during it.
                if (!restore.equals(watch)) break;
            }

            // A pass counts as done only when every observer was visited with the counter
            // unchanged; otherwise the count is read again and the pass restarts, and listeners
            // keeps those already handled so none is reset twice.
            if ((i == length) && watch.equals(restore)) {
                break;
            } else {
            	length = observers.countObservers(watch);
            }
        } while (true);

        lastSize = m0;
    }
    
    
    
    /**
     * Locks source, not this; pages, lastSize and observers are left unchanged and no observer is
     * notified.
     */
    public final void copyFrom(PagedSequence source) {
    	synchronized (source) {
        	items.copyFrom(source.items);
        	startPos.setFrom(source.startPos);
    	    endPos.setFrom(source.endPos);
    	    firstOffset = source.firstOffset;
    	    lastOffset = source.lastOffset;
    	    maxSize = source.maxSize;
        }
	}

    /**
     * Scans forward to the end or backward to index 0 from startAt and returns the first matching
     * index, or -1.
     */
    public final synchronized int indexOfMatch(ItemMatcher test, int startAt, boolean forward)
    {
    	int i = -1;

        int size;

        if (forward) {
        	for (size = items.size; startAt < size; startAt++) {
        		if (test.matches(source, items.get(startAt))) return startAt;

        	}
        } else {
        	for (; startAt >= 0; startAt--) {
        		if (test.matches(source, items.get(startAt))) {
        			return startAt;        			
        		}
        	}
        }

        return i;
    }

    public final int indexOfMatchForward(ItemMatcher test, int startAt) 
    {
    	return indexOfMatch(test, startAt, true);
    }

    public final void addObserver(LevelContext observer) {
        observers.addObserver(observer);
    }

    public final void removeObserver(LevelContext observer) {
        observers.removeObserver(observer);
    }
    
    /**
     * One line per item with its edge id, a direction from the low bit, and the edge's priority
     * and distance.
     */
    public final synchronized String toString() {
        String s = "";
        int buf;

        for (int i = 0; i < items.size; i++) {
        	buf = items.get(i);
        	
        	s = s + "(" + source.getEdgeId(buf >> 1)
        			+ " " + (buf % 2 == 0 ? EndpointMode.START_END : EndpointMode.END_START)
        			+ "[" + source.getPriority(buf >> 1) + "," + source.getDistance(buf >> 1) + "]" + ")\n";        			
        }

        return s;
    }
}
