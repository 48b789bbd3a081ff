package unnamed;

public final class PathFinder {
	private LayerRegistry level;
	/** Optional heuristic used to bias expansion. */
	public PagedSequence heuristic;
	/** Current position on the road graph. */
	private TrackRange current = new TrackRange();
	private TrackRange best = new TrackRange();
	private ObjectPool candidates = new ObjectPool();
	private ObjectPool candidateCopy = new ObjectPool();
	/** Last returned result. */
	private RoutePosition lastSet = new RoutePosition();
	private int searchLimit;
	/** Target location for the current query. */
	private TrackPoint request = new TrackPoint();
	private boolean halfScale;
	private boolean openOnly;
	private boolean stalled;
	/** Angle preceding the target. */
	private Angle prevAngle = new Angle();
	/** Angle derived from request heading. */
	private Angle targetAngle = new Angle();
	private int requestSpeed;
	private int turnLimit;
	private boolean turning;
	private IntVector indexBuf = new IntVector(5);
	private ObjectPool staging = new ObjectPool();
	private LongHashSet visited = new LongHashSet(200, 500);
	/** Invocation counter. */
	public int tick;
	private ObjectPool filtered = new ObjectPool();
	private GeoPoint costBuf = new GeoPoint();
	private RoutePath scratch = new RoutePath();
	private IntPoint sweeper = new IntPoint();
	/** Reusable geometry buffer used for temporary calculations. */
	private Polyline cacheA = new Polyline();
	/** Reusable geometry buffer used for temporary calculations. */
	private GeodesicBoundingBox queueA = new GeodesicBoundingBox();
	private CartesianBoundingBox counterA = new CartesianBoundingBox();
	private PointVisitor optionsA = new PointVisitor();
	private TrackRange pathA = new TrackRange();
	private TrackRange pathB = new TrackRange();
	private boolean[] dupMarks = new boolean[100];
	private RoutePositionPool stackBuf = new RoutePositionPool();
	private Angle angleTmp = new Angle();
	private IntVector intBuf = new IntVector(50);
	private RoutePath scratchB = new RoutePath();
	private ObjectPool layers = new ObjectPool();
	private PVector history = new PVector();
	private Angle headingA = new Angle();
	private Angle headingB = new Angle();
	private Angle headingDelta = new Angle();

	/** Constructs the path finder bound to the supplied level. */
	public PathFinder(LayerRegistry level, PagedSequence heuristic, boolean halfScale, boolean openOnly) {
		this.level = level;
		this.heuristic = heuristic;
		searchLimit = 150;
		this.halfScale = halfScale;
		this.openOnly = openOnly;
		turning = false;
		tick = 0;
		// Starts at -1 so the first call to find counts as tick 0.
		--tick;
	}

