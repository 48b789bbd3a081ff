/*
 * Holds a mutable character and index pair, and passes word-character tests on to Storage.
 */
package unnamed;

public final class CharPosition {
    public char ch;
    public int  index;
    public CharPosition() {this((char)0,0);}
    private CharPosition(char ch, int index) {set(ch,index);}
    
    public final void set(char ch, int index) {
	this.ch = ch;
	this.index = index;
    }

    public static boolean isWordChar(char c) {
	return Storage.isWordChar(c);
    }

}
