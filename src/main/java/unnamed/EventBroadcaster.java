package unnamed;

/**
 * Broadcast ProgressListener notifications to listeners.
 */
public final class EventBroadcaster extends EventSource implements ProgressListener {
    /**
     * Add an update listener.
     * @param observer the notification listener.
     */
    public final void addListener(final ProgressListener observer) {
        // Null observers are ignored; each listener is stored wrapped in a ListenerHolder.
        if (observer != null) {
            addListener(new ListenerHolder(observer) {
            });
        }
    }

    /**
     * Forward an abort to all listeners.
     * @param status the state of the aborted import.
     */
    public final void abort(final Holder status) {
        // Listeners are notified while the lock is held; an exception from one is printed and
        // does not stop the rest.
        lock.acquire();
        for (int i=0; i<listeners.size(); i++) {
            final ListenerHolder o = (ListenerHolder) listeners.elementAt(i);
            try {
                ((ProgressListener) o.listener).abort(status);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This is not in a finally block, so anything other than an Exception that is thrown
        // during the loop leaves the lock held.
        lock.release();
    }

    /**
     * Forward a range notification to all listeners.
     * @param atomic the first value.
     * @param currentMin the current min.
     * @param currentMax the current max.
     */
    public final void onDrag(int atomic, int currentMin, int currentMax) {
        lock.acquire();
        for (int i=0; i<listeners.size(); i++) {
            final ListenerHolder o = (ListenerHolder) listeners.elementAt(i);
            try {
                ((ProgressListener) o.listener).onDrag(atomic, currentMin, currentMax);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        lock.release();
    }

    /**
     * Forward the start notification to all listeners.
     */
    public final void start() {
        lock.acquire();
        for (int i=0; i<listeners.size(); i++) {
            final ListenerHolder o = (ListenerHolder)listeners.elementAt(i);
            try {
                ((ProgressListener) o.listener).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        lock.release();
    }

    /**
     * Forward the end notification to all listeners.
     */
    public final void finish() {
        lock.acquire();
        for (int i=0; i<listeners.size(); i++) {
            final ListenerHolder o = (ListenerHolder) listeners.elementAt(i);
            try {
                ((ProgressListener) o.listener).finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        lock.release();
    }
}
