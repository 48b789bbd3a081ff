/*
 * Holds the totals, partial figures, mode and toll for one route option. sortAndDedupe merges the
 * summaries of each equivalence class: getCode turns each member into a bit, addCombinations turns
 * the bit set into new summaries, and the result is sorted by mode rank and toll, with equal
 * neighbours removed. getTrafficLevel grades the delay on the partial stretch from 0 to 3.
 */
package unnamed;

public final class RouteSummary {

	public Duration totalTimeTraffic;
	public Duration totalTimeNoTraffic;
	public int totalDistance;
	public boolean toll;
	public int transportMode;
	public int description;
	public boolean descriptionSet;
	public Duration partialTimeNoTraffic;
	public int equivalenceClass;
	public Duration partialTimeTraffic;
	public int partialDistance;
	// Bit masks over getCode() values; each full match becomes one combined summary
	public static final long[] codeMasks = new long[] {
		0x000000000000003fL,
		0x000000000000000fL,
		0x0000000000000003L,
		0x000000000000000cL,
		0x0000000000000030L,
		0x0000000000000015L,
		0x000000000000002aL,
		0x0000000000000005L,
		0x000000000000000aL,
		0x00000000000003c0L,
		0x00000000000000c0L,
		0x0000000000000300L,
		0x0000000000000140L,
		0x0000000000000280L
	};
	/**
	 * Mode and toll for each entry of codeMasks, by the same index.
	 */
	public static final long[] codeModes = new long[] {
		1,
		1,
		1,
		2,
		5,
		1,
		1,
		1,
		1,
		4,
		3,
		4,
		4,
		4
	};
	public static final boolean[] codeTolls = new boolean[] {
		true,
		true,
		true,
		true,
		true,
		true,
		false,
		true,
		false,
		true,
		true,
		true,
		true,
		false
	};
	/**
	 * Mode and toll for each getCode value 0 to 9: even codes are toll and odd codes are not; 0/1
	 * are mode 1, 2/3 mode 2, 4/5 mode 5, 6/7 mode 3 and 8/9 mode 4.
	 */
	public static final long[] modeCodes = new long[] {
		1,
		1,
		2,
		2,
		5,
		5,
		3,
		3,
		4,
		4
	};
	public static final boolean[] modeTolls = new boolean[] {
		true,
		false,
		true,
		false,
		true,
		false,
		true,
		false,
		true,
		false
	};

	public static int getTransportModeIndex(RouteSummary summary) {
		// Sort rank by mode: 1 gives 0, 2 gives 1, 5 gives 2, 3 gives 3, and any other mode gives
		// 4.
		switch (summary.transportMode) {
		case 0x01:
			return 0;
		case 0x03:
			return 3;
		case 0x02:
			return 1;
		case 0x05:
			return 2;
		default:
			return 4;
		}
	}

	public static PVector sortAndDedupe(PVector result, PVector rs2) {
		ObjectComparator comp = new ObjectComparator() {
			public final int compare(Object obj1, Object obj2) {
				RouteSummary lhs = (RouteSummary)obj1;
				RouteSummary rhs = (RouteSummary)obj2;
				
				int comp;
				
				if ((comp = getTransportModeIndex(lhs) - getTransportModeIndex(rhs)) == 0) {
					int t1 = lhs.toll ? 1 : 0;
					int t2 = rhs.toll ? 1 : 0;
					
					// Within the same rank, toll summaries sort before non-toll ones.
					return t2 - t1;
				} else {
					return comp;
				}				
			}
		};
		// The incoming result argument is replaced and never read.
		result = new PVector();
		if (rs2.size == 0) {
			return result;
		}
		boolean[] visited = new boolean[rs2.size];
		// summaries without an equivalence class or with a set description are only sorted
		for (int i2 = 0; i2 < rs2.size; i2++) {
			if (((RouteSummary)rs2.get(i2)).equivalenceClass == -1 || ((RouteSummary)rs2.get(i2)).descriptionSet) {
				// Returns rs2 itself, sorted in place, rather than a new vector.
				result = rs2;
				rs2.sort(comp);
				return result;
			}
			visited[i2] = false;
		}
		for (int j = 0; j < rs2.size; j++) {
			if (!visited[j]) {
				visited[j] = true;
				// Example: a class holding a toll mode-1 summary (code 0) and a non-toll one (code
				// 1) gives 0x3. This matches mask index 2, so one summary is made with description
				// 12, mode 1 and toll true.
				int code = 1 << ((RouteSummary)rs2.get(j)).getCode();
				for (int k = j + 1; k < rs2.size; k++) {
					if (((RouteSummary)rs2.get(k)).equivalenceClass == ((RouteSummary)rs2.get(j)).equivalenceClass) {
						code |= 1 << ((RouteSummary)rs2.get(k)).getCode();
						visited[k] = true;
					}
				}
				result = addCombinations(result, (RouteSummary)rs2.get(j), code);
			}
		}
		result.sort(comp);
		int i = 0;
		// Removes an entry equal to the one before it, and steps i back so the next pass compares
		// against the new neighbour.
		do {
			if (i < result.size) {
				if (i > 0 && result.get(i).equals(result.get(i - 1))) {
					result.removeAt(i);
					i--;
				}
			} else {
				return result;
			}
			i++;
		} while (true);
	}
	
