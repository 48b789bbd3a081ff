/*
 * Decides whether the recorded track is held up along its way: it computes a route from the
 * current position to the track's end, aligns it with the recorded snapshots from both ends, and
 * scans the stretch where they part for a traffic segment whose rows got slower. match returns a
 * MatchCode, leaving the chosen segment in bestMatch and the new route's totals in lastStats. Many
 * exits pass through fail, which runs matchByName and refreshes the source first. The constructor
 * fills the thresholds through the init methods; the shared track is copied under its lock and
 * rechecked before results are kept.
 */
package unnamed;

public final class RouteMatcher
{
	private LayerRegistry store;

	private ExprFactory builder;

	private RecordingSource source;

	private DownloadTask lastResult;

	/**
	 * Replaced on every match call and filled by the route summary request.
	 */
	public RouteSummary lastStats;

	/**
	 * Reset to null by any later check that rejects the result, so it is non-null only on a match
	 * that got through.
	 */
	public RouteSegment bestMatch;

	/**
	 * minDistance and minTime: the remaining distance or time below which match returns TOO_CLOSE;
	 * defaults 500 and 600000 ms.
	 */
	private Distance minDistance;

	private Duration minTime;

	/**
	 * minPercent and timeout decide NOT_FASTER: the time saved must reach timeout (default 300000
	 * ms) and minPercent of the current time (default 5).
	 */
	private int minPercent;

	private Duration timeout;

	/**
	 * maxPercent and limitTimer gate the segment choice: the delay must exceed limitTimer (default
	 * 120000 ms) and maxPercent of the slowdown (default 20).
	 */
	private int maxPercent;

	private Duration limitTimer;

	public RouteMatcher(final LayerRegistry s, final ExprFactory b, final RecordingSource t)
	{
		this.store = s;
		this.builder = b;
		this.source = t;
		lastResult = null;
		bestMatch = null;
		// Null and zero select the defaults in each init method.
		initCaches(null, null);
		initTiming((Duration)null, 0);
		initCountLimit(null, 0);
	}

