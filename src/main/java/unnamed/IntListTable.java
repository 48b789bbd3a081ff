package unnamed;

public final class IntListTable {
	
	/**
	 * Inner class that represents a bucket used in the bucket-based hash table
	 * implementation.
	 */
	static class IntBucket {

		/**
		 * Each bucket holds up to 16 values; a full bucket is chained behind a new one, so a slot
		 * holds a stack of values.
		 */
		public int[] data = new int[16];
		public int size;
		public IntBucket holder;
	}

	/**
	 * Top-level slot where the reference to the lowest level residing object is
	 * hold.
	 */
	private PVector table;

	/**
	 * The number of buckets in the table.
	 */
	private static final int NUM_BUCKETS = 16384;

	/**
	 * nextSlot is the slot allocate scans from; lastSlot is the slot it last took from and also
	 * ends a full scan.
	 */
	private int nextSlot;
	private int lastSlot;

	public IntListTable() {
		super();
		table = new PVector(NUM_BUCKETS);
		table.size = NUM_BUCKETS;
	}

	public final void clear() {
		for(int i = 0; i < NUM_BUCKETS; i++) {
			table.set(i, null);
		}
		lastSlot = 0;
		nextSlot = 0;
	}

	private boolean isEmpty(int bn) {
		return table.get(bn) == null;
	}

	public final void put(int bn, int i) {
		if (table.get(bn) == null) {
			table.set(bn, new IntBucket());			
			((IntBucket) table.get(bn)).size = 0;
			((IntBucket) table.get(bn)).holder = null;
		} else if (((IntBucket) table.get(bn)).size == 16) {
			// full bucket: chain a new one in front of it
			IntBucket tmpB = new IntBucket();
			tmpB.size = 0;
			tmpB.holder = (IntBucket) table.get(bn);
			table.set(bn, tmpB);
		}
		((IntBucket) table.get(bn)).data[((IntBucket) table.get(bn)).size ++] = i;
	}

	private int take(int bn) {
		final IntBucket bucket = ((IntBucket) table.get(bn));
		// An empty slot returns Integer.MAX_VALUE as "no value".
		if(bucket == null) return Integer.MAX_VALUE;
		// Values come out last in, first out. An emptied bucket is replaced by the bucket chained
		// behind it.
		final int elt = bucket.data[-- bucket.size];
		if(bucket.size == 0) {
			table.set(bn, bucket.holder);	
		}
		return elt;
	}

	/**
	 * Takes a value from the current slot, or scans forward with wrap-around; it returns
	 * Integer.MAX_VALUE if it comes back to lastSlot without finding a value.
	 */
	public final int allocate() {
		if(isEmpty(nextSlot))
		{
			do
			{

				nextSlot = (nextSlot + 1) % NUM_BUCKETS;
			}
			while(isEmpty(nextSlot) && nextSlot != lastSlot);
			if(nextSlot == lastSlot) return Integer.MAX_VALUE;
		}
		lastSlot = nextSlot;
		return take(nextSlot);
	}
}
