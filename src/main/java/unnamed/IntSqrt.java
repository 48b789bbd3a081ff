package unnamed;

/*
 * Integer square root using a lookup table and Newton refinement.
 * Rounds down when the argument is not a perfect square.
 */
public final class IntSqrt {

	private static final char table[] = {};

	// bit-by-bit square root for large arguments
	private static int isqrtSlow(long x) {
		long a, b;
		b = 0x08000000;
		a = 0;
		int n = 27;

		do {
			long trial = ((a << 1) + b) << n;
			n--;

			if (x >= trial) {
				a += b;
				x -= trial;
			}
		} while ((b >>= 1) != 0);

		return (int) a;
	}

	
	public static int isqrt(long x) {
		long r;
		boolean singleStep = false;
		boolean already_small = false;

		if (x >= 0x10000) {
			if (x >= 0x1000000) {
				if (x >= 0x10000000) {
					if (x >= 0x40000000) {
						if (x >= 0xfffe0001L) {
							return (isqrtSlow(x));
						}
						r = table[(int) (x >> 24)] << 8;
					} else {
						r = table[(int) (x >> 22)] << 7;
					}
				} else if (x >= 0x4000000) {
					r = table[(int) (x >> 20)] << 6;
				} else {
					r = table[(int) (x >> 18)] << 5;
				}
			} else {
				char c;
				int shift;
				if (x >= 0x100000) {
					if (x >= 0x400000) {
						c = table[(int) (x >> 16)];
						shift = 4;
					} else {
						c = table[(int) (x >> 14)];
						shift = 3;
					}
				} else if (x >= 0x40000) {
					c = table[(int) (x >> 12)];
					shift = 2;
				} else {
					c = table[(int) (x >> 10)];
					shift = 1;
				}
				r = c << shift;
				singleStep = true;
			}
		} else {
			if (x < 0x100) {
				return (table[((int) x)] >> 4);
			}
			char c;
			int shift;
			if (x >= 0x1000) {
				if (x >= 0x4000) {
					c = table[(int) (x >> 8)];
					shift = 0;
				} else {
					c = table[(int) (x >> 6)];
					shift = 1;
				}
			} else if (x >= 0x400) {
				c = table[(int) (x >> 4)];
				shift = 2;
			} else {
				c = table[(int) (x >> 2)];
				shift = 3;
			}
			r = (c >> shift) + 1;
			already_small = true;
		}

		// Newton refinement steps
		if (!already_small && !singleStep) {
			r = (r + 1 + x / r) / 2;
		}

		if (!already_small) {
			r = (r + 1 + x / r) / 2;
		}
        
        if (r*r>x) r=r-1;
		return (int) r;
	}
}
