package unnamed;

/**
 * A Listener for a query that also handles the rows of a menu it filled: onCommand gets the index
 * of the row picked.
 */
public interface MenuListener extends Listener {

    void onCommand(int index);
}
