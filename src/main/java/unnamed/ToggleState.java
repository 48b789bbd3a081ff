/*
 * Wraps one boolean flag; two instances are equal when their flags match.
 */
package unnamed;

public final class ToggleState {
    public boolean enabled = false;

    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof ToggleState) {
            return ((ToggleState) object).enabled == this.enabled;
        }
        return false;
    }
}