	/**
	 * Compares the recorded track with a freshly calculated route and looks
	 * for a traffic segment that delays the recorded route.
	 */
	public final synchronized int match(final String name,
			final boolean flag, final int option, final boolean force)
	{
		lastResult = null;
		bestMatch = null;
		lastStats = new RouteSummary();

		int returnCode = MatchCode.OK;

		final SearchNode startNode = source.getStartNode();

		// A missing start node or one at depth 0, 1 or 2 counts as a changed track.
		if (null == startNode || startNode.depth == 2 || startNode.depth == 1 || startNode.depth == 0)
		{
			return fail(name, MatchCode.TRACK_CHANGED);
		}

		final RoutePosition current = startNode.state;

		// Unless forced, both the offset and the distance from the midpoint must reach 3 in fixed
		// point.
		if (!force
				&& (current.offset < FixedMath.toFixed((3)) || current
						.getDistanceFromMidpoint() < FixedMath.toFixed((3))))
		{
			return fail(name, MatchCode.NOT_STARTED);
		}

		final GeoPoint position = new GeoPoint();
		current.moveAlong(position, new RoutePath());

		// A position within 5 of the track's end leaves nothing worth rerouting.
		if (position.distanceTo(source.getTrack().track.getEnd()) < 5)
		{
			return fail(name, MatchCode.TOO_CLOSE);
		}

		// work on a copy of the track for thread safety
		final TrackSnapshot trackWrapper = source.getTrack();

		final TrackSnapshot localTracks;
		synchronized (trackWrapper)
		{
			localTracks = new TrackSnapshot();
			localTracks.copyFrom(trackWrapper);
		}

		final PagedSequence localTrack = new PagedSequence(localTracks.track);
		final ProgressSnapshot[] localProgressSnapshotImages = localTracks.getSnapshots();

		// The node must belong to the same track version as the copy, or row indices would not
		// line up.
		if (startNode.table.version != localTracks.version)
		{
			return fail(name, MatchCode.TRACK_CHANGED);
		}

		int startIndex;
		if ((startIndex = startNode.rowIndex()) < 0)
		{
			return fail(name, MatchCode.NO_MATCH);
		}

		if (localProgressSnapshotImages.length != 0 && localTrack.isFull())
		{
			if
			(
					-1 == (localTrack.findIndex(current.getLeftIndex(),
							true)))
					{
				return fail(name, MatchCode.TRACK_CHANGED);
			}

			final GeoPoint start = new GeoPoint();
			final Angle heading = new Angle(current.moveAlong(start, new RoutePath()));

			final GeoPoint destination = new GeoPoint(localTrack.getEnd());

			final PVector path = new PVector();

			lastResult = builder.buildWithAngle(path, start, destination, flag, option, heading);

			int result = getStatus(lastResult);
			if (result < 0)
			{
				// When the task ended in state 5 the result is returned directly, skipping the
				// name lookup and refresh in fail.
				if (isFallback())
				{
					return MatchCode.ROUTE_FAILED;
				}
				return fail(name, MatchCode.ROUTE_FAILED);
			}

			// walk forward on the recording and the route until they stray apart
			int currentX = startIndex;
			// currentX ends at the first snapshot whose end lies 3 or more from the matching route
			// point, or at the array length if all match.
			int searchIndex = 1;

			for (; currentX < localProgressSnapshotImages.length && searchIndex < path.size; currentX++, searchIndex++)
			{
				if (null == localProgressSnapshotImages[currentX])
				{
					return fail(name, MatchCode.NO_MATCH);
				}

				final ProgressSnapshot snap = localProgressSnapshotImages[currentX];

				if (snap.getEnd().distanceTo((GeoPoint) path.get(searchIndex)) >= 3)
				{
					break;
				}
			}

			// walk backward on both until they stray apart
			int endX = localProgressSnapshotImages.length - 1;
			int endSearchIndex = path.size - 1;

			for (; endX > 0 && endSearchIndex > 0; endX--, endSearchIndex--)
			{
				if (null == localProgressSnapshotImages[endX])
				{
					return fail(name, MatchCode.NO_MATCH);
				}

				final ProgressSnapshot snap = localProgressSnapshotImages[endX];

				if (snap.getEnd().distanceTo((GeoPoint) path.get(endSearchIndex)) >= 3)
				{
					break;
				}
			}

			// Moves back to the last snapshot that still matched from the end; e.g. with 10
			// snapshots and a break at 6 the range ends at 7.
			if (endX < localProgressSnapshotImages.length - 1)
			{
				endX++;
			}

			// True when the forward walk matched every snapshot, meaning the new route follows the
			// recording to its end.
			final boolean reachedEnd = currentX == localTracks.getSnapshots().length;

			final int recordingStartIndex = localTracks.firstRowOf(currentX);
			final int recordingEndIndex = localTracks.lastRowOf(endX);

			if (!reachedEnd && (recordingStartIndex == -1 || recordingEndIndex == -1))
			{
				return fail(name, MatchCode.NO_MATCH);
			}

			// Only a non-empty row range is scanned; otherwise fail runs at 1023.
			if (!reachedEnd && recordingStartIndex <= recordingEndIndex)
			{
				final PVector allMatches = new PVector();

				// Segments near the range are collected before the copy is released so the later
				// pass can skip those already known.
				if (null != store.findByName("WEBRASKA_POITRAFFIC"))
				{
					final PoiStore poiStore = store.findByName("WEBRASKA_POITRAFFIC");

					final PVector traffic = new PVector();
					poiStore.collectNearby(traffic, localTrack, recordingStartIndex, recordingEndIndex + 1);

					for (int s = 0, ss = traffic.size; s < ss; s++)
					{
						allMatches.add((RouteSegment) traffic.get(s));
					}
				}

				if (recordingEndIndex < localTrack.size())
				{
					// lengths of the recorded rows before the snapshot is released
					final int[] recordingRowsTime = new int[recordingEndIndex + 1 - recordingStartIndex];
					for (int recordingCopyIndex = recordingStartIndex, recordingCopyRowIndex = 0; recordingCopyIndex <= recordingEndIndex; recordingCopyIndex++, recordingCopyRowIndex++)
					{
						recordingRowsTime[recordingCopyRowIndex] = localTrack.lengthOfRange(
								recordingCopyIndex, recordingCopyIndex + 1,
								true);
					}

					// fail runs even on this path; a failed name lookup turns returnCode into
					// NAME_FAILED, which skips the segment scan.
					returnCode = fail(name, returnCode);
					localTracks.release();

					final PoiStore poiStore = store.findByName("WEBRASKA_POITRAFFIC");

					if (returnCode == MatchCode.OK && null != poiStore)
					{
						final PVector passbys = new PVector();
						poiStore.collectNearby(passbys, localTrack, recordingStartIndex, recordingEndIndex + 1);

						for (int s = 0; s < passbys.size && null == bestMatch; s++)
						{
							// skip segments that were already listed before the snapshot was released
							boolean alreadyKnown = false;
							for (int c = 0; c < allMatches.size
							&& !alreadyKnown; c++)
							{
								if (((RouteSegment) allMatches
										.get(c)).sameAs((RouteSegment) passbys.get(s)))
								{
									alreadyKnown = true;
								}
							}

							if (alreadyKnown)
							{
								continue;
							}

							final RouteSegment check = (RouteSegment) passbys.get(s);
							int firstRow;
							if ((firstRow = check.minIndex(localTrack)) < 0)
							{
								continue;
							}

							// firstRow and lastRow are clamped into the recorded range with
							// lastRow never before firstRow, so recordingRowsTime is indexed
							// within bounds.
							if (firstRow < recordingStartIndex)
							{
								firstRow = recordingStartIndex;
							}

							if (firstRow > recordingEndIndex)
							{
								firstRow = recordingEndIndex;
							}

							int lastRow;
							if ((lastRow = check.maxIndex(localTrack)) < 0)
							{
								continue;
							}

							if (lastRow < firstRow)
							{
								lastRow = firstRow;
							}

							if (lastRow > recordingEndIndex)
							{
								lastRow = recordingEndIndex;
							}

							int delayRecording = 0;

							// Slower rows add to the delay, faster rows subtract down to 0; e.g.
							// recorded 10,10,10 and current 15,8,10 give 5, then 3, then 3. A
							// length of -4 or -5 selects the segment at once.
							for (int basX = firstRow; basX <= lastRow; basX++)
							{
								final int secondsFromSearch = localTrack
								.lengthOfRange(basX, basX + 1, true);

								if (secondsFromSearch == -4 || secondsFromSearch == -5)
								{
									bestMatch = check;
									delayRecording = 0;
									break;
								}

								final int secondsFromBase;
								if ((secondsFromBase = recordingRowsTime[basX - recordingStartIndex]) > 0 && secondsFromSearch > 0)
								{
									if (secondsFromSearch > secondsFromBase)
									{
										delayRecording += secondsFromSearch - secondsFromBase;
									}

									if (secondsFromBase > secondsFromSearch)
									{
										final int gain;
										delayRecording = (gain = secondsFromBase - secondsFromSearch) < delayRecording
												? delayRecording - gain : 0;
									}
								}
							}

							if (null == bestMatch)
							{
								// recordedTime and segmentTime sum the recorded and current row
								// lengths, each becoming -1 if any row is not positive.
								int recordedTime = 0;
								for (int _i = 0; _i < recordingRowsTime.length; _i++)
								{
									if (recordingRowsTime[_i] <= 0)
									{
										recordedTime = -1;
										break;
									}

									recordedTime += recordingRowsTime[_i];
								}

								int segmentTime = 0;
								for (int front = recordingStartIndex; front <= recordingEndIndex; front++)
								{
									final int eval;
									if
									(
											0
											>= (eval = localTrack
													.lengthOfRange(front, front + 1, true))
													)
													{
										segmentTime = -1;
										break;
									}

									segmentTime += eval;
								}

								// e.g. recorded 300 s, current 500 s, delay 150 s: 150 > 120 and
								// 100*150/200 = 75 > 20, so the segment is chosen. A segmentTime
								// of -1 chooses it whenever recordedTime is valid.
								if (recordedTime != -1
										&& recordedTime != 0
										&& segmentTime != 0
										&& (segmentTime == -1 || (delayRecording > limitTimer
												.getTotalSeconds()
												&& segmentTime > recordedTime && 100
												* delayRecording
												/ (segmentTime - recordedTime) > maxPercent)))
												{
									bestMatch = check;
												}
							}
						}
					}
				}
				else
				{
					returnCode = fail(name, returnCode);
				}
			}
			else
			{
				returnCode = fail(name, returnCode);
			}

			if (returnCode == MatchCode.OK)
			{
				final TrackSnapshot trackAtData = source.getTrack();
				final Distance currentDistance;
				final Duration currentTime;
				synchronized (trackWrapper)
				{
					// Any change in snapshot count, version or size since the copy drops the
					// match.
					synchronized (trackAtData.track)
					{
						// the track changed meanwhile
						if
						(
								source.getTrack()
								.count() != localTracks
								.count()
								|| source.getTrack().version != localTracks.version
								|| source.getTrack().track.size() != localTrack
								.size())
								{
							bestMatch = null;
							return MatchCode.TRACK_CHANGED;
						}

						currentDistance = new Distance(
								startNode.spareCount());
						currentTime = startNode.bound(true);
					}
				}

				// Too little distance or time left, or zero time, ends with TOO_CLOSE.
				if
				(
						currentDistance.isLessThan(minDistance)
						|| currentTime.getMillis() < minTime
						.getMillis()
						|| currentTime.getMillis() == 0L)
						{
					bestMatch = null;
					return MatchCode.TOO_CLOSE;
						}

				lastResult = builder.buildWithRouteSummary(lastStats,
						flag, option, start, heading, destination);

				result = getStatus(lastResult);
				if (result < 0)
				{
					return MatchCode.SUMMARY_FAILED;
				}

				// A new route that follows the recording to the end and differs in distance by
				// less than 3 is the same route.
				if (reachedEnd
						&& Math.abs(currentDistance.value
								- lastStats.totalDistance) < 3)
				{
					bestMatch = null;
					return MatchCode.SAME_ROUTE;
				}

				// Seconds saved by the new route; e.g. 1800 s now and 1500 s with traffic give
				// 300, which passes the 300 s default, and 100*300/1800 = 16 passes 5 percent.
				final long duration = currentTime
				.getTotalSeconds()
				- lastStats.totalTimeTraffic.getTotalSeconds();

				if (duration < timeout.getTotalSeconds())
				{
					bestMatch = null;
					return MatchCode.NOT_FASTER;
				}

				if (100L * duration / currentTime.getTotalSeconds() < minPercent)
				{
					bestMatch = null;
					return MatchCode.NOT_FASTER;
				}
			}

			// make sure the track is still the same
			final TrackSnapshot latestTrack = source.getTrack();
			synchronized (latestTrack)
			{
				synchronized (latestTrack.track)
				{
					if (latestTrack.count() != localTracks.count()
							|| latestTrack.version != localTracks.version
							|| latestTrack.track.size() != localTrack.size())
							{
						returnCode = MatchCode.TRACK_CHANGED;
							}

					// Any row of the range with length -4 turns an OK result into TRACK_BLOCKED.
					if (returnCode == MatchCode.OK && recordingStartIndex <= recordingEndIndex)
					{

						for (int i2 = recordingStartIndex; i2 <= recordingEndIndex; i2++)
						{
							if (localTrack.lengthOfRange(i2, i2 + 1, true) == -4)
							{
								returnCode = MatchCode.TRACK_BLOCKED;
								break;
							}
						}
					}
				}
			}

		}
		else
		{
			return fail(name, MatchCode.NO_MATCH);
		}

		return returnCode;
	}

