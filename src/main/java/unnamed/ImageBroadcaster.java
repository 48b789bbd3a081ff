package unnamed;

/**
 * An EventSource that will forward messages to its listeners synchronously.
 */
public final class ImageBroadcaster extends EventSource implements Callback
{
	public final void handle(final MapImage event)
	{
		// Listeners are called in order while the lock is held. An exception from one listener is
		// printed and does not stop the others; the release is skipped only if an error that is
		// not an Exception escapes.
		lock.acquire();

		for (int i = 0; i < listeners.size(); i++)
		{
			try
			{
				((Callback) listeners.elementAt(i)).handle(event);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		lock.release();
	}
}
