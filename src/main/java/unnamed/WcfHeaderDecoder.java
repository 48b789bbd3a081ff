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
	public final WcfHeader decode() throws ImportException, IOException {
		// The first int32 is the number of attribute codes that follow. A zero or negative count
		// reads nothing more and yields a default state.
		final int attribute_num = (int) reader.readInt32();
		int attribute;

		WcfHeader state = new WcfHeader();

		if (attribute_num == 0) {
			return state;
		}

		// Each code sets one flag in settings, mapState or logger. Repeated codes are harmless.
		// Codes 0-28 plus 40, 41, 44 and 64 go to settings; 29-33 and 55 go to mapState; 34-38 and
		// 57 go to logger.
		// The field each code sets, and what the chapters then carry, is listed in RouteSettings.
		for (int i = 0; i < attribute_num; i++) {
			attribute = (int) reader.readInt32();
			switch (attribute) {
				case 0:
					state.settings.readAttrH = true;
					break;
				case 1:
					state.settings.readAttrS = true;
					break;
				case 2:
					state.settings.readAttrT = true;
					break;
				case 3:
					state.settings.readBox = true;
					break;
				case 4:
					state.settings.readBounds = true;
					break;
				case 5:
					state.settings.idIndex = true;
					break;
				case 6:
					state.settings.adjacency = true;
					break;
				case 7:
					state.settings.readValueDelta = true;
					break;
				case 8:
					state.settings.streetNames = true;
					break;
				case 9:
					state.settings.roadNames = true;
					break;
				case 10:
					state.settings.nameStrings = true;
					break;
				case 11:
					state.settings.names = true;
					break;
				case 12:
					state.settings.readDelta = true;
					break;
				case 13:
					state.settings.tunnels = true;
					break;
				case 14:
					state.settings.revision = true;
					break;
				case 15:
					state.settings.times = true;
					break;
				case 16:
					state.settings.costs = true;
					break;
				case 17:
					state.settings.flags = true;
					break;
				case 18:
					state.settings.speedFactors = true;
					break;
				case 19:
					state.settings.heights = true;
					break;
				case 20:
					state.settings.speedBackward = true;
					break;
				case 21:
					state.settings.speeds = true;
					break;
				case 22:
					state.settings.speedForward = true;
					break;
				case 23:
					state.settings.restrictions = true;
					break;
				case 24:
					state.settings.accessFlags = true;
					break;
				case 25:
					state.settings.classes = true;
					break;
				case 26:
					state.settings.surfaces = true;
					break;
				case 27:
					state.settings.turns = true;
					break;
				case 28:
					state.settings.rules = true;
					break;
				case 29:
					state.mapState.avoidHighways = true;
					break;
				case 30:
					state.mapState.avoidSeasonal = true;
					break;
				case 31:
					state.mapState.avoidUnpaved = true;
					break;
				case 32:
					state.mapState.avoidFerries = true;
					break;
				case 33:
					state.mapState.avoidTunnels = true;
					break;
				case 34:
					state.logger.flagB = true;
					break;
				case 35:
					state.logger.flagF = true;
					break;
				case 36:
					state.logger.flagE = true;
					break;
				case 37:
					state.logger.flagC = true;
					break;
				case 38:
					state.logger.flagD = true;
					break;
				case 40:
					state.settings.tolls = true;
					break;
				case 41:
					state.settings.geometry = true;
					break;
				case 44:
					state.settings.edgeObjects = true;
					break;
				case 55:
					state.mapState.avoidTolls = true;
					break;
				case 57:
					state.logger.flagA = true;
					break;
				case 64:
					state.settings.edgeRefs = true;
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