	/**
	 * Calculates the matched position and route from the source to the target location.
	 */
	public final void find(TrackPoint target, ToggleState toggle, RoutePosition out) {
		++tick;
		// if the last result is still valid
		if (lastSet.isValid()
				&& target.location.isInBounds()
				&& request.location.isNear(target.location)
				&& target.position == 0) {
			// restore previous output
			if (toggle != null) {
				toggle.enabled = stalled;
			}
			out.copyFrom(lastSet);
			return;
		}

		// fresh search
		stalled = false;

		// set turn related variables
		setRequest(target);

		out.reset();

		// if flagged and position below the limit
		if (request.flag && (request.position < FixedMath.toFixed(120))) {
			int candidateCount;
			// if candidates exist or the request location is unusable
			if ((candidateCount = this.candidates.size) != 0 || !request.location.isInBounds()) {
				// shift candidates
				shiftCandidates();
				// expand and get best
				expandFrom(true);

				// save result as output
				out.copyFrom(best);

				// if current offset set
				if (current.isValid()) {
					// try to update output with a more appropriate range of current point
					refineCurrent();
				}

				// get last non void position
				RoutePosition source = out.isValid() ? out : current;

				// if last known position is initialized
				if (request.location.isInBounds()
						&& source.isValid()) {
					// get distance cost
					int cost = baseCost(source, request);

					// increase cost for turning left/right
					if (turning) {
						// While turning, the allowance is doubled; unless halfScale is set, it is
						// then halved.
						cost *= 2;
					}

					// if not half scale
					if (!halfScale) {
						// halve cost
						cost /= 2;
					}

					// get distance between last known location to prediction point
					source.moveAlong(costBuf, scratch);
					int dist;
					// if source doesn't cover target
					if ((dist = costBuf.fixedDistanceTo(request.location)) > FixedMath.toFixed(cost)) {
						// clear candidates
						this.candidates.clear();

						// search for new candidates, with doubled range unless turning
						if (tryExpand(!turning)) {
							// find best
							expandReverse();

							// apply current
							out.copyFrom(best);

							// remember that a turn was taken
							turning = true;
						}
					}
					// if close enough
					else if (dist <= FixedMath.toFixed(cost / 2)) {
						// not applying cost allowance
						turning = false;
					}
				}
			}
			// no candidates yet
			else {
				// search for new candidates regardless of heading
				if (collect(false, true)) {
					// find best
					expandReverse();

					// apply current
					out.copyFrom(best);
				}
			}
		}
		// if current offset set
		else if ((request.location.isInBounds()) && (current.isValid())) {
			// get next point using current drive distance
			current.moveAlong(costBuf, scratch);
			int dist;
			// if prediction coordinate too far OR position past the limit
			if ((dist = costBuf.fixedDistanceTo(request.location)) > FixedMath.toFixed(250)
					|| request.flag && request.position >= FixedMath.toFixed(120)) {
				// empty out previous points
				this.candidates.clear();

				if (lastSet.isValid()) {
					if (fillCandidates()) {
						// find best
						expandReverse();

						// apply current
						out.copyFrom(best);
					}
					else {
						// search candidates around the request
						if (expandForwardResult()) {
							// find best
							expandReverse();

							// apply current
							out.copyFrom(best);
						}
					}
				}
				else {
					// search candidates around the request
					if (expandForwardResult()) {
						// find best
						expandReverse();

						// apply current
						out.copyFrom(best);
					}
				}
			}
		}

		// calculate costs to get distance left

		int costA = countCost(current);
		int costB = costOf(current, false);

		// reset marker
		if (toggle != null) {
			toggle.enabled = false;
		}

		// if output set
		if (out.isValid()) {
			// apply discount if the path is on the heuristic
			if ((this.heuristic != null)
					&& (this.heuristic.findIndex(current.getLeftIndex(), true) != -1)
					) {
				costA /= 2;
				costB /= 2;
			}

			// if range mismatch compared to calculation
			if ((FixedMath.roundToInt(best.offset) < costB)
					|| (best.getRemainingLength() < costA)) {
				// set marker
				if (toggle != null) {
					toggle.enabled = true;
				}

				stalled = true;
			}
		}

		lastSet.copyFrom(out);
	}

	/** Stores the new request and updates heading history and turn step. */
	private void setRequest(TrackPoint target) {
		// shift request to previous
		if (request != null) {
			prevAngle.set(request.heading);
			request.copyFrom(target);
			targetAngle.set(request.heading);
			requestSpeed = request.position;
		}

		if (halfScale) {
			// With halfScale both fields refer to the same Angle object, so later writes to
			// targetAngle also change prevAngle.
			prevAngle = targetAngle;
		}

		// step length with a lower bound
		turnLimit = FixedMath.divide(requestSpeed + 4096, FixedMath.toFixed(3));
		if (turnLimit < FixedMath.toFixed(5)) {
			turnLimit = FixedMath.toFixed(5);
		}
	}

	/**
	 * Shifts each candidate by the current index, extends it by the request
	 * speed, drops the originals and removes duplicates.
	 */
	private void shiftCandidates() {
		int offset = this.current.index;
		int count = candidates.size;
		for (int i = 0; i < count; ++i) {
			TrackRange candidate = this.candidates.get(i);
			candidate.index -= offset;
			candidate.track.copyFrom(candidate);
			layers.resize(1);
			layers.get(0).copyFrom(candidate);
			// Each shifted candidate seeds layer 0 of the recursive extension, which appends the
			// reachable ranges after the originals; trimCandidates then drops the originals by
			// their count.
			extend(requestSpeed, null, -1, 1);
		}

		trimCandidates(count);
		dedupe();
	}

