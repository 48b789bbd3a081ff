/*
 * Base class that keeps a ProgressListener for its subclasses to notify.
 */
package unnamed;

public abstract class ListenerHolder {
    public ProgressListener listener;

    public ListenerHolder(ProgressListener listener) {
        this.listener = listener;
    }
}
