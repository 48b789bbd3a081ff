/*
 * Mutable name/value string pair; the empty constructor leaves both null.
 */
package unnamed;

public class NamedPair {
    public String name;
    public String value;

    public NamedPair() {
    }

    public NamedPair(String s, String s1) {
        name = s;
        value = s1;
    }
}