	/**
	 * Builds a set of candidate ranges along the last result and scores them;
	 * returns false when none were found.
	 */
	private boolean fillCandidates() {
		int maxKey = current.getDistanceFromMidpoint();
		int minKey = current.getDistanceFromMidpoint();

		int edge;
		int i;

		// empty out visited edges
		this.visited.clear();

		// empty out staging
		this.staging.clear();

		// clear buffer to add path
		indexBuf.clear();

		// fill buffer with path
		this.lastSet.draw(indexBuf);

		// add path as candidates
		for (i = 0; i < indexBuf.size; ++i) {
			// get edge id
			edge = indexBuf.get(i);

			// if edge not tried
			if (visited.add(edge / 2)) {
				// acquire element
				TrackRange candidate = this.staging.append();
				// set candidate
				candidate.setAll(level.bitmapCache, edge / 2, 0, (edge % 2 == 0 ? EndpointMode.START_END : EndpointMode.END_START), 0, null);
			}
		}

		// if nothing got added
		if (this.staging.size == 0) {
			// stop process
			return false;
		}

		// get next point using current drive distance
		current.moveAlong(costBuf, scratch);
		int costA;
		costA = costBuf.fixedDistanceTo(request.location);

		// limit test distance/complexity
		for (i = 0;
			 // break-out if candidates list too long
			 (i < this.staging.size) && (this.staging.size < 500)
					 // AND drived distance not far out the heuristic projection
					 && maxKey < FixedMath.multiply(costA, FixedMath.toFixed(2));
			 ++i) {
			TrackRange candidate = this.staging.get(i);

			indexBuf.clear();
			candidate.draw(indexBuf);

			// get ending coord
			int end = candidate.index + candidate.getDistanceFromMidpoint();

			for (int j = 0; j < indexBuf.size; ++j) {
				edge = indexBuf.get(j);

				// if open only, any direction
				if (openOnly
						// OR (direction allowed when start->end
						|| (((edge % 2) == 0)
						&& (level.bitmapCache.getBackwardTime(edge >> 1) != -1))
						// OR direction allowed when end->start
						|| (((edge % 2) == 1)
						&& (level.bitmapCache.getForwardTime(edge >> 1) != -1))
				)
					// AND edge is not tried
					if (visited.add(edge / 2)) {
						// if current score is the worst
						if (end > maxKey) {
							// store
							maxKey = end;
						}
						// if current score is the best
						if (end < minKey) {
							// store
							minKey = end;
						}

						// find appropriate index
						int pos = 0;
						// Staging is kept sorted by index ascending, so a new edge is inserted
						// before the first entry with a larger index and the scan order favours
						// nearer ends.
						while (pos < this.staging.size && end > this.staging.get(pos).index) {
							++pos;
						}

						TrackRange insertPos;
						if (pos == this.staging.size) {
							insertPos = this.staging.append();
							// set candidate
							insertPos.setAll(level.bitmapCache, edge / 2, 0, (edge % 2 == 0 ? EndpointMode.START_END : EndpointMode.END_START), end, null);
						}
						else {
							// add insertPos candidate
							insertPos = this.staging.insertAt(pos);
							// set candidate
							insertPos.setAll(level.bitmapCache, edge / 2, 0, (edge % 2 == 0 ? EndpointMode.START_END : EndpointMode.END_START), end, null);
						}
					}
			}
		}

		// initial distance range from the first candidate
		TrackRange cand = this.staging.get(0);
		cand.moveAlong(costBuf, scratch);
		int minDist = costBuf.fixedDistanceTo(request.location);
		int maxDist = costBuf.fixedDistanceTo(request.location);

		for (i = 0; i < this.staging.size; ++i) {
			// get heading weight
			int pref = Math.abs(0 - request.heading.toRadiansScaled());
			// measure distance
			(cand = this.staging.get(i)).moveAlong(costBuf, scratch);
			int dist = costBuf.fixedDistanceTo(request.location);
			if (dist > maxDist) {
				maxDist = dist;
			}
			if (dist < minDist) {
				minDist = dist;
			}
			// Each staged candidate gets a score built from the heading weight times two plus its
			// end normalised to the span between minKey and maxKey, so a lower index means a
			// better candidate for pickBest.
			cand.index = (minKey == maxKey ?
					FixedMath.multiply(pref, FixedMath.toFixed(2))
					: FixedMath.multiply(pref, FixedMath.toFixed(2)) + FixedMath.divide(cand.index - minKey, maxKey - minKey)
			);
		}

		// find additional points starting from candidate points
		if (collect(true, true)) {
			for (i = 0; i < this.candidates.size; ++i) {
				cand = this.candidates.get(i);

				// if candidate is not among the visited edges
				if (visited.findEntry(cand.edgeIndex) == -1) {
					// get score
					cand.moveAlong(costBuf, scratch);
					int dist = costBuf.fixedDistanceTo(request.location);
					// decide heuristic
					cand.index = (minDist == maxDist ?
							FixedMath.multiply(cand.index, FixedMath.toFixed(2))
									+ FixedMath.toFixed(2)
							: FixedMath.multiply(cand.index, FixedMath.toFixed(2))
							+ FixedMath.toFixed(2)
							+ FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(2), Math.abs(dist - minDist)), (maxDist - minDist))
					);

				}
				else {
					for (edge = 0; edge < this.staging.size; ++edge) {
						if (this.staging.get(edge).edgeIndex == cand.edgeIndex) {
							break;
						}
					}

					// A candidate whose edge was not staged keeps its current index and is skipped
					// here.
					if (edge == this.staging.size) {
						continue;
					}

					// get staged candidate on the same edge
					TrackRange snapped = this.staging.get(edge);
					// get projection to best
					snapped.moveAlong(costBuf, scratch);
					int dist = costBuf.fixedDistanceTo(request.location);
					cand.index = (minDist == maxDist ?
							snapped.index
							: snapped.index + FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(2), Math.abs(dist - minDist)), (maxDist - minDist))
					);
				}

			}
		}
		// in case nothing found
		else {
			// clean
			this.candidates.clear();

			// transfer candidates
			for (i = 0; i < this.staging.size; ++i) {
				(cand = this.candidates.append()).copyFrom(this.staging.get(i));
			}
		}

		return true;
	}

	private void expandReverse() {
		expandFrom(false);
	}

	/**
	 * Picks the best candidate, optionally preferring candidates on the last
	 * result's track that head in the requested direction.
	 */
	private void expandFrom(boolean directed) {
		int i;
		// clean out past copy and transfer old candidate as copy
		this.candidateCopy.clear();
		// The candidates are copied before pickBest, because adjustCosts and the direction filter
		// work on the copy and leave the original list as it was.
		for (i = 0, i = 0; i < this.candidates.size; ++i) {
			this.candidateCopy.append().copyFrom(this.candidates.get(i));
		}

		// process candidates until one is chosen as the best
		pickBest(this.candidates, this.current);

		// 1.	adjust each candidate heuristic based on the heuristic path
		// 2.	if not open only, penalise candidates without an edge id
		adjustCosts();

		// clean out directional filter array
		this.filtered.clear();

		// 1.	find candidates that has same edge as last valid response
		// 2. 	and add to the filtered array which heuristic is within an acceptable range
		if (lastSet.isValid() && request.location.isInBounds()) {
			for (i = 0, i = 0; i < candidateCopy.size; ++i) {
				TrackRange candidate = this.candidateCopy.get(i);
				// get candidates only on known best edge
				if (candidate.track.equals(lastSet)) {
					// move candidate as if going to requested target
					candidate.moveAlong(costBuf, scratch);
					// calculate distance from request
					int dist = costBuf.fixedDistanceTo(request.location);
					// calculate acceptable range difference without additional flag for turning
					int cost = baseCost(candidate, request);

					// if distance within acceptable range from candidate to request AND candidate to prediction
					if (FixedMath.multiply(dist, 10240)
							< FixedMath.toFixed(cost)) {
						TrackRange acc;
						// if directional filter can be applied
						if (directed) {
							int bestAngle = Angle.normalize180(
									candidate.tryMoveAlong(costBuf, scratch)
											- request.heading.degrees
							);

							// The angle in degrees is scaled by 71489 / 1000 to a fixed-point
							// radian-like value; the limit 6434 then marks the largest accepted
							// deviation, and the same limit is used in collect.
							int angDiff = Math.abs(
									FixedMath.divide(
											FixedMath.multiply(
													FixedMath.toFixed(bestAngle)
													, 71489),
											FixedMath.toFixed(1000))
							);

							// if angle closer to request than limit
							if (angDiff < 6434) {
								acc = filtered.append();
							} else {
								continue;
							}
						} else {
							acc = filtered.append();
						}

						// set candidate
						acc.copyFrom(candidate);
					} // candidate in range
				} // on known edge
			} // loop through candidates
		} // has last valid location

		// get direction filtered best
		pickBest(filtered, this.pathA);
		// get best
		pickBest(candidateCopy, this.pathB);

		// if filtered has no result
		if (!pathA.isValid()) {
			// use unfiltered best
			best.copyFrom(pathB);
		}
		// if only filtered has result
		else if (!pathB.isValid()) {
			// use filtered
			best.copyFrom(pathA);
		}
		// if filtered is much worse
		else if (pathA.index - FixedMath.toFixed(50) > pathB.index) {
			// use unfiltered best
			best.copyFrom(pathB);
		}
		else {
			// use filtered best
			best.copyFrom(pathA);
		}
	}

	/** Collects candidates around the request within the normal range. */
	private boolean expandForwardResult() {
		return tryExpand(false);
	}

	/**
	 * Collects candidates around the request with heading filtering, doubling
	 * the range when requested.
	 */
	private boolean tryExpand(boolean reverse) {
		return collect(reverse, false);
	}

	/**
	 * Collects nearby graph ranges around the request and appends those with an
	 * acceptable heading as candidates.
	 */
	private boolean collect(boolean reverse, boolean accepted) {
		boolean added = false;

		// allowed distance
		int costA = baseCost(current, request);
		// double the range when requested
		costA = reverse ? (costA * 2) : costA;

		// empty out past stack
		stackBuf.clear();

		// fill provided stack
		level.bitmapCache.collectRoutes(request.location, costA, request.heading, stackBuf);

		// add a reversed copy of every found range
		for (int i = 0, size = stackBuf.size; i < size; ++i) {
			RoutePosition tr = this.stackBuf.acquire();
			tr.copyFrom(this.stackBuf.get(i));
			tr.flip();
			tr.setOffset(tr.getDistanceFromMidpoint());
		}

		for (int i = 0, size = stackBuf.size; i < size; ++i) {
			RoutePosition snapped = this.stackBuf.get(i);

			if (
					(snapped.isValid())
							&& (snapped.getLayer() > 0)
			) {
				costA = snapped.tryMoveAlong(costBuf, scratch);
				// Only ranges with an edge id (or any range when openOnly is set) are taken, and
				// only for a flagged request.
				if (!(
						((openOnly)
								|| snapped.getEdgeId() != -1)
								&& request.flag
				)
				) {
					continue;
				}
				// get angle
				int angDiff = Angle.normalize180(
						(costA) - (request.heading.degrees)
				);

				angDiff = Math.abs(
						FixedMath.divide(
								FixedMath.multiply(
										FixedMath.toFixed(angDiff)
										, 71489),
								FixedMath.toFixed(1000))
				);

				// if angle acceptable OR any heading accepted
				if (accepted || angDiff < 6434) {
					added = true;
					// record next candidate
					TrackRange candidate = candidates.append();
					// set candidate
					candidate.setRange(snapped, null, angDiff);
				}
			}
		}

		return added;
	}

	/**
	 * Removes the first {@code validCount} candidates, moving the rest to the front.
	 */
	private void trimCandidates(int validCount) {
		// The survivors after the first validCount entries are copied to the front, then the same
		// number of entries are dropped from the tail.
		for (int j = (candidates.size - validCount), i = 0; i < j; ++i) {
			this.candidates.get(i).copyFrom(this.candidates.get(i + validCount));
		}

		while (validCount-- > 0) {
			this.candidates.removeLast();
		}
	}

	/**
	 * Projects the request onto the current edge and, when heading and distance
	 * agree, moves the matching candidate to that offset.
	 */
	private void refineCurrent() {
		if (this.request.location.isInBounds()) {
			// get current offset
			int offset = current.offset;
			// project request onto current
			int calculatedIndex = this.current.computeCost(request.location, scratch, costBuf, sweeper, cacheA, queueA, counterA, optionsA);
			// move to projected offset
			current.setOffset(calculatedIndex);
			// heading at the projected offset
			int direction = this.current.moveAlong(costBuf, scratch);
			// restore offset
			current.setOffset(offset);

			direction = Angle.normalize180(request.heading.degrees - direction);
			// make sure direction is acceptable and the projection is close
			if (Math.abs(direction) < 90
					&& costBuf.fixedDistanceTo(request.location) < FixedMath.toFixed(15)) {
				// find if edge exists
				boolean found = false;
				for (int i = 0, size = this.candidates.size; i < size && !found; ++i) {
					// get candidate
					TrackRange candidate = candidates.get(i);
					// if found edge
					if (current.equals(candidate)) {
						found = true;
						TrackRange turned = candidates.get(i);
						// set turned point
						turned.setAll(this.current.store, this.current.edgeIndex, 0, this.current.mode, candidate.index, candidate.track);
						// set approximate offset
						turned.setOffset(calculatedIndex);
					}
				}
			}
		}
	}

	/**
	 * Advances the range at the given layer by the distance, branching
	 * recursively at junctions, and appends reachable ranges as candidates.
	 */
	private void extend(int distance, EdgeStore store, int edge, int level) {
		TrackRange cur = layers.get(level - 1);

		int oldOffset = cur.offset;
		int oldIndex = cur.index;

		int step = turnLimit;

		int available = cur.getDistanceFromMidpoint();

		// while still distance left to iterate and current is not void
		if (distance > 0 && available > 0) {
			intBuf.clear();
			scratchB.clear();
			cur.buildPath(intBuf, scratchB);
			int baseOffset = FixedMath.roundToInt(cur.offset);

			// The range advances in steps of at most turnLimit, clipped to the length left on the
			// edge and to the distance still to go, so it never steps past either bound.
			while ((distance > 0) && (available > 0)) {
				// avoid jumping over the end point
				if (step > available) {
					step = available;
				}
				// avoid jumping over the limit
				if (step > distance) {
					step = distance;
				}

				// get angle
				computeAngle(requestSpeed - distance, angleTmp);

				// Each step adds the heading deviation between the interpolated target angle and
				// the road heading to the index, so paths that bend away from the expected turn
				// score worse.
				applyTurn(cur, step, angleTmp, intBuf, baseOffset);

				// subtract for future use
				if ((distance -= step) < 0) {
					distance = 0;
				}

				// available length after shift
				available = cur.getDistanceFromMidpoint();
			}
		}

		// if not reached enough
		if (distance > 0) {
			// create space for cache access
			if (level - 1 >= this.history.size) {
				this.history.add(new IntVector(5));
			}

			IntVector growPath = (IntVector) this.history.get(level - 1);
			// clear out previous
			growPath.clear();
			// get available offset points
			cur.drawReversed(growPath, true);
			// get size
			int count = growPath.size;

			// edge left to explore
			if (count > 1) {
				int branch;
				EndpointMode mode;
				for (int i = 0; i < count; ++i) {
					// get available edge
					branch = (growPath.get(i));
					mode = ((branch % 2) == 0) ? EndpointMode.START_END : EndpointMode.END_START;

					if (!((this.level.bitmapCache.getLanes(branch >> 1) > 0))) {
						continue;
					}

					// if search hasn't started onto same edge
					if ((store != this.level.bitmapCache)
							|| (edge != branch)) {
						// just expand to the next edge
						RoutePosition start = null;

						// if not the same edge as it starts from
						if ((branch / 2) != cur.edgeIndex) {
							start = cur.track;
						}

						this.layers.resize(level + 1);
						TrackRange next = layers.get(level);
						next.setAll(this.level.bitmapCache, branch / 2, 0, mode, cur.index, start);
						// expand prediction with remaining distance
						extend(distance, cur.store, cur.getLeftIndex(), level + 1);
					}
				}
			}
			// finish off remaining drive distance on a single edge
			else {
				// get next point using current drive distance
				cur.moveAlong(costBuf, scratch);
				int costA;
				costA = costBuf.fixedDistanceTo(request.location);

				// candidate within the search limit AND close to the request
				if (cur.index < FixedMath.toFixed(searchLimit)
						&& costA < FixedMath.toFixed(120)) {
					TrackRange candidate = candidates.append();
					candidate.copyFrom(cur);
				}
			}
		}
		// path has been traversed to the end
		else if (cur.index < FixedMath.toFixed(searchLimit)) {
			TrackRange candidate = candidates.append();
			candidate.copyFrom(cur);
		}

		// reset for traversal on next edge
		cur.index = oldIndex;
		cur.setOffset(oldOffset);
	}

	/**
	 * Moves the range by the step and adds the heading deviation over the step
	 * to its index.
	 */
	private void applyTurn(TrackRange track, int step, Angle angle, IntVector container, int offset) {
		int heading = FixedMath.roundToInt(track.offset);

		// find heading before move
		findHeading(container, heading - offset, headingA);
		// move
		track.extendBy(step);
		// get heading after move
		heading = FixedMath.roundToInt(track.offset);
		findHeading(container, heading - offset, headingB);
		if (headingA.degrees == headingB.degrees) {
			headingDelta.set(headingA);
		} else {
			headingDelta.setDegrees(Angle.averageAngle(headingA.degrees, headingB.degrees));
		}
		// get difference
		angle.minus(headingDelta);
		// apply difference
		heading = FixedMath.multiply(angle.toRadiansScaled(), step);
		track.index += (heading < 0 ? -heading : heading);
	}

	/** Finds the heading of the path segment containing the position. */
	private static void findHeading(IntVector geo, int position, Angle angle) {
		int j = geo.size;

		// The buffer holds pairs of position and heading; the heading of the pair before the first
		// position past the given one is used, otherwise the last heading.
		for (int i = 1; i < j / 2; ++i) {
			if (geo.get(i * 2) > position) {
				// get previous heading
				angle.setDegrees(geo.get((i * 2) - 1));
				return;
			}
		}
		// no more than last edge
		angle.setDegrees(geo.get(j - 1));
	}

	/** Interpolates an angle across a turning segment. */
	private void computeAngle(int position, Angle angle) {
		if (prevAngle.degrees == targetAngle.degrees) {
			angle.set(prevAngle);
		}
		else {
			// measure new angle diff each time to keep correct weight
			int snap = prevAngle.degrees - targetAngle.degrees;

			// normalise
			while (snap <= -180) {
				snap += 360;
			}
			while (snap > 180) {
				snap -= 360;
			}

			// The heading turns from prevAngle toward targetAngle in proportion to position /
			// requestSpeed; for example a 90 degree difference at half the speed gives 45 degrees.
			snap = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(snap), FixedMath.divide(position, requestSpeed)));
			angle.setDegrees(prevAngle.degrees - snap);
		}
	}

	/** Cost of the range's path collected with {@code fillPath}. */
	private int countCost(RoutePosition range) {
		return costOf(range, true);
	}

	/**
	 * Estimates a cost from the lane counts of the range's path edges;
	 * returns -1 for a null range.
	 */
	private int costOf(RoutePosition current, boolean straight) {
		if (current != null) {
			indexBuf.clear();

			if (straight) {
				current.drawReversed(indexBuf, true);
			}
			else {
				current.drawWith(indexBuf, true);
			}

			int len = 0;
			for (int i = 0, j = indexBuf.size; i < j; ++i) {
				switch (this.level.bitmapCache.getLanes(indexBuf.get(i) >> 1)) {
					case 5:
						len += 5;
						break;
					case 4:
						len += 7;
						break;
					case 3:
						len += 10;
						break;
					case 2:
						len += 20;
						break;
					case 1:
						len += 30;
						break;
				}
			}

			// Lane counts map to weights (more lanes, lower weight); other lane counts add
			// nothing.
			return FixedMath.roundToInt(FixedMath.divide(FixedMath.toFixed(len), 25736));
		}
		return -1;
	}

	/**
	 * Computes the allowed distance from the range's road class, direction and
	 * the reference index.
	 */
	private static int baseCost(RoutePosition current, TrackPoint reference) {
		// The allowance is the direction term plus ten times the index clamped to 1..4 plus the
		// road class weight; for example forward, index 2 and class 3 give 10 + 20 + 30 = 60.
		int[] roadTypeIn = new int[]{50, 40, 30, 20, 10};
		int[] directionIn = new int[]{40, 10};
		int rt, dt;

		// get road sort
		rt = current.isValid() ? current.getLayer() : 5;
		// limit on border
		rt = rt < 1 ? 1 : rt;
		rt = rt > 5 ? 5 : rt;

		// get position index
		dt = reference.index;
		// limit on border
		dt = dt < FixedMath.toFixed(1) ? FixedMath.toFixed(1) : dt;
		// limit on border
		dt = dt > FixedMath.toFixed(4) ? FixedMath.toFixed(4) : dt;

		// get flag
		int getdir = current.isValid() ? current.isOneWay() ? 1 : 0 : 1;

		return
				directionIn[getdir]
						// larger index => more allowance
						+ FixedMath.roundToInt(FixedMath.multiply(dt, FixedMath.toFixed(10)))
						// road class weight
						+ (roadTypeIn[rt - 1])
				;
	}

	/** Chooses the candidate with the lowest heuristic score. */
	private static void pickBest(ObjectPool elements, TrackRange best) {
		// no points found
		if (elements.size == 0) {
			best.reset();
			return;
		}

		// get default best
		TrackRange temp, pick = elements.get(0);

		// get closest one
		for (int i = 1; i < elements.size; ++i) {
			if ((temp = elements.get(i)).index < pick.index) {
				pick = temp;
			}
		}

		// set location
		best.copyFrom(pick);
	}

	/**
	 * Removes duplicate candidates, keeping the one with the lowest index of
	 * each group.
	 */
	private void dedupe() {
		int candidateCnt = candidates.size;
		if (candidateCnt <= 1) {
			return;
		}

		if (candidateCnt > dupMarks.length) {
			dupMarks = new boolean[candidateCnt + 10];
		}

		int i, j, removed = 0, currentMinIdx, minIdx;

		// false all duplicates
		for (i = 0; i < candidateCnt; ++i) {
			dupMarks[i] = false;
		}

		TrackRange cur, currentMin;
		// for each unmarked entry
		for (i = 0; i < candidateCnt; ++i) {
			// if not marked
			if (!dupMarks[i]) {
				// found duplicate
				boolean found = false;
				// mark least element to keep
				currentMin = cur = this.candidates.get(i);
				currentMinIdx = cur.index;
				minIdx = i;
				// for every greater element than current
				for (j = i + 1; j < candidateCnt; ++j) {
					// ignore duplicates
					if (!dupMarks[j]) {
						// get next element
						cur = this.candidates.get(j);
						// test next element
						if (cur.equals(currentMin)) {
							found = true;
							// duplicate FOUND
							++removed;
							// mark to remove
							dupMarks[j] = true;
							// Within a group of equal candidates the one with the lowest index is
							// kept and the others are marked for removal.
							if (cur.index < currentMinIdx) { // found better representation
								minIdx = j;    // mark better to keep
								currentMinIdx = cur.index;
							}
						}
					}
				}
				// keep best and mark other duplicate next to it to be removed
				if (found && (minIdx != i)) {
					dupMarks[i] = true;    // remove duplicate A
					dupMarks[minIdx] = false;  // keep best duplicate
				}
			}
		}

		if (removed != 0) {
			// Marked slots in the front part are filled with kept entries taken from the end, then
			// the tail is cut by the number removed; this does not keep the original order.
			for (i = 0, j = candidateCnt - 1; i < (candidateCnt - removed); ) {
				// find removed slot
				while (!dupMarks[i] && i < (candidateCnt - removed)) {
					++i;
				}
				if (i == (candidateCnt - removed)) {
					// no duplicate left in range
					break;
				}
				// find kept entry from the end
				while (dupMarks[j]) {
					--j;
				}

				if (i > j) {
					throw new IllegalStateException("start > end");
				}

				this.candidates.get(i).copyFrom(this.candidates.get(j));
				++i;
				--j;
			}

			for (; removed != 0; --removed) {
				this.candidates.removeLast();
			}
		}
	}


	/**
	 * Gives candidates whose path is on the heuristic a bonus and, unless open
	 * only, penalises candidates without an edge id.
	 */
	private void adjustCosts() {
		// stronger bonus when the current range is short of the estimated costs
		boolean filter = FixedMath.roundToInt(this.current.offset) < costOf(this.current, false)
				|| this.current.getRemainingLength() < countCost(this.current);

		TrackRange cand;
		for (int i = 0, j = this.candidateCopy.size; i < j; ++i) {
			cand = this.candidateCopy.get(i);
			// if need to amend heuristic and candidate path includes given path
			if (
					(heuristic != null)
							&& (this.heuristic.findIndex(cand.getLeftIndex(), true) != -1)) {
				// if filter applies
				cand.index = filter ?
						(cand.index == 0
								// make as minimal as possible
								? FixedMath.toFixed(-10000)
								// negative inverse of index
								: 0 - FixedMath.divide(FixedMath.toFixed(1), cand.index)
						)
						: cand.index - FixedMath.toFixed(20);
			}
			// penalise candidates without an edge id
			if (!(openOnly) && cand.getEdgeId() == -1) {
				cand.index += FixedMath.toFixed(50);
			}
		}
	}
}
