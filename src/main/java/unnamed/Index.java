/*
 * Holds one mutable int; the constructor ignores its second argument.
 */
package unnamed;

public final class Index
{
    public int value;
    
    public Index(final int value, final int n) {
        this.value = value;
    }
}
