/*
 * Packs ints into a byte vector with variable-length tags: small values take one byte, mid-range
 * values two, and larger ones three or five. Unsigned and signed values use different tag ranges,
 * so each value must be read back with the same flavour it was written with. Writers append to the
 * end. Readers take an IntKey cursor and advance its value past the bytes they consume, so reusing
 * one cursor decodes the values in the order they were written.
 */
package unnamed;

public final class CompressedIntVector{
    /**
     * Encoded stream; it is read sequentially by byte position through a cursor, never by value
     * index.
     */
    private ByteVector bytes;
    /**
     * The argument goes straight to the ByteVector constructor.
     */
    public CompressedIntVector(int i){
        bytes = new ByteVector(i);
    }

    /**
     * A null key throws IllegalArgumentException before any byte is read; otherwise key.value ends
     * up 1, 2, 3 or 5 bytes further on.
     */
    public final int readUnsigned(final IntKey key) throws IndexOutOfBoundsException, IllegalArgumentException {
        if (key != null){
            // The tag is compared as 0..255 via & 0xFF, since a signed byte would make 237 and 238
            // negative.
            final byte b0 = (byte)this.bytes.get(key.value++);
            switch(b0 & 0xFF){
                // Tag 237 is followed by a big-endian 16-bit value (0..65535), three bytes in all.
                case 237: {
                    final byte b1 = (byte)this.bytes.get(key.value++);
                    final byte b2 = (byte)this.bytes.get(key.value++);
                    final int result = (
                                    ((b1 & 0xFF) << 8) |
                                    (b2 & 0xFF)
                    );
                    return result;
                }
                // Tag 238 is followed by a full big-endian int, five bytes in all.
                case 238:
                    final byte b1 = (byte)this.bytes.get(key.value++);
                    final byte b2 = (byte)this.bytes.get(key.value++);
                    final byte b3 = (byte)this.bytes.get(key.value++);
                    final byte b4 = (byte)this.bytes.get(key.value++);
                    final int result = (
                                    (b1 & 0xFF) << 24 |
                                    ((b2) & 0xFF) << 16 |
                                    ((b3) & 0xFF) << 8 |
                                    (b4 & 0xFF)
                    );
                    return result;
            }
            if ((b0 & 0xFF) < 237){
                return b0 & 0xFF;
            }
            // The remaining tags hold the high 4 bits in their low nibble, plus one more byte,
            // offset by 237; e.g. 0xF2 0xFB gives 237 + (2 << 8) + 251 = 1000.
            final byte b1 = (byte)this.bytes.get(key.value++);
            return 237 + ((b0 & 0xF) << 8) + (b1 & 0xFF);
        }
        throw new IllegalArgumentException("null cursor are not valid for CompressedIntVector.at");
    }

    public final int readSigned(final IntKey key) throws IndexOutOfBoundsException, IllegalArgumentException {
        if (key != null){
            final byte b0 = (byte)this.bytes.get(key.value++);
            switch(b0 & 0xFF){
                // b1 is left unmasked so its sign survives the shift, and the short cast
                // sign-extends; e.g. 0xEC 0x78 decodes to -5000.
                case 221: {// short
                    final byte b1 = (byte)this.bytes.get(key.value++);
                    final byte b2 = (byte)this.bytes.get(key.value++);
                    final short result = (short)(
                            (b1 << 8) |
                                    (b2 & 0xFF)
                    );
                    return result;
                }
                case 222: // full
                    final byte b1 = (byte)this.bytes.get(key.value++);
                    final byte b2 = (byte)this.bytes.get(key.value++);
                    final byte b3 = (byte)this.bytes.get(key.value++);
                    final byte b4 = (byte)this.bytes.get(key.value++);
                    final int result = (
                            b1 << 24 |
                                    ((b2) & 0xFF) << 16 |
                                    ((b3) & 0xFF) << 8 |
                                    (b4 & 0xFF)
                    );
                    return result;
            }
            // Tags 240..255 are the two-byte negative form; e.g. 241 then 133 gives -111 - 256 -
            // 133 = -500.
            if ((b0 & 0xFF) >= 240){
                return -111 - ((b0&0xF) << 8) - (this.bytes.get(key.value++) & 0xFF);
            }else if ((b0 & 0xFF) >= 224){
                // Tags 224..239 cover 111..4206; e.g. 224 then 189 gives 300.
                return 111 + (this.bytes.get(key.value++) & 0xFF) + ((b0 & 0xF) << 8);
            }else if ((b0 & 0xFF) >= 111){
                // Tags 111..220 decode to -1..-110; e.g. 115 gives -5. Tags 221 and 222 never get
                // here because the switch has already returned.
                return 110 - (b0 & 0xFF);
            }
            return b0 & 0xFF;
        }
        throw new IllegalArgumentException("null cursor are not valid for CompressedIntVector.at");
    }


