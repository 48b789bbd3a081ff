/*
 * Key, label and state record whose equality compares keys case-insensitively, so "ABC" equals
 * "abc".
 */
package unnamed;

public final class Token
{
    public String key;
    public String label;
    public int state;
    
    public Token() {
        this.key = "";
        this.label = "";
        this.state = 0;
    }
    
    public Token(final String key) {
        this.key = "";
        this.label = "";
        this.state = 0;
        this.key = key;
    }
    
    public final boolean equals(final Object o) {
        return o instanceof Token && this.key.equalsIgnoreCase(((Token)o).key);
    }   
}