	private RouteSummary copy() {
		RouteSummary result = new RouteSummary();
		result.description = description;
		result.descriptionSet = descriptionSet;
		result.equivalenceClass = equivalenceClass;
		result.partialDistance = partialDistance;
		result.partialTimeTraffic = partialTimeTraffic;
		result.partialTimeNoTraffic = partialTimeNoTraffic;
		result.toll = toll;
		result.totalDistance = totalDistance;
		result.totalTimeNoTraffic = totalTimeNoTraffic;
		result.totalTimeTraffic = totalTimeTraffic;
		result.transportMode = result.transportMode;
		return result;
	}
	
	private static PVector addCombinations(PVector result, RouteSummary template, int code) {
		if (code == 0) {
			return result;
		}
		
		int index;
		
		// Masks are tried in table order and their bits are cleared when matched, so a wider
		// combination uses its bits before a narrower one can. Example: 0x3f matches index 0
		// alone, giving description 10.
		for (index = 0; index < 14; index++) {
			if ((code & codeMasks[index]) == codeMasks[index]) {
				RouteSummary rs = template.copy();
				rs.descriptionSet = true;
				rs.description = 10 + index;
				rs.transportMode = (int)codeModes[index];
				rs.toll = codeTolls[index];
				result.add(rs);
				code = (int)(code & ~codeMasks[index]);
			}
		}
		
		index = 1;
		
		// Any bits 0 to 9 still set each become a single summary whose description is the bit
		// number; a code of 24 from getCode reaches no mask and no bit here.
		for (int j = 0; j < 10; j++) {
			if ((code & index) == index) {
				RouteSummary rs = template.copy();
				rs.descriptionSet = true;
				rs.description = j;
				rs.transportMode = (int)modeCodes[j];
				rs.toll = modeTolls[j];
				result.add(rs);
			}
			index <<= 1;
		}
		
		return result;
	}
	
	/**
	 * Maps mode and toll to a code from 0 to 9 that matches modeCodes and modeTolls. A summary
	 * that already has a description returns that description, and an unknown mode returns 24.
	 */
	private int getCode() {
		if (descriptionSet) {
			return description;
		}
		if (toll) {
			switch (transportMode) {
				case 0x04: return 8;
				case 0x03: return 6;
				case 0x01: return 0;
				case 0x02: return 2;
				case 0x05: return 4;
			}
		} else {
			switch (transportMode) {
				case 0x04: return 9;
				case 0x03: return 7;
				case 0x01: return 1;
				case 0x02: return 3;
				case 0x05: return 5;
			}
		}
		return 24;
	}
	
	public final int getTrafficLevel() {
		RouteSummary routeSummary = this;
		
		// Graded only when the partial distance is over 100 and, by integer division, over 5% of
		// the total: 110 of 2000 gives 5 and fails, while 120 gives 6 and passes. Example: 160 s
		// with traffic against 100 s without gives 160%, which is level 2; up to 105% is level 0,
		// below 150% level 1, and from 200% level 3.
		if (routeSummary.partialDistance > 100 && routeSummary.partialDistance * 100 / routeSummary.totalDistance > 5) {
			int percent = (int)(routeSummary.partialTimeTraffic.getTotalSeconds() * 100L / routeSummary.partialTimeNoTraffic.getTotalSeconds());

			return percent > 105 ? percent < 150 ? 1 : percent < 200 ? 2 : 3 : 0;
		} else {
			return 0;
		}
	}

	public final boolean equals(Object o) {
		// A null argument is not equal; any other argument is cast to RouteSummary, and all eleven
		// fields must match.
		if (o == null) {
			return false;
		}
		RouteSummary other = (RouteSummary)o;
		if (other.description == description && other.descriptionSet == descriptionSet && other.equivalenceClass == equivalenceClass && other.partialDistance == partialDistance && other.partialTimeTraffic == partialTimeTraffic && other.partialTimeNoTraffic == partialTimeNoTraffic && other.toll == toll && other.totalDistance == totalDistance && other.totalTimeNoTraffic == totalTimeNoTraffic && other.totalTimeTraffic == totalTimeTraffic && other.transportMode == transportMode) {
			return true;
		} else {
			return false;
		}
	}

	public final String toString() {
		return new StringBuffer()
			.append("IbDNRouteSummary ")
			.append("m_description=").append(description)
			.append("m_descriptionSet=").append(descriptionSet)
			.append("m_equivalenceClass=").append(equivalenceClass)
			.append("m_partialDistance=").append(partialDistance)
			.append("m_partialTimeNoTraffic=").append(partialTimeNoTraffic)
			.append("m_toll=").append(toll)
			.append("m_totalDistance=").append(totalDistance)
			.append("m_totalTimeNoTraffic=").append(totalTimeNoTraffic)
			.append("m_totalTimeTraffic=").append(totalTimeTraffic)
			.append("m_transportMode=").append(transportMode)
			.toString();
	}
}
