/*
 * Holds a set of distinct long keys in insertion order, indexed by a chained hash table. keys
 * stores each key at a stable index; nextLinks holds, at the same index, the next index in that
 * key's bucket chain or -1; buckets holds each chain's first index or -1. add appends a key and
 * may trigger rehash, which grows buckets by grain and relinks every stored key. indexOf and
 * findEntry return a key's index, and keyAt turns an index back into its key.
 */
package unnamed;

public final class LongHashSet
{ // class LongHashSet

	private IntVector nextLinks;
	private LongVector keys;

	private int[] buckets;

	private int grain;

	/**
	 * When an insert meets a chain with at least this many entries, the table is rehashed.
	 */
	private int maxSeqLength;

	public LongHashSet(int grain, int maxLengthForSequentialSearch) throws IllegalArgumentException
	{
		if (grain < 1)
			throw new IllegalArgumentException("Invalid grain value : " + grain + ". Grain must be >= 1");
		if (maxLengthForSequentialSearch < 1)
			throw new IllegalArgumentException("Invalid maxLengthForSequentialSearch value : " + maxLengthForSequentialSearch + ". MaxLengthForSequentialSearch must be >= 1");
		this.grain = grain;
		keys = new LongVector(grain);
		nextLinks = new IntVector(grain);
		this.maxSeqLength = maxLengthForSequentialSearch;
		buckets = new int[grain];
		resetBuckets();
	}

	public final int indexOf(final long arg_key)
	{
		// A negative key's remainder is shifted into the bucket index range.
		final int bits = (int) (((arg_key % buckets.length) + buckets.length) % buckets.length);
		int e = buckets[bits];
		while (e != -1)
		{
			if (keys.get(e) == arg_key)
				return e;
			e = nextLinks.get(e);
		}

		return -1;
	}

	public final long keyAt(int index) throws IndexOutOfBoundsException
	{
		return keys.get(index);
	}

	public final boolean add(long arg_key)
	{
		int key_index;

		// Uses the same bucket formula as indexOf: with 5 buckets, key -7 gives -7 % 5 = -2, then
		// (-2 + 5) % 5 = 3.
		int hash = (int) (((arg_key % buckets.length) + buckets.length) % buckets.length);
		key_index = buckets[hash];
		if (key_index == -1) // first entry in bucket
		{
			// The new key's index is the current key count, read before keys.add grows it.
			buckets[hash] = keys.size;
			nextLinks.add(-1);
			keys.add(arg_key);
		}
		else
		{
			int lastLink = buckets[hash];
			long key = keys.get(lastLink);
			if (key == arg_key)
			{
				return false;
			}
			else
			{
				int i = nextLinks.get(lastLink);
				int nodeCount = 1;
				while (i != -1)
				{
					lastLink = i;
					key = keys.get(lastLink);
					if (key == arg_key)
						return false;
					i = nextLinks.get(i);
					nodeCount++;
				}
				nextLinks.set(lastLink, keys.size);
				nextLinks.add(-1);
				keys.add(arg_key);
				// nodeCount counts the entries already in the chain, so with maxSeqLength 2,
				// adding a third key to one bucket triggers rehash.
				if (nodeCount >= maxSeqLength)
					rehash();
			}
		}
		return true;
	}

	public final int findEntry(long arg_key)
	{
		int key_index;
		int hash = (int) (((arg_key % buckets.length) + buckets.length) % buckets.length);
		key_index = buckets[hash];
		if (key_index == -1) // first entry in bucket
		{
			return -1;
		}
		else
		{
			int lastLink = buckets[hash];
			long key = keys.get(lastLink);
			if (key == arg_key)
			{
				return lastLink;
			}
			else
			{
				IntVector linkedIndices = nextLinks;
				int i = lastLink;
				while ((i = linkedIndices.get(i)) != -1)
				{
					lastLink = i;
					key = keys.get(lastLink);
					if (key == arg_key)
						return lastLink;
				}
			}
		}
		return -1;
	}

	public final void clear()
	{
		nextLinks.clear();
		keys.clear();
		resetBuckets();
	}

	public final String toString()
	{
		String s = "AssociationTable :\n";
		for (int i = 0; i < buckets.length; i++)
		{
			s = s + buckets[i] + " ";
		}
		s = s + "\nNexts :\n";
		for (int i = 0; i < keys.size; i++)
		{
			s = s + nextLinks.get(i) + "/" + keys.get(i) + " ";
		}
		return s;
	}

	private void resetBuckets()
	{
		for (int i = 0; i < buckets.length; i++)
			buckets[i] = -1;
	}

	private void rehash()
	{
		buckets = new int[buckets.length + grain];
		resetBuckets();
		int count = keys.size;
		int idx;
		for (int i = 0; i < count; i++)
		{
			// Each key is appended at the tail of its new chain, so chains keep index order; the
			// key's own stale link is then cleared.
			idx = (int) (((keys.get(i) % buckets.length) + buckets.length) % buckets.length);
			if (buckets[idx] == -1)
				buckets[idx] = i;
			else
			{
				int lastLink = buckets[idx];
				IntVector linkedIndices = nextLinks;
				int j = lastLink;
				while (j != -1)
				{
					lastLink = j;
					j = linkedIndices.get(j);
				}
				nextLinks.set(lastLink, i);
			}
			nextLinks.set(i, -1);
		}
	}
} // end-of-class LongHashSet
