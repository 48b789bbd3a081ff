/*
 * Six independent flags. anySet is true when at least one of them is set.
 */
package unnamed;

/** Group of boolean flags.
 *
 */
public final class RouteFlags {
    public boolean flagA;

    public boolean flagB;

    public boolean flagC;

    public boolean flagD;

    public boolean flagE;

    public boolean flagF;

    public final boolean anySet() {

        return flagB || flagE || flagC || flagD || flagA || flagF;
    }

}
