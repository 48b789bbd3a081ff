package unnamed;

/**
 * Offers a URL encoding method.
 */

public final class UrlEncoder {
	/**
	 * Encodes given String in ISO-8859-1.
	 * 
	 * @param s
	 *            The string to encode.
	 * @return Returns encoded string.
	 */
    public static String encode(String s) {
 		// If the charset is not supported or encoding fails, the input is returned unencoded.
 		try {
   			return encodeWith(s, "ISO-8859-1");
  		} catch(Exception e) {
   			return s; 
  		}
 	}
	
	/**
	 * Encodes given String in the specified character set.
	 * 
	 * @param s
	 *            The string to encode.
	 * @param charset
	 *            The character set.
	 * @return Returns encoded string.
	 */
	private static String encodeWith(String s, String charset)
		throws Exception {
		// pad is the scan position and start is the beginning of the run that has not been copied
		// yet.
		int pad = 0, start = 0;
		int maxLength = s.length();
		StringBuffer out = new StringBuffer(maxLength);
		while (true) {
			// unreserved characters are copied unchanged
			if (pad < maxLength && isUnreserved(s.charAt(pad))) {
				pad++;
				continue;
			}
			out.append(s.substring(start, pad));
			if (pad >= maxLength) {
				break;
			}
			if (s.charAt(pad) == ' ') {
				// replace space with "+" 
				out.append('+');
				pad++;
			} else {
				start = pad;
				// go through the characters that need encoding
				while (pad < maxLength) {
					char c = s.charAt(pad);
					if (c == ' ' || isUnreserved(c)) {
						break;
					}
					pad++;
				}
				String block = s.substring(start, pad);
				// The whole run of reserved characters is turned into bytes at once; in ISO-8859-1
				// each character is one byte, for example 'é' becomes %E9.
				byte[] source = block.getBytes(charset);

				for (int i = 0; i < source.length; i++) {
					out.append('%');
					byte c = source[i];
					// Masking with 0xF0 before the shift keeps negative bytes in range 0 to 15 for
					// the hex lookup.
					out.append("0123456789ABCDEF".charAt((c & 0xF0) >> 4));
					out.append("0123456789ABCDEF".charAt((c & 0x0F)));
				}
			}
			start = pad;
		}
		return out.toString();

	}

	private static boolean isUnreserved(char c) {
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
				|| (c >= '0' && c <= '9') || (c == '-') || (c == '_')
				|| (c == '.') || (c == '*')) {
			return true;
		} else
			return false;

	}

	private UrlEncoder() {
	}


}
