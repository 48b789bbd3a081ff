/*
 * Computes the floor of the square root of a non-negative long: a table entry is scaled to the
 * argument's size, refined by zero to two Newton steps and a final decrement, and the largest
 * inputs use a bit-by-bit method instead.
 */
package unnamed;

/*
 * Integer square root using a lookup table and Newton refinement.
 * Rounds down when the argument is not a perfect square.
 */
public final class IntSqrt {

	// floor(16 * sqrt(i)) for i in 0..255
	private static final char table[] = {
		0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61,
		64, 65, 67, 69, 71, 73, 75, 76, 78, 80, 81, 83, 84, 86, 87, 89,
		90, 91, 93, 94, 96, 97, 98, 99, 101, 102, 103, 104, 106, 107, 108, 109,
		110, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126,
		128, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142,
		143, 144, 144, 145, 146, 147, 148, 149, 150, 150, 151, 152, 153, 154, 155, 155,
		156, 157, 158, 159, 160, 160, 161, 162, 163, 163, 164, 165, 166, 167, 167, 168,
		169, 170, 170, 171, 172, 173, 173, 174, 175, 176, 176, 177, 178, 178, 179, 180,
		181, 181, 182, 183, 183, 184, 185, 185, 186, 187, 187, 188, 189, 189, 190, 191,
		192, 192, 193, 193, 194, 195, 195, 196, 197, 197, 198, 199, 199, 200, 201, 201,
		202, 203, 203, 204, 204, 205, 206, 206, 207, 208, 208, 209, 209, 210, 211, 211,
		212, 212, 213, 214, 214, 215, 215, 216, 217, 217, 218, 218, 219, 219, 220, 221,
		221, 222, 222, 223, 224, 224, 225, 225, 226, 226, 227, 227, 228, 229, 229, 230,
		230, 231, 231, 232, 232, 233, 234, 234, 235, 235, 236, 236, 237, 237, 238, 238,
		239, 240, 240, 241, 241, 242, 242, 243, 243, 244, 244, 245, 245, 246, 246, 247,
		247, 248, 248, 249, 249, 250, 250, 251, 251, 252, 252, 253, 253, 254, 254, 255
	};

	// bit-by-bit square root for large arguments
	private static int isqrtSlow(long x) {
		long a, b;
		// b is the current result bit and n its index, so trial equals (2a+b)*b, which is (a+b)
		// squared minus a squared; subtracting it keeps x equal to the argument minus a squared.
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

		// Each branch picks a shift that keeps the table index within 0..255; for example x =
		// 0x50000 lies between 0x40000 and 0x100000, so it reads table[x >> 12] and shifts the
		// entry left by 2.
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
			// Below 0x10000 the estimate skips Newton refinement, so the final check is its only
			// correction.
			r = (c >> shift) + 1;
			already_small = true;
		}

		// Newton refinement steps
		if (!already_small && !singleStep) {
			// Arguments from 0x1000000 up get two Newton steps, those from 0x10000 up get one.
			r = (r + 1 + x / r) / 2;
		}

		if (!already_small) {
			r = (r + 1 + x / r) / 2;
		}
        
        // Only one decrement is made, so the estimate must be at most one above the floor here.
        if (r*r>x) r=r-1;
		return (int) r;
	}
}
