package unnamed;

/**
 * Up to four margin values.
 */
public final class Margins extends MapQueryParams {
	public int[] values;
	public boolean hasFourth;
	public int mode;
	
	public Margins() {
		this.mode = 0;
		this.hasFourth = false;
		this.values = new int[4];
	}
	
	/**
	 * Set the fourth value.
	 * @param value the value.
	 */
	public final void setFourth(int value) {
		values[3] = value;
	}

	/**
	 * Set the first value.
	 * @param value the value.
	 */
	public final void setFirst(int value) {
		values[0] = value;
	}
	
	/**
	 * Format: the first value, then the second and third only in mode 1, then the fourth only when
	 * hasFourth is set, followed by the parent's text.
	 */
	public final String toString() {
		String base = super.toString();
		String s = values[0] + "";
		if (mode == 1) {
			s += "|" + values[1] + "|" + values[2];
		}
		if (hasFourth) {
			s += "|" + values[3];
		}
		return s + base;
	}

	/**
	 * Set the enabled flag.
	 * @param value the flag.
	 */
	public final void setEnabled(boolean value) {
		// Stored in the inherited showSurfaces flag; Margins keeps no enabled state of its own.
		super.showSurfaces = value;
	}
}
