package unnamed;

public final class Place {
    
    public int value;
    
    /**
     * Sign of this <code>Place</code> value; a negative sign marks a negative value.
     */
    public int sign;
    
    /**
     * Integer part of the value.
     */
    public int integerPart;
    
    /**
     * Fractional part, padded with leading zeros up to <em>precision</em> digits.
     */
    public int fraction;
    
    /**
     * Number of fractional digits.
     */
    public int precision;
    
    /**
     * Creates floating point value.
     */
    public Place(int value, int sign, int integerPart, int fractionPart, int precision) {
        this.value = value;
        this.sign = sign;
        this.integerPart = integerPart;
        this.fraction = fractionPart;
        this.precision = precision;
    }
    
    /**
     * Formats the value as sign, integer part, "." and the zero-padded fraction.
     */
    public final String format() {
        // Only the sign field decides the minus sign; integerPart is printed as it is.
        String offset = (sign < 0) ? "-" : "";
        String offsetStr = offset + integerPart + ".";
        String factorStr = "" + fraction;
        
        // Fraction 5 with precision 3 gives "005", so format returns "1.005". A zero fraction is
        // never padded, so it gives "1.0".
        while (factorStr.length() < precision && fraction != 0) {
            factorStr = "0" + factorStr;
        }
        
        return offsetStr + factorStr;
    }
}
