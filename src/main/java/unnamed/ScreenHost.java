/*
 * Declares the seven calls a screen host implements: clear, refresh, getFix, showPage and hidePage
 * with a callback, showResult and showSearch.
 */
package unnamed;

public interface ScreenHost {
    void clear();

    GpsFix getFix();

    void showPage(SearchCallback callback);

    void showResult(RecordingSource source, PathFinder finder);

    void refresh();

    void showSearch(PagedSequence sequence);

    void hidePage(SearchCallback callback);
}
