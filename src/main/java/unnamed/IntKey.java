/*
 * Holds one mutable int; equals treats any two instances with the same value as equal.
 */
package unnamed;

public final class IntKey {
    public int value;

    public IntKey() {
        super();
        this.value = 0;
    }

    public IntKey(final int value) {
        super();
        this.value = value;
    }

    public final boolean equals(final Object o) {
        return this == o || (o instanceof IntKey && ((IntKey) o).value == this.value);
    }
}