    /**
     * Picks the shortest form: 0..236 takes one byte, 237..4332 two, 4333..65535 three, and
     * anything larger five. A negative value appends nothing and throws.
     */
    public final void writeUnsigned(int val){
        if (val > 65535){
            bytes.add((byte)238);// 238 (1110_1110)
            bytes.add((byte)(val >> 24));
            bytes.add((byte)(val >> 16 & 0xFF));
            bytes.add((byte)(val >> 8 & 0xFF));
            bytes.add((byte)(val & 0xFF));
            return;
        }
        if (val > 4332){
            bytes.add((byte)(int)237);// 237 (1110_1101)
            bytes.add((byte)(val >> 8));
            bytes.add((byte)(val & 0xFF));
            return;
        }
        if (val > 236){
            // Subtracting 237 leaves 0..4095, which fits the low nibble of a 240..255 tag plus one
            // byte; e.g. 1000 becomes 763, written as 0xF2 0xFB.
            val -= 237;
            bytes.add((byte)((val >> 8) | 0xF0));//240 (1111_0000)
            bytes.add((byte)(val & 0xFF));
            return;
        }
        if (val >= 0){
            bytes.add((byte)val);
            return;
        }
        throw new RuntimeException("pushUnsigned signed value");
    }

    /**
     * Ranges: 0..110 take one byte, 111..4206 two (tags 224..239), up to 32767 tag 221, and larger
     * tag 222. Negatives: -1..-110 take one byte (111..220), down to -4206 two (tags 240..255),
     * down to -32768 tag 221, and the rest tag 222.
     */
    public final void writeSigned(int val){
        if (val > 32767){
            bytes.add((byte)222);//222 (1101_1110)
            bytes.add((byte)(val >> 24));
            bytes.add((byte)(val >> 16 & 0xFF));
            bytes.add((byte)(val >> 8 & 0xFF));
            bytes.add((byte)(val & 0xFF));
            return;
        }
        if (val > 4206){
            bytes.add((byte)(int)221);//221 (1101_1101)
            bytes.add((byte)(val >> 8));
            bytes.add((byte)(val & 0xFF));
            return;
        }
        if (val > 110){
            // This leaves 0..4095; e.g. 300 becomes 189, written as 0xE0 0xBD.
            val = val - 111;
            bytes.add((byte)((val >> 8) | 0xE0));// 224 (1110_0000)
            bytes.add((byte)(val & 0xFF));
            return;
        }
        if (val >= 0){
            bytes.add((byte)val);
            return;
        }//negative tags
        if (val >= -110){
            // Maps -1..-110 onto 111..220; e.g. -5 becomes 115.
            bytes.add((byte)(110 - val));
            return;
        }
        if (val >= -4206){
            // Negating and subtracting 111 maps -111..-4206 onto 0..4095; e.g. -500 becomes 389,
            // written as 0xF1 0x85.
            val = -val - 111;
            bytes.add((byte)((val >> 8) | 0xF0));// 240 (1111_0000)
            bytes.add((byte)(val & 0xFF));
            return;
        }
        if (val >= -32768){
            bytes.add((byte)221);//221 (1101_1101)
            // Shares tag 221 with the positive 16-bit form; readSigned's short cast restores the
            // sign.
            bytes.add((byte)((short)val >> 8));
            bytes.add((byte)(val & 0xFF));
            return;
        }
        bytes.add((byte)222);//222 (1101_1110)
        bytes.add((byte)(val >> 24));
        bytes.add((byte)(val >> 16 & 0xFF));
        bytes.add((byte)(val >> 8 & 0xFF));
        bytes.add((byte)(val & 0xFF));
    }

    /**
     * This is the underlying vector's size in bytes, not a count of values, since each value takes
     * 1 to 5 bytes.
     */
    public final int size(){
        return this.bytes.size;
    }


}
