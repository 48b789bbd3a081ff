package unnamed;

import java.io.IOException;

/**
 * Decoder that handle header of binary file.<br>
 * Header contain flags of settings, map state and logger.<br>
 */
public final class WcfHeaderDecoder {
	/**
	 * The reader is checked non-null once at construction, so decode does not recheck it.
	 */
	private WcfInputStream reader;

	/**
	 * Constructs a new instance of class WcfHeaderDecoder for given
	 * input stream.
	 *
	 * @param reader
	 *            the input stream to read from.
	 */
	public WcfHeaderDecoder(final WcfInputStream reader)
			throws NullPointerException {
		if (reader == null) {
			throw new NullPointerException(
					"null pointer passed to WCFHeaderDecoder");
		}
		this.reader = reader;
	}

	/**
	 * decodes all available header entries and returns a state assembled from
	 * them.
	 * 
	 * @return state with the flags found in the header
	 * 
	 * @throws ImportException
	 *             if an entry is found that is not mapped (properly), or if an
	 *             entry has an invalid or unknown type.
	 * 
	 * @throws IOException
	 *             if something goes wrong reading the header. from the
	 *             underlying stream.
	 */
	public final AppState2 decode() throws ImportException, IOException {
		// The first int32 is the number of attribute codes that follow. A zero or negative count
		// reads nothing more and yields a default state.
		final int attribute_num = (int) reader.readInt32();
		int attribute;

		AppState2 state = new AppState2();

		if (attribute_num == 0) {
			return state;
		}

		// Each code sets one flag in settings, mapState or logger. Repeated codes are harmless.
		// Codes 0-28 plus 40, 41, 44 and 64 go to settings; 29-33 and 55 go to mapState; 34-38 and
		// 57 go to logger.
		for (int i = 0; i < attribute_num; i++) {
			attribute = (int) reader.readInt32();
			switch (attribute) {
				case 0:
					state.settings.attribute0 = true;
					break;
				case 1:
					state.settings.attribute1 = true;
					break;
				case 2:
					state.settings.attribute2 = true;
					break;
				case 3:
					state.settings.attribute3 = true;
					break;
				case 4:
					state.settings.attribute4 = true;
					break;
				case 5:
					state.settings.attribute5 = true;
					break;
				case 6:
					state.settings.attribute6 = true;
					break;
				case 7:
					state.settings.attribute7 = true;
					break;
				case 8:
					state.settings.attribute8 = true;
					break;
				case 9:
					state.settings.attribute9 = true;
					break;
				case 10:
					state.settings.attribute10 = true;
					break;
				case 11:
					state.settings.attribute11 = true;
					break;
				case 12:
					state.settings.attribute12 = true;
					break;
				case 13:
					state.settings.attribute13 = true;
					break;
				case 14:
					state.settings.attribute14 = true;
					break;
				case 15:
					state.settings.attribute15 = true;
					break;
				case 16:
					state.settings.attribute16 = true;
					break;
				case 17:
					state.settings.attribute17 = true;
					break;
				case 18:
					state.settings.attribute18 = true;
					break;
				case 19:
					state.settings.attribute19 = true;
					break;
				case 20:
					state.settings.attribute20 = true;
					break;
				case 21:
					state.settings.attribute21 = true;
					break;
				case 22:
					state.settings.attribute22 = true;
					break;
				case 23:
					state.settings.attribute23 = true;
					break;
				case 24:
					state.settings.attribute24 = true;
					break;
				case 25:
					state.settings.attribute25 = true;
					break;
				case 26:
					state.settings.attribute26 = true;
					break;
				case 27:
					state.settings.attribute27 = true;
					break;
				case 28:
					state.settings.attribute28 = true;
					break;
				case 29:
					state.mapState.attribute29 = true;
					break;
				case 30:
					state.mapState.attribute30 = true;
					break;
				case 31:
					state.mapState.attribute31 = true;
					break;
				case 32:
					state.mapState.attribute32 = true;
					break;
				case 33:
					state.mapState.attribute33 = true;
					break;
				case 34:
					state.logger.attribute34 = true;
					break;
				case 35:
					state.logger.attribute35 = true;
					break;
				case 36:
					state.logger.attribute36 = true;
					break;
				case 37:
					state.logger.attribute37 = true;
					break;
				case 38:
					state.logger.attribute38 = true;
					break;
				case 40:
					state.settings.attribute40 = true;
					break;
				case 41:
					state.settings.attribute41 = true;
					break;
				case 44:
					state.settings.attribute44 = true;
					break;
				case 55:
					state.mapState.attribute55 = true;
					break;
				case 57:
					state.logger.attribute57 = true;
					break;
				case 64:
					state.settings.attribute64 = true;
					break;
				// Any other code, including 39, aborts the whole decode. Flags already read are
				// lost with the discarded state.
				default:
					throw new ImportException("unknown attribute " + attribute);
			}
		}
		return state;
	}
}
