/*
 * A Listener2 that also receives an array of ProgressSnapshot items through setItems.
 */
package unnamed;

public interface ItemArrayListener extends Listener2 {
    void setItems(ProgressSnapshot[] items);
}
