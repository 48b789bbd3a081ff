package unnamed;

/**
 * Callbacks of an import: its start, progress in each stage, end, and abort.
 */
public interface ProgressListener {
    void abort(Holder holder);

    void onDrag(int x, int y, int action);

    void start();

    void finish();
}
