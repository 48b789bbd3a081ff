/*
 * Keeps a width-by-height grid of flags in one row-major array; mark sets a cell and isMarked
 * reads one with its coordinates wrapped around the grid's edges.
 */
package unnamed;

public final class BitGrid
{
	private int width;
	private int height;
	private boolean[] cells;

	public BitGrid(int width, int height)
	{
		this.width = width;
		this.height = height;
		cells = new boolean[width * height];
	}

	public final void mark(int x, int y)
	{
		if (x >= width || y >= height)
			return;
		cells[y * width + x] = true;
	}

	public final boolean isMarked(int x, int y)
	{
		int nx, ny;
		if (x >= 0)
			nx = x % width;
		else
		{
			// With width 5, x = -2 wraps to 5 - 2 = 3, while x = -5 stays 0.
			nx = (-x) % width;
			if (nx != 0)
				nx = width - nx;
		}
		if (y >= 0)
			ny = y % height;
		else
		{
			ny = (-y) % height;
			if (ny != 0)
				ny = height - ny;
		}

		return cells[ny * width + nx];
	}

}
