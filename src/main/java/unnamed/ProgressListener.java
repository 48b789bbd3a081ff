package unnamed;

/**
 * Callbacks for selection, dragging, going back and closing.
 */
public interface ProgressListener {
    void onSelect(Holder holder);

    void onDrag(int x, int y, int action);

    void onBack();

    void onClose();
}
