/*
 * Supplies two stateless constants, on and off, differing only by identity.
 */
package unnamed;

public final class Toggle {

    public static final Toggle on;
    public static final Toggle off;

    static {
        on = new Toggle();
        off = new Toggle();
        new Toggle();
    }

    private Toggle() {
    }
}