	/**
	 * A null argument selects the default.
	 */
	private void initCaches(final Duration originTime, final Distance destination)
	{
		// default minimum time: 600000 ms
		Duration tTime = originTime;
		if (tTime == null)
		{
			tTime = new Duration(600000l);
		}

		// default minimum distance
		Distance tDist = destination;
		if (tDist == null)
		{
			tDist = new Distance(500);
		}

		minDistance = tDist;
		this.minTime = tTime;
	}

	/**
	 * A percent of 0 becomes 5 and a negative one 0; a null time becomes 300000 ms.
	 */
	private void initTiming(final Duration t, final int minP)
	{
		Duration tTime = t;
		if (tTime == null)
		{
			tTime = new Duration(300000l);
		}

		int percent = minP;
		if (percent == 0)
		{
			percent = 5;
		}

		if (percent < 0)
		{
			percent = 0;
		}

		minPercent = percent;
		timeout = tTime;
	}

	/**
	 * A percent of 0 becomes 20 and a negative one 0; a null time becomes 120000 ms.
	 */
	private void initCountLimit(final Duration skipTime, final int maxP)
	{
		Duration tTime = skipTime;
		if (tTime == null)
		{
			tTime = new Duration(120000l);
		}

		int percent = maxP;
		if (percent == 0)
		{
			percent = 20;
		}

		if (percent < 0)
		{
			percent = 0;
		}

		maxPercent = percent;
		limitTimer = tTime;
	}

	/**
	 * Tries the named request when the name is non-empty, then the flagged request when the status
	 * is still 0; returns the last status. The name must not be null.
	 */
	public final int matchByName(final String name)
	{
		int returnCode = 0;

		if (name.length() != 0)
		{
			lastResult = builder.buildNamed(store, name, true);
			returnCode = getStatus(lastResult);
		}

		if (returnCode == 0)
		{
			lastResult = builder.buildWithFlag(store, true);
			returnCode = getStatus(lastResult);
		}

		return returnCode;
	}

	/**
	 * Runs the task; callers treat a negative result as failure.
	 */
	private static int getStatus(final DownloadTask toServer)
	{
		return toServer.execute();
	}

	/**
	 * Reads lastResult, which must be set; match sets it just before calling this.
	 */
	private boolean isFallback()
	{
		return (lastResult.state == 5);
	}

	/**
	 * A negative name lookup returns NAME_FAILED without refreshing; otherwise the source is
	 * refreshed and returnCode passes through unchanged.
	 */
	private int fail(final String name, final int returnCode)
	{
		int result;
		if ((result = matchByName(name)) < 0)
		{
			return MatchCode.NAME_FAILED;
		}

		source.refresh();
		return returnCode;
	}
}
