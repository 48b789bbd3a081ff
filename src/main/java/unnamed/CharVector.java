/*
 * Growable char buffer holding strings back to back, each ended by a '\0' char as appendString
 * writes them. readString and stringAt scan from a start index to the next terminator; readString
 * also moves a shared IntKey cursor so callers can walk the strings in sequence. size counts the
 * used chars, and clear keeps the array for reuse.
 */
package unnamed;

public final class CharVector {
    private char[] chars;
    public int size;

    public final void clear() {
        this.size = 0;
    }

    public CharVector(int initialSize) {
        this.chars = new char[initialSize];
        this.size = 0;
    }

    /**
     * Bounds are checked against size, not the array's capacity.
     */
    private char charAt(int index) throws IndexOutOfBoundsException {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("Index ").append(index).append(" out of CharVector bounds.").toString());
        }
        char c = this.chars[index];
        return c;
    }

    /**
     * With "ab\0cd\0" (size 6), reading from 0 returns "ab" and leaves key at 2, the terminator.
     * Reading from 3 returns "cd" and, since that terminator is the last char, sets key to 6.
     * Starting on a terminator returns an empty string without moving key. A string with no
     * terminator before size throws from charAt.
     */
    public final String readString(IntKey key) throws IndexOutOfBoundsException {
        if (key.value < 0 || key.value >= this.size) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("Index : ").append(key.value).append(" out of CharVector bounds.").toString());
        }

        // Find the terminating '\0' of the string starting at key.value.
        int i = key.value;
        char c;
        while ((c = charAt(i++)) != '\0') {

        }
        StringBuffer buffer = new StringBuffer(i - key.value);
        while (key.value < i - 1) {
            buffer.append(charAt(key.value++));
        }

        if (i == this.size) {
            key.value = this.size;
        }
        String text = buffer.toString();
        return text;

    }

    /**
     * Capacity grows to 10 plus twice the old length, for example 10 to 30 to 70. A zero-length
     * array from new CharVector(0) grows to 10 on the first append.
     */
    public final void append2(char value) {
        if (this.chars == null) {
            this.chars = new char[10];
            this.size = 0;
        }

        if (this.size >= this.chars.length) {
            int newSize = 10 + this.chars.length * 2;
            char[] newChars = null;
            newChars = new char[newSize];

            for (int i = 0; i < this.chars.length; i++) {
                newChars[i] = this.chars[i];

            }
            this.chars = newChars;
        }


        this.chars[this.size++] = value;
    }

    public final void appendString(String value) {
        char[] chars = null;
        chars = value.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            append2(chars[i]);
        }
        // The terminator lets readString and stringAt find where this string ends.
        append2('\000');
    }


    /**
     * Copies the used chars of source, including its terminators, without adding a new one.
     */
    public final void appendAll(CharVector source) {
        if (source == null) {
            return;
        }

        if (source.size == 0) {
            return;
        }

        for (int i = 0; i < source.size; i++) {
            append2(source.chars[i]);
        }
    }

    /**
     * The copy's array is sized to exactly size chars; with a size of 0, the first later append
     * grows it to 10.
     */
    public final CharVector copy() {
        CharVector copy = new CharVector(this.size);
        for (int i = 0; i < this.size; i++) {
            copy.append2(charAt(i));
        }
        return copy;
    }

    /**
     * Same scan as readString but from a plain index, so no cursor moves.
     */
    public final String stringAt(int index) throws IndexOutOfBoundsException {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("IndexOutOfBoundsException : ").append(index).toString());
        }

        int i = index;
        char c;
        while ((c = charAt(i++)) != '\0') {

        }
        StringBuffer buffer = new StringBuffer(i - index);
        while (index < i - 1) {
            buffer.append(charAt(index++));
        }

        String text = buffer.toString();
        return text;
    }


    private char[] toCharArray() {
        char[] chars = new char[this.size];
        for (int i = 0; i < this.size; i++) {
            chars[i] = this.chars[i];
        }
        return chars;
    }

    public final String toString() {
        return new String(toCharArray());
    }
}
