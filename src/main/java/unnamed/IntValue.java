/*
 * Holds one mutable int that compares and hashes by its current value, so instances work as keys
 * in hash maps and sets; changing value after insertion moves the instance to a different hash
 * bucket.
 */
package unnamed;

/**
 * Integer wrapper.
 */
public final class IntValue {
    public int value;

    public IntValue(){
        this.value = 0;
    }

    public IntValue(int val){
        this.value = val;
    }

    /**
     * Equality is by value; hashCode is consistent with equals.
     */
    @Override public final boolean equals(Object other){
        if (this == other) {
            return true;
        }
        else if (other instanceof IntValue) {
            return ((IntValue) other).value == this.value;
        }
        else {
            return false;
        }
    }

    @Override public final int hashCode(){
        return this.value;
    }
}
