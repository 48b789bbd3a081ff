package unnamed;

public final class Distance {
	// The zero constructor merely sets the distance to 0.
	public Distance() {
		value = 0;
	}

	// This constructor sets the distance to the number of meters passed in.
	public Distance(int meters) {
		value = (meters < 0) ? 0 : meters;
	}

	public static int toMiles(int value) {
		if (value < 0) {
			return 0;
		} else {
			return (int) (1000L * value / 1609344L); // 1609.344 meters per mile
		}
	}

	public static int toYards(int value) {
		if (value < 0) {
			return 0;
		} else {
			return (int) (1000000L * value / 914401L); // about 0.9144 meters per
														// yard
		}
	}

	// predicate functions

	// Query whether the Distance is at least as large as another Distance.
	public final boolean isAtLeast(Distance o) {
		return (this.value >= o.value);
	}

	// Query whether the Distance is smaller than another Distance.
	public final boolean isLessThan(Distance o) {
		return (this.value < o.value);
	}

	// converters

	/**
	 * @return the distance as a plain number
	 */
	public final String toString() {
		return value + "";
	}

	// The number of meters.
	public int value;
}
