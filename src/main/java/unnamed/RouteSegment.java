/*
 * A labelled site carrying lists of edges and flag bytes. It can be compared with another by
 * position and contents, and its edges can be located in a PagedSequence to measure the span they
 * cover.
 */
package unnamed;

public final class RouteSegment extends LabelledSite
{

	public PVector flags;
	public PVector edges;

	public RouteSegment()
	{
		flags = new PVector();
		edges = new PVector();

	}

	public final String getTitle()
	{
		return "";
	}

	public final String getSubtitle()
	{
		return "1";
	}

	/**
	 * True only when the base site is near b and both edge lists and both flag lists match element
	 * by element, in order.
	 */
	public final boolean sameAs(RouteSegment b)
	{
		if (!super.isNear(b))
			return false;

		int esize = edges.size;
		if (esize != b.edges.size)
			return false;

		int fsize = flags.size;
		if (fsize != b.flags.size)
			return false;

		for (int i = 0; i < esize; i++)
		{
			if (!((Segment)edges.get(i)).equals((Segment)b.edges.get(i)))
				return false;
		}

		for (int i = 0; i < fsize; i++)
		{
			if (!((Byte)flags.get(i)).equals((Byte)b.flags.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Uses the lowest and highest found edge positions: with edges found at 4 and 9 it returns
	 * lengthBetween(4, 10), and it returns 0 if no edge is found.
	 */
	public final int spanFor(PagedSequence list)
	{
		int min = minIndex(list);
		if (min == -1) return 0;
		int max = maxIndex(list);
		if (max == -1) return 0;

		return list.lengthBetween(min, max + 1);
	}

	public final int minIndex(PagedSequence list)
	{
		int min = -1;
		int esize = edges.size;
		for (int i = 0; i < esize; i++)
		{
			int idx = list.findIndex(((EdgeHandle) edges.get(i)).edgeIndex, false);
			// The min == -1 test lets the first found index replace the start value, while edges
			// that are not found are ignored.
			if (min == -1 || (idx != -1 && idx < min))
			{
				min = idx;
			}
		}
		return min;
	}

	public final int maxIndex(PagedSequence list)
	{
		int max = -1;
		int esize = edges.size;
		for (int i = 0; i < esize; i++)
		{
			int idx = list.findIndex(((EdgeHandle) edges.get(i)).edgeIndex, false);
			if (idx != -1 && idx > max)
			{
				max = idx;
			}
		}
		return max;
	}

	public final String toString()
	{
		String segstr = "";

		int size = this.edges.size;
		for (int i = 0; i < size; i++)
		{
			int idx = ((EdgeHandle) edges.get(i)).edgeIndex;
			segstr = segstr + idx + " ";
		}
		return segstr;
	}

}
