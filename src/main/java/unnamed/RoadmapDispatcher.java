/*
 * Relays each setItems array to every listener in the inherited list while holding the inherited
 * lock; a listener that throws is logged and skipped.
 */
package unnamed;

public final class RoadmapDispatcher extends EventSource implements ItemArrayListener {
    public final void setItems(final ProgressSnapshot[] array) {
        this.lock.acquire();
        for (int i = 0; i < this.listeners.size(); ++i) {
            try {
                ((ItemArrayListener) this.listeners.elementAt(i)).setItems(array);
            }
            catch (Exception ex) {
                System.out.println("Exception in Roadmap Dispatcher: " + ex.getMessage());
            }
        }
        this.lock.release();
    }
}
