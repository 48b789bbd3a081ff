/*
 * Pairs a time value with a CharVector of '\0'-ended strings whose first string is the type.
 * getType and toString read from the vector directly, and getFields splits its strings into an
 * array. isDue checks whether the time matches an edge id in an EdgeStore.
 */
package unnamed;

public final class TimedNmeaLine {
    public long time;
    private byte fieldCount;
    private CharVector chars;
    private int matchIndex;
    private boolean checked;

    public TimedNmeaLine(long time, CharVector chars, byte fieldCount, EdgeStore store) {
        this.time = time;
        this.fieldCount = fieldCount;
        this.chars = chars;
        this.checked = false;
    }

    /**
     * The first string is read and discarded. When readString leaves the key in place, the key is
     * stepped past the terminator, so the loop always advances and ends when key reaches size.
     */
    private String[] splitFields() {
        IntKey key = new IntKey(0);
        String field = this.chars.readString(key);
        PVector result = new PVector();
        int size = this.chars.size;
        while (key.value < size) {
            int before = key.value;
            field = this.chars.readString(key);
            result.add(field);
            if (key.value == before) {
                key.value++;
            }
        }
        size = result.size;
        String[] values = new String[size];
        for (int i = 0; i < size; i++) {
            values[i] = (String) result.get(i);
        }
        return values;
    }

    /**
     * Looks up the index for time and keeps it in matchIndex. Returns true only when the id at
     * that index equals time exactly, or when checked is already set.
     */
    public final boolean isDue(EdgeStore store) {
        if (this.checked) return true;
        this.matchIndex = store.indexOfEdgeId(this.time);
        if (this.time == store.getEdgeId(this.matchIndex)) {
            return true;
        }
        return false;
    }

    public final String toString() {
        String output = new StringBuffer().append(";Exit=").append(this.chars.stringAt(0)).append(";").append(this.fieldCount).append(" lines=").toString();
        IntKey key = new IntKey(1);
        for (int i = 0; i < this.fieldCount; i++) {
            String field = this.chars.readString(key);
            output = new StringBuffer().append(output).append(field).append("-").toString();
        }
        return output;
    }

    public final String getType() {
        return this.chars.stringAt(0);
    }

    public final String[] getFields()
    {
        return splitFields();
    }
}
