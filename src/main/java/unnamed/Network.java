/*
 * Reads a binary map-style resource that must begin with the "@WGC" header, and serves its frames,
 * groups, tiles and image table. load() must run first. It makes one pass over every frame and
 * keeps only each frame's start position and its record counts. It then reads the group masks and
 * conditions, the tile contours, the optional extras, the image part table, the optional physics
 * block and the index table. findFrame picks a frame by comparing scale limits, and loadFrame
 * jumps back to that frame's position and fills the parallel frame and hit vectors. Both methods
 * move the one shared reader, so its position has no meaning between calls. checkCollision and
 * checkMask test a frame record's group against the EdgeStore flags of one edge.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Network {

	/**
	 * These eight vectors are parallel columns filled by loadFrame from type-1 records, so index i
	 * in each refers to the same record.
	 */
	public IntVector frameIdList = new IntVector();
	public IntVector frameXList = new IntVector();
	public IntVector frameYList = new IntVector();
	public IntVector frameFlagList = new IntVector();
	public IntVector frameTypeList = new IntVector();
	public IntVector frameWidthList = new IntVector();
	public IntVector frameHeightList = new IntVector();
	public IntVector frameImageList = new IntVector();
	/**
	 * frameTimeList gets every listed value of the type-2 records, and frameSoundList repeats that
	 * record's id beside each one, so both always have the same length.
	 */
	public IntVector frameTimeList = new IntVector();
	public IntVector frameSoundList = new IntVector();
	/**
	 * Filled from type-3 records: hitXList holds each listed value, and the other five lists
	 * repeat the record's five leading fields in order. So hitYList gets the first field and
	 * hitFlagList the fifth.
	 */
	public IntVector hitXList = new IntVector();
	public IntVector hitYList = new IntVector();
	public IntVector hitWidthList = new IntVector();
	public IntVector hitHeightList = new IntVector();
	public IntVector hitIdList = new IntVector();
	public IntVector hitFlagList = new IntVector();
	/**
	 * Parallel lookup table searched by findImageIndex: each entry pairs a major and a minor key
	 * part with an image index.
	 */
	public IntVector partXList = new IntVector();
	public IntVector partYList = new IntVector();
	public IntVector partImageList = new IntVector();

	/**
	 * Set only when the extras flag read in load() is exactly 1; otherwise it keeps its earlier
	 * contents.
	 */
	public int[] extraValues = new int[6];

	/**
	 * One entry per group, read as three ints per group; checkCollision and checkMask index all
	 * three with a frame record's image value.
	 */
	public int[] flagMasks;
	public int[] leftConditions;
	public int[] rightConditions;

	/**
	 * Edge store queried by checkCollision, checkMask and checkConditions, with the caller's edge
	 * index.
	 */
	public EdgeStore state;
	/**
	 * Single cursor shared by load, findFrame and loadFrame; each of them sets position before
	 * reading, so none depends on where another left it.
	 */
	private ResourceReader reader;
	/**
	 * Read from the header and used by currentValue as an index into indexTable.
	 */
	private int currentIndex;

	public int columns;
	public int rows;
	public int tileSize;
	public boolean hasExtra;

	/**
	 * These ten values come from the trailer after a frame's records; load skips them and
	 * loadFrame stores them.
	 */
	public int speedA;
	public int speedB;
	public int offsetA;
	public int offsetB;
	public int sizeA;
	public int sizeB;
	public int rangeA;
	public int rangeB;
	public boolean loop = false;

	public boolean ready;
	/**
	 * One TileGrid per tile record, in file order; getGroup indexes into it.
	 */
	public PVector groups = new PVector();

	private int[] indexTable;
	/**
	 * Per-frame counts from the first pass in load(), used by loadFrame to presize the vectors.
	 */
	private int[] spriteCounts;
	/**
	 * linkCounts sums the listed entries of type-2 records, not the records themselves;
	 * triggerCounts does the same for type-3.
	 */
	private int[] linkCounts;
	private int[] triggerCounts;
	/**
	 * Start position of each frame, which is the position of its leading scale-limit int.
	 */
	private int[] frameOffsets;

	public int groupCount;
	public boolean hasExtras;
	public boolean hasPhysics;
	public boolean flagA;
	public boolean flagB;
	public boolean flagC;
	public int valueA;
	public int valueB;
	public int valueC;
	public int valueD;
	public boolean flagD;
	/**
	 * The longest scale bar the map draws, in pixels.
	 */
	public int scaleBarWidth = 60;

	/**
	 * Opening the resource is all that happens here; nothing is parsed until load() is called.
	 */
	public Network(String name, EdgeStore state) throws IOException {
		reader = new ResourceReader(name);
		this.state = state;
	}

	/**
	 * Returns false when the header does not match or any read throws an IOException. Fields
	 * filled before the failure keep their values.
	 */
	public final boolean load() {
		try {
			String header = reader.readString();
			if (!"@WGC".equals(header)) {
				return false;
			}
			currentIndex = reader.readShort();
			int frameCount = reader.readShort();
			frameOffsets = new int[frameCount];
			spriteCounts = new int[frameCount];
			linkCounts = new int[frameCount];
			triggerCounts = new int[frameCount];
			for (int i = 0; i < frameCount; i ++) {
				// The position is taken before the leading int, so later code can read the scale
				// limit from here and loadFrame can re-parse the whole frame.
				frameOffsets[i] = reader.position;
				reader.readInt();
				int recordCount = reader.readShort();
				int spriteCount = 0;
				int linkCount = 0;
				int triggerCount = 0;
				// first pass only counts records, contents are read in loadFrame
				for (int j = 0; j < recordCount; j ++) {
					int type = reader.readShort();
					// Every record starts with a type short. Type 1 is eight shorts, and a type
					// other than 1, 2 or 3 consumes nothing beyond its type.
					if (type == 1) {
						reader.readShort();
						reader.readShort();
						reader.readShort();
						reader.readShort();
						reader.readShort();
						reader.readShort();
						reader.readShort();
						reader.readShort();
						spriteCount ++;
					} else if (type == 2) {
						reader.readShort();
						// For example, two type-2 records with 3 and 4 entries give this frame a
						// linkCount of 7.
						int count = reader.readShort();
						for (int k = 0; k < count; k ++) {
							reader.readShort();
						}
						linkCount += count;
					} else if (type == 3) {
						reader.readShort();
						reader.readShort();
						reader.readShort();
						reader.readShort();
						reader.readShort();
						int count = reader.readShort();
						for (int k = 0; k < count; k ++) {
							reader.readShort();
						}
						triggerCount += count;
					}
				}
				// These ten trailer shorts are the values loadFrame stores into speedA through
				// ready, in the same order.
				reader.readShort();
				reader.readShort();
				reader.readShort();
				reader.readShort();
				reader.readShort();
				reader.readShort();
				reader.readShort();
				reader.readShort();
				reader.readShort();
				reader.readShort();
				spriteCounts[i] = spriteCount;
				linkCounts[i] = linkCount;
				triggerCounts[i] = triggerCount;
			}
			groupCount = reader.readShort();
			flagMasks = new int[groupCount];
			leftConditions = new int[groupCount];
			rightConditions = new int[groupCount];
			for (int i = 0; i < groupCount; i ++) {
				flagMasks[i] = reader.readInt();
				leftConditions[i] = reader.readInt();
				rightConditions[i] = reader.readInt();
			}
			columns = reader.readShort();
			rows = reader.readShort();
			tileSize = reader.readShort();
			int yes = reader.readShort();
			// True only for exactly 1; any other value, 2 included, counts as false.
			hasExtra = yes == 1;
			int tileCount = reader.readShort();
			for (int i = 0; i < tileCount; i ++) {
				TileGrid tile = new TileGrid();
				tile.width = reader.readShort();
				tile.height = reader.readShort();
				tile.fullyLoaded = reader.readShort() != 0;
				// Each contour is a count of x,y short pairs followed by its anchor position.
				int contourCount = reader.readShort();
				for (int j = 0; j < contourCount; j ++) {
					int count = reader.readShort();
					Contour contour = new Contour();
					contour.xs = new IntVector(count);
					contour.ys = new IntVector(count);
					for (int k = 0; k < count; k ++) {
						contour.xs.add(reader.readShort());
						contour.ys.add(reader.readShort());
					}
					contour.anchorX = reader.readShort();
					contour.anchorY = reader.readShort();
					tile.addTile(contour);
				}
				groups.add(tile);
			}
			// This local shadows the field of the same name, which is why both branches assign
			// this.hasExtras explicitly.
			int hasExtras = reader.readShort();
			if (hasExtras == 1) {
				this.hasExtras = true;
				extraValues[0] = reader.readShort();
				extraValues[1] = reader.readShort();
				extraValues[2] = reader.readShort();
				extraValues[3] = reader.readShort();
				extraValues[4] = reader.readShort();
				extraValues[5] = reader.readShort();
			} else {
				this.hasExtras = false;
			}
			int partCount = reader.readShort();
			partXList.ensureCapacity(partCount);
			partYList.ensureCapacity(partCount);
			partImageList.ensureCapacity(partCount);
			for (int i = 0; i < partCount; i ++) {
				partXList.add(reader.readShort());
				partYList.add(reader.readShort());
				partImageList.add(reader.readShort());
			}
			// The physics block is nine shorts: three flags, one short that is read and dropped,
			// four values and a last flag.
			int hasPhysics = reader.readShort();
			if (hasPhysics == 1) {
				this.hasPhysics = true;
				flagA = reader.readShort() == 1;
				flagB = reader.readShort() == 1;
				flagC = reader.readShort() == 1;
				reader.readShort();
				valueA = reader.readShort();
				valueB = reader.readShort();
				valueC = reader.readShort();
				valueD = reader.readShort();
				flagD = reader.readShort() == 1;
			} else {
				this.hasPhysics = false;
			}
			int indexCount = reader.readShort();
			indexTable = new int[indexCount];
			for (int i = 0; i < indexCount; i ++) {
				indexTable[i] = reader.readInt();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Indexes indexTable directly, so it throws if currentIndex from the header is outside the
	 * table; getValue instead returns 0, for example getValue(-1) is 0.
	 */
	public final int currentValue() {
		return indexTable[currentIndex];
	}
	
	public final int getValue(int index) {
		if (index < 0 || index >= indexTable.length) {
			return 0;
		}
		return indexTable[index];
	}

	/**
	 * Returns the first frame i whose limit is above the expected value (or -1) while frame i-1's
	 * limit is at or below it (or -1). For limits 100, 200, -1: expected 150 gives 1, expected 250
	 * gives 2, and expected 50 gives 0. It also returns 0 when there are fewer than two frames or
	 * when any exception is swallowed.
	 */
	public final int findFrame(PointVisitor projection) {
		// The target scale comes from the projection's ratio through a FixedMath multiply and
		// rounding.
		int expected = FixedMath.roundToInt(FixedMath.multiply(409600, projection.ratio));
		try {
			// each frame starts with its scale limit, -1 meaning unbounded
			for (int i = 1; i < frameOffsets.length; i++) {
				reader.position = frameOffsets[i];
				int current = reader.readInt();
				reader.position = frameOffsets[i - 1];
				int previous = reader.readInt();
				if ((-1 == current || current > expected)
					&& (-1 == previous || previous <= expected)) {
					return i;
				}
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Requires load() to have succeeded and frame to be a valid index, since the count arrays are
	 * indexed before the try. An exception while parsing is swallowed, which leaves the lists
	 * partly filled and the trailer fields holding the values of an earlier frame.
	 */
	public final void loadFrame(int frame) {
		int count = spriteCounts[frame];
		frameIdList.clear();
		frameIdList.ensureCapacity(count);
		frameXList.clear();
		frameXList.ensureCapacity(count);
		frameYList.clear();
		frameYList.ensureCapacity(count);
		frameFlagList.clear();
		frameFlagList.ensureCapacity(count);
		frameTypeList.clear();
		frameTypeList.ensureCapacity(count);
		frameWidthList.clear();
		frameWidthList.ensureCapacity(count);
		frameHeightList.clear();
		frameHeightList.ensureCapacity(count);
		frameImageList.clear();
		frameImageList.ensureCapacity(count);
		int linkCount = linkCounts[frame];
		frameTimeList.clear();
		frameTimeList.ensureCapacity(linkCount);
		frameSoundList.clear();
		frameSoundList.ensureCapacity(linkCount);
		int triggerCount = triggerCounts[frame];
		hitXList.clear();
		hitXList.ensureCapacity(triggerCount);
		hitYList.clear();
		hitYList.ensureCapacity(triggerCount);
		hitWidthList.clear();
		hitWidthList.ensureCapacity(triggerCount);
		hitHeightList.clear();
		hitHeightList.ensureCapacity(triggerCount);
		hitIdList.clear();
		hitIdList.ensureCapacity(triggerCount);
		hitFlagList.clear();
		hitFlagList.ensureCapacity(triggerCount);
		try {
			// Skips the leading scale limit, which findFrame reads instead.
			reader.position = frameOffsets[frame];
			reader.readInt();
			int recordCount = reader.readShort();
			for (int i = 0; i < recordCount; i ++) {
				int type = reader.readShort();
				if (type == 1) {
					// The file order is image, id, x, y, flag, type, width, height, which differs
					// from the order of the field declarations.
					frameImageList.add(reader.readShort());
					frameIdList.add(reader.readShort());
					frameXList.add(reader.readShort());
					frameYList.add(reader.readShort());
					frameFlagList.add(reader.readShort());
					frameTypeList.add(reader.readShort());
					frameWidthList.add(reader.readShort());
					frameHeightList.add(reader.readShort());
				} else if (type == 2) {
					int id = reader.readShort();
					int count2 = reader.readShort();
					for (int j = 0; j < count2; j ++) {
						frameTimeList.add(reader.readShort());
						frameSoundList.add(id);
					}
				} else if (type == 3) {
					int skip = reader.readShort();
					int x = reader.readShort();
					int y = reader.readShort();
					int width = reader.readShort();
					int height = reader.readShort();
					int count2 = reader.readShort();
					for (int j = 0; j < count2; j ++) {
						hitXList.add(reader.readShort());
						hitYList.add(skip);
						hitWidthList.add(x);
						hitHeightList.add(y);
						hitIdList.add(width);
						hitFlagList.add(height);
					}
				}
			}
			// Trailer values; the two flags count as true only when exactly 1.
			speedA = reader.readShort();
			speedB = reader.readShort();
			offsetA = reader.readShort();
			offsetB = reader.readShort();
			sizeA = reader.readShort();
			sizeB = reader.readShort();
			rangeA = reader.readShort();
			rangeB = reader.readShort();
			int test = reader.readShort();
			loop = test == 1;
			test = reader.readShort();
			if (test == 1) {
				ready = true;
			} else {
				ready = false;
			}
		} catch (Exception e) {
		}
	}

	public final int getSpriteCount(int i) {
		return spriteCounts[i];
	}

	public final int getLinkCount(int i) {
		return linkCounts[i];
	}

	public final int getTriggerCount(int i) {
		return triggerCounts[i];
	}

	public final int getFrameFlag(int i) {
		return frameFlagList.get(i);
	}

	public final int getFrameX(int i) {
		return frameXList.get(i);
	}

	public final int getFrameY(int i) {
		return frameYList.get(i);
	}

	public final int getFrameId(int i) {
		return frameIdList.get(i);
	}

	public final int getFrameTime(int i) {
		return frameTimeList.get(i);
	}

	public final int getFrameSound(int i) {
		return frameSoundList.get(i);
	}

	public final int getHitX(int i) {
		return hitXList.get(i);
	}

	public final int getHitY(int i) {
		return hitYList.get(i);
	}

	public final int getHitWidth(int i) {
		return hitWidthList.get(i);
	}

	public final int getHitHeight(int i) {
		return hitHeightList.get(i);
	}

	public final int getHitId(int i) {
		return hitIdList.get(i);
	}

	public final int getHitFlag(int i) {
		return hitFlagList.get(i);
	}

	/**
	 * True for any nonzero type value.
	 */
	public final boolean hasFrameType(int i) {
		return frameTypeList.get(i) != 0;
	}

	public final int getFrameType(int i) {
		return frameTypeList.get(i);
	}

	public final int getFrameWidth(int i) {
		return frameWidthList.get(i);
	}

	public final int getFrameHeight(int i) {
		return frameHeightList.get(i);
	}

	public final int getExtra(int i) {
		return extraValues[i];
	}

	/**
	 * Returns null for indexes at or past the number of tile records.
	 */
	public final TileGrid getGroup(int frame) {
		if (frame >= groups.size) {
			return null;
		} else {
			return (TileGrid)groups.get(frame);
		}
	}

	/**
	 * The frame's image value selects the group. The bit tested is the edge's lane count minus
	 * one, so 2 lanes test mask & 2. Every left condition must then hold true and every right
	 * condition must hold false.
	 */
	public final boolean checkCollision(int frame, int edgeIndex) {
		int imageId = frameImageList.get(frame);
		// A lane count of 0 gives a shift of -1, which Java reduces to bit 31.
		int push = state.getLanes(edgeIndex) - 1;
		int mask = flagMasks[imageId];
		boolean collision = (mask & (1 << push)) != 0;
		if (!collision) {
			return false;
		}
		int value = leftConditions[imageId];
		if (!checkConditions(value, true, edgeIndex)) {
			return false;
		}
		value = rightConditions[imageId];
		if (!checkConditions(value, false, edgeIndex)) {
			return false;
		}
		return true;
	}

	/**
	 * Same test as checkCollision, except that the caller gives the mask bit number directly
	 * instead of deriving it from the lane count.
	 */
	public final boolean checkMask(int frame, int edgeIndex, int muMask) {
		int imageId = frameImageList.get(frame);
		int mask = flagMasks[imageId];
		boolean hasBit = (mask & (1 << muMask)) != 0;
		if (!hasBit) {
			return false;
		}
		int value = leftConditions[imageId];
		if (!checkConditions(value, true, edgeIndex)) {
			return false;
		}
		value = rightConditions[imageId];
		if (!checkConditions(value, false, edgeIndex)) {
			return false;
		}
		return true;
	}

	// every set bit selects an edge property that must equal check
	private boolean checkConditions(int value, boolean check, int muMask) {
		// muMask receives the edge index. A set bit with no case leaves current unchanged, so it
		// repeats the previous bit's result. When it is the lowest set bit, it fails, because
		// current starts as !check.
		boolean current = !check;
		if (value == 0) {
			return true;
		}
		for (int bit = 0; bit < 24; bit++) {
			if ((value & (1 << bit)) != 0) {
				switch (bit) {
				case 0:
					current = state.isPassable(muMask);
					break;
				case 1:
					current = state.isClosed(muMask);
					break;
				case 2:
					current = state.isBlocked(muMask);
					break;
				case 8:
					current = state.isOneWay(muMask);
					break;
				case 9:
					current = state.isNoTrucks(muMask);
					break;
				case 10:
					current = state.isSlippery(muMask);
					break;
				case 11:
					current = state.isRoundabout(muMask);
					break;
				case 13:
					current = state.isHighway(muMask);
					break;
				case 14:
					current = state.isTunnel(muMask);
					break;
				case 15:
					current = state.isPrivate(muMask);
					break;
				case 16:
					current = state.isArea(muMask);
					break;
				case 17:
					current = state.isCycleway(muMask);
					break;
				case 18:
					// Bit 18 is inverted: it holds when the edge is not unpaved.
					current = !state.isUnpaved(muMask);
					break;
				case 19:
					current = state.isRestricted(muMask);
					break;
				case 20:
					current = state.isWrongWay(muMask);
					break;
				case 21:
					// Bit 21 needs both times to be -1, while bit 22 accepts -1 or -2 for each
					// time separately.
					current = (state.getBackwardTime(muMask) == -1)
					&& (state.getForwardTime(muMask) == -1);
					break;
				case 22:
					current = (state.getBackwardTime(muMask) == -1 || state
					.getBackwardTime(muMask) == -2)
					&& (state.getForwardTime(muMask) == -1 || state
					.getForwardTime(muMask) == -2);
					break;
				case 23:
					current = state.isForward(muMask);
					break;
				default:
					break;
				}
				if (check != current) {
					return false;
				}
			}
		}
		return true;
	}

	public final Image getImage(short key) {
		// Indexes ImageBank.images with whatever findImageIndex returns, including its fallback of
		// 4.
		return ImageBank.images[findImageIndex(key)];
	}

	public final int findImageIndex(short key) {
		// The major part comes from MathUtil.categoryOf and the minor part is the key's low byte.
		// For key 0x0105 the minor part is 5. An exact pair is searched first, then the same major
		// part with minor 0, and the result is 4 when neither is found.
		int xs = MathUtil.categoryOf(key);
		int ys = key & 0xFF;
		for (int i = 0; i < partXList.size; i++) {
			if (xs == partXList.get(i) && ys == partYList.get(i)) {
				return partImageList.get(i);
			}
		}
		// fall back to the entry registered for minor value 0
		for (int i = 0; i < partXList.size; i++) {
			if (xs == partXList.get(i) && 0 == partYList.get(i)) {
				return partImageList.get(i);
			}
		}
		return 4;
	}
}
