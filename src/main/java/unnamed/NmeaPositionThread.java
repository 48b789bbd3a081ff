/*
 * Runs a worker loop that drains queued sentences from the clock buffer and parses each one.
 * Accepted fixes pass through the Tracker filter and, when a PathFinder is set, are matched to a
 * route position. Each processed sentence updates the GpsManager's state and listeners. After each
 * drain, registered SearchCallbacks get the route position if anything was matched and a
 * RecordingSource is set. requestStop ends the loop, and getFix exposes the latest fix.
 */
package unnamed;

public final class NmeaPositionThread extends Thread implements ScreenHost
{

	private GpsManager source;
	private RingBuffer clock;

	/**
	 * Volatile so that a requestStop call from another thread is seen by the run loop.
	 */
	private volatile boolean stopRequested;
	private NmeaParser sentenceParser;

	private PVector locationListeners;
	private RecordingSource listener;
	private PathFinder handler;
	public RoutePosition fixState;
	private Tracker fixFilter;
	private GpsFix lastFix;

	public NmeaPositionThread(GpsManager source, RingBuffer clock)
	{
		super("NMEAPositionThread");
		fixFilter = new Tracker();
		fixState = new RoutePosition();

		this.source = source;
		this.clock = clock;
		sentenceParser = new NmeaParser();
		stopRequested = false;
		locationListeners = new PVector(3);
	}

	public final void showResult(RecordingSource listener, PathFinder handler)
	{
		this.handler = handler;
		this.listener = listener;
	}

	public final void clear()
	{
		fixState = new RoutePosition();
		fixFilter = new Tracker();
	}

	public final void showSearch(PagedSequence heuristic)
	{
		if (handler != null)
			handler.heuristic = heuristic;
	}

	public final void run()
	{
		ToggleState optionsState = new ToggleState();
		TrackPoint scratch = new TrackPoint();

		GpsFix lastFix = null;
		while (!stopRequested)
		{
			boolean updated = false;

			while (!stopRequested && clock.size > 0)
			{
				try
				{
					byte result = sentenceParser.parse(clock.take());

					// Parser results 1 and 2 are skipped; for any other result, currentFix is
					// processed.
					if (result != 2 && result != 1)
					{
						GpsFix fix = sentenceParser.currentFix;

						if (fixFilter.update(fix))
						{
							lastFix = fixFilter.getCurrent();
							this.lastFix = lastFix;
							if (handler != null)
							{
								scratch.load(lastFix);
								handler.find(scratch, optionsState, fixState);
								updated = true;
							}
						}
						else
						{
							// A fix the filter rejects still becomes the latest fix reported to
							// map listeners and through getFix.
							this.lastFix = fix;
						}
						
						if (fix.isValid())
						{
							if (fix.isInBounds())
							{
								if (source.gpsActive)
								{
									if (!source.paused)
									{
										source.setState((byte) 0);
									}
								}
							}
						}

						// update position listeners
						source.onPosition(fix);
						source.notifyMapListeners(this.lastFix);
					}
				}
				catch (Exception e)
				{
					// Exceptions are caught per sentence, so one failure does not end the drain
					// loop.
					System.out.println("Exception in NMEAPositionThread: " + e.toString());
				}
			}
			if (updated && listener != null)
				notifyListeners(fixState, lastFix, optionsState.enabled);

			// While paused, the thread polls every 100 ms; otherwise it defers to the GpsManager's
			// pauseBriefly.
			if (!source.paused)
			{
				source.pauseBriefly();
			}
			else
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
					System.out.println(e.toString());
				}
			}
		}
	}

	public final void requestStop()
	{
		stopRequested = true;
	}

	public final GpsFix getFix()
	{
		return this.lastFix;
	}

    public final void refresh()
    {
        this.lastFix = null;
    }

    public final void showPage(SearchCallback toAdd)
	{
		// Guards the listener list against a concurrent add and remove.
		synchronized (locationListeners)
		{
			locationListeners.add(toAdd);
		}
	}

	public final void hidePage(SearchCallback toRemove)
	{
		synchronized (locationListeners)
		{
			locationListeners.remove(toRemove);
		}
	}

	private void notifyListeners(RoutePosition ps, GpsFix gps, boolean doKick)/// notify location listeners handles any exceptions thrown by listeners
	{
		for (int i = 0; i < locationListeners.size; i++)
		{
			try
			{
				((SearchCallback) locationListeners.get(i)).onResult(ps, gps, doKick);
			}
			catch (Exception e)
			{
				System.out.println("Exception in NMEAPositionThread.notifyLocationListeners: " + e.toString());
				e.printStackTrace();
			}
		}
	}
}
