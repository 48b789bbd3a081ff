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
        // Null observers are ignored; each listener is stored wrapped in a Listener holder.
        if (observer != null) {
            add(new Listener() {
                { this.listener = observer; }
            });
        }
    }

    /**
     * Notify that an update has been made.
     * @param status the update.
     */
    public final void notifyUpdate(final Holder status) {
        // Listeners are notified while the guard is held; an exception from one is printed and
        // does not stop the rest.
        guard.enter();
        for (int i=0; i<listeners.size(); i++) {
            final Listener o = (Listener) listeners.elementAt(i);
            try {
                ((ProgressListener) o.listener).notifyUpdate(status);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This is not in a finally block, so anything other than an Exception that is thrown
        // during the loop leaves the guard entered.
        guard.exit();
    }

    /**
     * Forward a range notification to all listeners.
     * @param atomic the first value.
     * @param currentMin the current min.
     * @param currentMax the current max.
     */
    public final void notifyRange(int atomic, int currentMin, int currentMax) {
        guard.enter();
        for (int i=0; i<listeners.size(); i++) {
            final Listener o = (Listener) listeners.elementAt(i);
            try {
                ((ProgressListener) o.listener).notifyRange(atomic, currentMin, currentMax);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        guard.exit();
    }

    /**
     * Forward the start notification to all listeners.
     */
    public final void notifyStart() {
        guard.enter();
        for (int i=0; i<listeners.size(); i++) {
            final Listener o = (Listener)listeners.elementAt(i);
            try {
                ((ProgressListener) o.listener).notifyStart();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        guard.exit();
    }

    /**
     * Forward the end notification to all listeners.
     */
    public final void notifyEnd() {
        guard.enter();
        for (int i=0; i<listeners.size(); i++) {
            final Listener o = (Listener) listeners.elementAt(i);
            try {
                ((ProgressListener) o.listener).notifyEnd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        guard.exit();
    }
}
