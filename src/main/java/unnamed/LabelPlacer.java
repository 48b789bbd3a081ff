/*
 * Draws text labels for groups of map points or paths and avoids overlaps through the occupancy
 * grid on screen. Each drawn label is first checked against that grid and then marked in it.
 * placeLabels centres a font-rendered label over the combined box of a group's points.
 * placeWrappedLabels either centres up to three lines of bitmap glyphs over a point group, or
 * joins the group's path pieces and writes the text along them. When writing along a path,
 * placeAlongPath fills the xPositions, yPositions and angles slots, which the fits and draw
 * methods then read and trim. chooseLabelSlope must run before drawTwoLineLabel, and pruneOverlaps
 * before drawThreeLineLabel, because those calls set glyphX, glyphY, baseAngle and the line
 * offsets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LabelPlacer {
    /**
     * Draws the multi-line text in placeLabel and supplies the clip rectangle that buildLabelPath
     * uses to size and cut long paths.
     */
    private Painter renderer;
    /**
     * Supplies the point source, font, line height, visible bounds, occupancy grid and image
     * drawing that every placement step works against.
     */
    public Screen screen;
    /**
     * Holds the joined polylines that buildLabelPath builds for one label. It is cleared at the
     * start of each placeWrappedLabels call and again for each label.
     */
    public PVector labelBuffer = new PVector();
    /**
     * Centre of the current label's box, in screen rows after the y mirroring done by the
     * placement methods.
     */
    public IntPoint anchor = new IntPoint();
    /**
     * Reused box. placeLabel and placeWrappedLabel grow it over a group's points, and
     * buildLabelPath sets it to the padded clip before splitting a path.
     */
    public CartesianBoundingBox scratchRect = new CartesianBoundingBox();
    /**
     * Path pieces of the current label before joining. groupIndices and pendingIndices hold
     * indices into this vector.
     */
    public PVector clusters = new PVector();
    /**
     * Receives each path from fillPath and is cleared after it is copied or split, so it starts
     * empty for the next point id.
     */
    public Polyline currentPath = new Polyline();
    /**
     * Gathers the points of one joined group before a copy of it goes into the output vector.
     */
    public Polyline mergedPath = new Polyline();
    /**
     * Indices of clusters forming the group being joined, in path order from first to last.
     * buildLabelPath calls ensureCapacity on it before each use.
     */
    public IntVector groupIndices = new IntVector(this.clusters.size);
    /**
     * Indices of clusters not yet put into any group. linkPaths removes each one as it joins a
     * group.
     */
    public IntVector pendingIndices = new IntVector(this.clusters.size);
    /**
     * Side of one square glyph cell. Every bitmap-glyph width, height and step in this class is
     * counted in it, and the font sheets are addressed in steps of it.
     */
    public static final int cellSize = FontImages.letterBlank.getWidth();
    /**
     * Height used to mirror projected y values into screen rows. It stays 0 when the constructor
     * gets a null Graphics.
     */
    private int clipHeight;
    /**
     * xPositions, yPositions and angles are parallel lists filled by placeAlongPath. Each glyph
     * slot has a centre point and the clamped angle of its segment.
     */
    public IntVector xPositions;
    public IntVector yPositions;
    public IntVector angles;
    /**
     * glyphX and glyphY hold the sample points on the straight run chosen by chooseLabelSlope. The
     * two- and three-line methods add per-line offsets to these points.
     */
    public IntVector glyphX;
    public IntVector glyphY;
    /**
     * Angle of the straight run found by chooseLabelSlope. It sets the glyph column for two- and
     * three-line labels and which offset set applies.
     */
    public int baseAngle;
    /**
     * One cell length rotated by 90 degrees more than baseAngle, which is the step from one text
     * line to the next across the run.
     */
    public int charDx;
    public int charDy;
    /**
     * A 4-pixel step in the same perpendicular direction as charDx, used as half the gap between
     * lines.
     */
    public int shadowDx;
    public int shadowDy;
    public int stepX;
    public int stepY;
    public int offsetX;
    public int offsetY;
    public int offsetX2;
    public int offsetY2;
    public int offsetX3;
    public int offsetY3;

    /**
     * Builds the painter on the given Graphics and reads its clip height once. Later setGraphics
     * calls do not change clipHeight.
     */
    public LabelPlacer(Graphics graphics, Screen screen) {
        new IntKey();
        new IntKey();
        this.xPositions = new IntVector();
        this.yPositions = new IntVector();
        this.angles = new IntVector();
        this.glyphX = new IntVector();
        this.glyphY = new IntVector();
        this.renderer = new Painter(graphics);
        if (null != graphics) {
            this.clipHeight = graphics.getClipHeight();
        }

        this.screen = screen;
    }

    /**
     * For each point group, takes the name of the group's first id and, if the name is not empty,
     * tries to centre it over the group. Groups whose text does not fit the screen, or whose area
     * is already taken, are skipped.
     */
    public final void placeLabels(PVector labels, PointVisitor projector, LabelContext labelInfo, int cacheKey) {
        int labelCount = labels.size;

        for(int labelIdx = 0; labelIdx < labelCount; ++labelIdx) {
            String name = "";
            // cacheKey 1 uses the primary name and 2 the secondary name. 3 tries the primary name
            // and falls back to the secondary when the primary is empty. Any other value leaves
            // the name empty, so that group draws nothing.
            switch (cacheKey) {
                case 1 -> name = this.screen.source.primaryName(((IntVector)labels.get(labelIdx)).get(0));
                case 2 -> name = this.screen.source.secondaryName(((IntVector)labels.get(labelIdx)).get(0));
                case 3 -> {
                    name = this.screen.source.primaryName(((IntVector)labels.get(labelIdx)).get(0));
                    if (name.equals("")) {
                        name = this.screen.source.secondaryName(((IntVector)labels.get(labelIdx)).get(0));
                    }
                }
                default -> {
                }
            }

            if (name.length() >= 1) {
                this.placeLabel((IntVector)labels.get(labelIdx), name, projector);
            }
        }

    }

    /**
     * Returns false when no point of the group projects to a valid box or the text box would pass
     * a screen edge. Otherwise it returns true, whether the text was drawn or skipped because the
     * occupancy grid already had that area.
     */
    private boolean placeLabel(IntVector pointIds, String labelText, PointVisitor visitor) {
        this.scratchRect.reset();
        int pointCount = pointIds.size;

        for(int idx = 0; idx < pointCount; ++idx) {
            int clusterAnchor;
            // Ids of -1 are gaps and add nothing to the box.
            if ((clusterAnchor = pointIds.get(idx)) != -1) {
                if (!this.scratchRect.valid) {
                    // The first valid point sets the field to the box the visitor returned. Later
                    // points are united into that same box.
                    this.scratchRect = visitor.visit(this.screen.source.locate(clusterAnchor));
                } else {
                    this.scratchRect.unite(visitor.visit(this.screen.source.locate(clusterAnchor)));
                }
            }
        }

        if (!this.scratchRect.valid) {
            return false;
        } else {
            this.scratchRect.centerInto(this.anchor);
            // Mirrors the box centre within clipHeight so it can be compared with the screen's top
            // and bottom bounds.
            this.anchor.y = this.clipHeight - this.anchor.y;
            int lineCount = 1;
            if (labelText.length() < 1) {
                return true;
            } else {
                // breakAtSpace adds at most one line break, so the text here is one or two lines.
                String multiLineText = breakAtSpace(labelText);
                int lineStart = multiLineText.indexOf("\n");
                int maxLineWidth = 0;

                int lineWidth;
                int lineEnd = 0;
                // Each newline found adds a line and measures the text before it with the screen
                // font. lineEnd moves past the newline so the next search and substring start on
                // the following line.
                for(; lineStart != -1; lineStart = multiLineText.indexOf("\n", lineEnd)) {
                    ++lineCount;
                    if ((lineWidth = this.screen.font.stringWidth(multiLineText.substring(lineEnd, lineStart))) > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }

                    lineEnd = lineStart + 1;
                }

                // The text after the last newline, or the whole text when there is none, is
                // measured here.
                if ((lineWidth = this.screen.font.stringWidth(multiLineText.substring(lineEnd))) > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }

                // The label box is the widest line by lineCount font lines, centred on anchor. Its
                // halves are compared with each screen edge in turn.
                int totalHeight = this.screen.lineHeight * lineCount;
                if (this.anchor.x - maxLineWidth / 2 < this.screen.left || this.anchor.x + maxLineWidth / 2 > this.screen.right || this.anchor.y - totalHeight / 2 < this.screen.top || this.anchor.y + totalHeight / 2 > this.screen.bottom) {
                    return false;
                } else {
                    // The text is drawn and its box marked only when the grid has no earlier label
                    // there. Marking after drawing keeps later labels out of this box.
                    if (!this.screen.occupancy.isOccupied(this.anchor.x - maxLineWidth / 2, this.anchor.y - totalHeight / 2, this.anchor.x + maxLineWidth / 2, this.anchor.y + totalHeight / 2)) {
                        this.renderer.drawAlignedText(multiLineText, this.anchor.x, this.anchor.y, 1, 1);
                        this.screen.occupancy.mark(this.anchor.x - maxLineWidth / 2, this.anchor.y - totalHeight / 2, this.anchor.x + maxLineWidth / 2, this.anchor.y + totalHeight / 2);
                    }

                    return true;
                }
            }
        }
    }

    /**
     * Like placeLabels, but point groups that the source marks as neither single nor multi are
     * treated as paths. Their pieces are joined and the text is written along them. Other groups
     * get a centred label made of bitmap glyphs.
     */
    public final void placeWrappedLabels(PVector labels, PointVisitor projector, LabelContext labelInfo, int cacheKey) {
        this.labelBuffer.clear();
        int labelCount = labels.size;

        for(int labelIdx = 0; labelIdx < labelCount; ++labelIdx) {
            int labelId = ((IntVector)labels.get(labelIdx)).get(0);
            String name = "";
            String name2 = "";
            // cacheKey 1 fills only name, 2 only name2 and 3 both. Any other value leaves both
            // empty, so the group is skipped.
            switch (cacheKey) {
                case 1 -> {
                    name = this.screen.source.primaryName(((IntVector)labels.get(labelIdx)).get(0));
                }
                case 2 -> {
                    name2 = this.screen.source.secondaryName(((IntVector)labels.get(labelIdx)).get(0));
                }
                case 3 -> {
                    name = this.screen.source.primaryName(((IntVector)labels.get(labelIdx)).get(0));
                    name2 = this.screen.source.secondaryName(((IntVector)labels.get(labelIdx)).get(0));
                }
            }

            if (name.length() >= 1 || name2.length() >= 1) {
                // Both the single and multi tests must be false before the path route is taken.
                if (!this.screen.source.isSingle(labelId) && !this.screen.source.isMulti(labelId)) {
                    this.buildLabelPath(this.labelBuffer, (IntVector)labels.get(labelIdx), projector);
                    this.placeLabelPair(this.labelBuffer, name, name2);
                } else {
                    // Only name goes to the centred route. With cacheKey 2, name is empty, so
                    // placeWrappedLabel computes the box and returns true without drawing.
                    this.placeWrappedLabel((IntVector)labels.get(labelIdx), name, projector);
                }
            }
        }

    }

    /**
     * Centres up to three lines of bitmap glyphs over the group's box. It returns false on an
     * empty box or a screen-edge overflow, and true otherwise, even when an occupied area stopped
     * the drawing. Unlike placeLabel, it passes every id to locate, with no test for -1.
     */
    private boolean placeWrappedLabel(IntVector pointIds, String labelText, PointVisitor visitor) {
        this.scratchRect.reset();
        int pointCount = pointIds.size;

        for(int idx = 0; idx < pointCount; ++idx) {
            if (!this.scratchRect.valid) {
                this.scratchRect = visitor.visit(this.screen.source.locate(pointIds.get(idx)));
            } else {
                this.scratchRect.unite(visitor.visit(this.screen.source.locate(pointIds.get(idx))));
            }
        }

        if (!this.scratchRect.valid) {
            return false;
        } else {
            this.scratchRect.centerInto(this.anchor);
            this.anchor.y = this.clipHeight - this.anchor.y;
            int nrLines = 1;
            if (labelText.length() < 1) {
                return true;
            } else {
                String multiLineText;
                // A three-way split is tried first. When it yields only one line, the text is
                // split in two instead. breakAtSpace gets text without newlines here, so it adds
                // at most one, and nrLines never exceeds three.
                if (countLines(multiLineText = breakAtTwoSpaces(labelText)) == 1) {
                    multiLineText = breakAtSpace(multiLineText);
                }

                int lineStart = multiLineText.indexOf("\n");
                int textWidth = 0;

                int measuredLineWidth;
                int lineEnd = 0;
                for(; lineStart != -1; lineStart = multiLineText.indexOf("\n", lineEnd)) {
                    ++nrLines;
                    // Widths come from character counts, because each glyph takes exactly one
                    // cell.
                    measuredLineWidth = multiLineText.substring(lineEnd, lineStart).length() * cellSize;
                    if (measuredLineWidth > textWidth) {
                        textWidth = measuredLineWidth;
                    }

                    lineEnd = lineStart + 1;
                }

                measuredLineWidth = multiLineText.substring(lineEnd).length() * cellSize;
                if (measuredLineWidth > textWidth) {
                    textWidth = measuredLineWidth;
                }

                // Lines are a cell tall with 6 pixels between them. With a 12-pixel cell, three
                // lines give 36 + 12 = 48 pixels.
                int textHeight = cellSize * nrLines + 6 * (nrLines - 1);
                if (this.anchor.x - textWidth / 2 < this.screen.left || this.anchor.x + textWidth / 2 > this.screen.right || this.anchor.y - textHeight / 2 < this.screen.top || this.anchor.y + textHeight / 2 > this.screen.bottom) {
                    return false;
                } else {
                    if (!this.screen.occupancy.isOccupied(this.anchor.x - textWidth / 2, this.anchor.y - textHeight / 2, this.anchor.x + textWidth / 2, this.anchor.y + textHeight / 2)) {
                        // Walks the lines by newline positions. breakIdx becomes the text length
                        // for the last line, so the substring reaches the end.
                        int breakIdx = multiLineText.indexOf("\n");
                        if (breakIdx == -1) {
                            breakIdx = multiLineText.length();
                        }
                        int charStart = 0;

                        for(int lineIdx = 0; lineIdx < nrLines; ++lineIdx) {
                            String segmentText = multiLineText.substring(charStart, breakIdx);
                            // Each line is centred on anchor.x by its own length, not by the
                            // widest line.
                            int lineLeft = this.anchor.x - segmentText.length() * cellSize / 2;
                            int lineTop = this.anchor.y;
                            // Line tops put the text block around anchor.y. Two lines sit 3 pixels
                            // above and below it. With three lines the middle one is centred on
                            // it, and the others are one cell plus 6 pixels away. A single line
                            // keeps its top at anchor.y.
                            if (nrLines == 2) {
                                if (lineIdx == 0) {
                                    lineTop -= cellSize + 3;
                                } else if (lineIdx == 1) {
                                    lineTop += 3;
                                }
                            } else if (nrLines == 3) {
                                if (lineIdx == 0) {
                                    lineTop -= cellSize + cellSize / 2 + 6;
                                } else if (lineIdx == 1) {
                                    lineTop -= cellSize / 2;
                                } else {
                                    lineTop += cellSize / 2 + 6;
                                }
                            }

                            for(int charIdx = 0; charIdx < segmentText.length(); ++charIdx) {
                                // Angle column 0 draws the glyphs upright.
                                this.drawGlyph(segmentText.charAt(charIdx), 0, lineLeft, lineTop);
                                lineLeft += cellSize;
                            }

                            charStart = breakIdx + 1;
                            if ((breakIdx = multiLineText.indexOf("\n", charStart)) == -1) {
                                breakIdx = multiLineText.length();
                            }
                        }

                        this.screen.occupancy.mark(this.anchor.x - textWidth / 2, this.anchor.y - textHeight / 2, this.anchor.x + textWidth / 2, this.anchor.y + textHeight / 2);
                    }

                    return true;
                }
            }
        }
    }

    /**
     * Replaces the blank nearest the middle with a newline and prefers the left blank when both
     * sides are at the same distance. Example: "New York City" has length 13 and centre 6. At
     * offset 2, index 4 is 'Y' and index 8 is a blank, so the result is "New York\nCity". Text
     * with no blank in range, or shorter than 2 characters, comes back with only its newlines
     * turned into blanks.
     */
    private static String breakAtSpace(String rawText) {
        // Existing newlines become blanks first, so the result has at most one break.
        rawText = rawText.replace('\n', ' ');
        int rawLength = rawText.length();
        int center = rawLength / 2;

        // search outward from the middle for the nearest blank
        for(int offset = 0; offset < center; ++offset) {
            // center + offset stays below the length because offset is below center and center is
            // at most half the length. Index 0 is never tested.
            if (rawText.charAt(center - offset) != ' ' && rawText.charAt(center - offset) != '\t') {
                if (rawText.charAt(center + offset) == ' ' || rawText.charAt(center + offset) == '\t') {
                    rawText = rawText.substring(0, center + offset) + "\n" + rawText.substring(center + offset + 1);
                    break;
                }
            } else {
                rawText = rawText.substring(0, center - offset) + "\n" + rawText.substring(center - offset + 1);
                break;
            }
        }

        return rawText;
    }

    /**
     * Looks for a blank at or left of one third, and another at or right of two thirds, and turns
     * each into a newline. Example: "aaa bbb ccc ddd" has length 15. The left scan runs from 6 to
     * the blank at 3, and the right scan from 9 to the blank at 11, giving "aaa\nbbb ccc\nddd".
     */
    private static String breakAtTwoSpaces(String rawText) {
        rawText = rawText.replace('\n', ' ');
        int rawLength = rawText.length();
        // The start index is one third plus one, kept below the length and the end index kept
        // at 0 or more, so the charAt calls below stay in range for very short strings.
        int startScan = Math.min(rawLength / 3 + 1, rawLength - 1);
        int endScan = Math.max(2 * rawLength / 3 - 1, 0);

        // Stops at a blank or at index 0.
        for(; startScan > 0 && rawText.charAt(startScan) != ' ' && rawText.charAt(startScan) != '\t'; --startScan) {
        }

        // Stops at a blank or at the string length.
        while(endScan < rawLength && rawText.charAt(endScan) != ' ' && rawText.charAt(endScan) != '\t') {
            ++endScan;
        }

        // A stop above 1 is always at a blank. Stops at 0 or 1 add no break, so no first line of
        // one character or less is made.
        if (startScan > 1) {
            rawText = rawText.substring(0, startScan) + "\n" + rawText.substring(startScan + 1);
        }

        // A right break is made only when at least two characters follow it. The replacement keeps
        // the length, so endScan is still a valid index after the first break. If both scans stop
        // on the same blank, only one break results.
        if (endScan < rawLength - 2) {
            rawText = rawText.substring(0, endScan) + "\n" + rawText.substring(endScan + 1);
        }

        return rawText;
    }

    /**
     * Returns one more than the number of newline characters, so an empty string counts as one
     * line.
     */
    private static int countLines(String rawText) {
        int lines = 1;
        int pos = rawText.indexOf("\n");

        while(pos != -1) {
            ++lines;
            pos = rawText.indexOf("\n", pos + 1);
        }

        return lines;
    }

    /**
     * Projects each point id's path, cuts very large paths down to the area near the clip, and
     * joins pieces whose end meets the next piece's start. One polyline per joined group goes into
     * outputPaths.
     */
    private void buildLabelPath(PVector outputPaths, IntVector pointIds, PointVisitor visitor) {
        this.clusters.clear();
        // Paths wider or taller than the clip plus 200 pixels are cut down before joining.
        ClipRect clip = this.renderer.getClip();
        int maxWidth = clip.getWidth() + 200;
        int maxHeight = clip.getHeight() + 200;
        PVector splitFragments = new PVector(2);
        outputPaths.clear();
        int pointCount = pointIds.size;

        for(int pointIdx = 0; pointIdx < pointCount; ++pointIdx) {
            int clusterIdx = pointIds.get(pointIdx);
            this.screen.source.fillPath(clusterIdx, visitor, this.currentPath);
            if (this.currentPath.pointCount != 0) {
                // Each piece is turned to run with x rising from first to last point, so the text
                // reads the same way along it.
                if (this.currentPath.getPoint(0).x > this.currentPath.getPoint(this.currentPath.pointCount - 1).x) {
                    this.currentPath.reverse();
                }

                CartesianBoundingBox currentPathBounds;
                // Small pieces are copied whole, because currentPath is reused for the next id.
                if ((currentPathBounds = this.currentPath.getBounds()).getWidth() <= maxWidth && currentPathBounds.getHeight() <= maxHeight) {
                    this.clusters.add(new Polyline(this.currentPath));
                } else {
                    // too large: keep only the parts near the visible area
                    this.scratchRect.reset();
                    // The filter box is the clip grown by 100 pixels on each side. Only the
                    // fragments that splitByFilter reports are kept, and a false return adds none.
                    this.scratchRect.setBounds(clip.getX() - 100, clip.getY() - 100, clip.getMaxX() + 100, clip.getMaxY() + 100);
                    splitFragments.clear();
                    if (this.currentPath.splitByFilter(this.scratchRect, splitFragments)) {
                        for(int fragmentIdx = 0; fragmentIdx < splitFragments.size; ++fragmentIdx) {
                            this.clusters.add(splitFragments.get(fragmentIdx));
                        }
                    }
                }

                this.currentPath.clear();
            }
        }

        // Both index lists are grown to the number of pieces before they are filled.
        this.groupIndices.ensureCapacity(this.clusters.size);
        this.groupIndices.clear();
        this.pendingIndices.ensureCapacity(this.clusters.size);
        this.pendingIndices.clear();
        int clusterCount = this.clusters.size;

        for(int clusterIdx = 0; clusterIdx < clusterCount; ++clusterIdx) {
            this.pendingIndices.add(clusterIdx);
        }

        // join paths whose end points meet into one polyline each
        while(this.pendingIndices.size != 0) {
            this.groupIndices.clear();
            // Each group starts from the last pending piece, which is then popped so it cannot
            // match itself.
            this.groupIndices.add(this.pendingIndices.get(this.pendingIndices.size - 1));
            int nextIdx = this.pendingIndices.pop();

            int groupSize;
            // linkPaths adds at most one piece per call, so it is repeated until the group size
            // stops changing.
            do {
                groupSize = this.groupIndices.size;
                linkPaths(this.groupIndices, this.pendingIndices, nextIdx, this.clusters);
            } while(groupSize != this.groupIndices.size);

            this.mergedPath.clear();
            int groupCount = this.groupIndices.size;

            for(int groupIdx = 0; groupIdx < groupCount; ++groupIdx) {
                // Every piece after the first skips its point 0, which is the same point as the
                // previous piece's last point.
                for(int pointIndex = groupIdx == 0 ? 0 : 1; pointIndex < ((Polyline)this.clusters.get(this.groupIndices.get(groupIdx))).pointCount; ++pointIndex) {
                    this.mergedPath.addPoint(((Polyline)this.clusters.get(this.groupIndices.get(groupIdx))).getPoint(pointIndex));
                }
            }

            // A copy is stored because mergedPath is cleared for the next group.
            outputPaths.add(new Polyline(this.mergedPath));
        }

    }

    /**
     * Adds at most one pending piece to the group. The first candidate in pending order whose last
     * point equals the group's first point is put in front. Otherwise the first candidate whose
     * first point equals the group's last point is put at the end. Pieces that meet start to
     * start, or end to end, are not joined.
     */
    private static void linkPaths(IntVector mergedGroup, IntVector pendingPaths, int seedIndex, PVector paths) {
        if (pendingPaths.size != 0) {
            // seedIndex marks "no match". It was popped from pending before this call, so no
            // candidate can equal it.
            int prependIdx = seedIndex;
            int appendIdx = seedIndex;
            Polyline firstPath = (Polyline)paths.get(mergedGroup.get(0));
            Polyline lastPath = (Polyline)paths.get(mergedGroup.get(mergedGroup.size - 1));
            IntPoint groupStart = firstPath.getPoint(0);
            IntPoint groupEnd = lastPath.getPoint(lastPath.pointCount - 1);
            int pendingCount = pendingPaths.size;

            for(int pendingIdx = 0; pendingIdx < pendingCount; ++pendingIdx) {
                int candidate = pendingPaths.get(pendingIdx);
                IntPoint candidateEnd = ((Polyline)paths.get(candidate)).getLast();
                IntPoint candidateStart = ((Polyline)paths.get(candidate)).getPoint(0);
                if (candidateEnd.isSameAs(groupStart)) {
                    prependIdx = candidate;
                    break;
                }

                if (candidateStart.isSameAs(groupEnd)) {
                    appendIdx = candidate;
                    break;
                }
            }

            if (prependIdx != seedIndex) {
                mergedGroup.insert(0, prependIdx);
                pendingPaths.removeValue(prependIdx);
            } else if (appendIdx != seedIndex) {
                mergedGroup.add(appendIdx);
                pendingPaths.removeValue(appendIdx);
            }

        }
    }

    /**
     * For each joined path with enough room for at least two glyphs, it tries four layouts in
     * order. First the primary text along the path, then the primary text in two lines on a
     * straight run, then in three lines, and finally the secondary text upright. Each attempt can
     * trim the slots left for the next one.
     */
    private void placeLabelPair(PVector paths, String primaryText, String secondaryText) {
        int pathCount = paths.size;

        for(int pathIdx = 0; pathIdx < pathCount; ++pathIdx) {
            if (((Polyline)paths.get(pathIdx)).pointCount != 0) {
                int visibleChars;
                if ((visibleChars = this.placeAlongPath((Polyline)paths.get(pathIdx))) >= 2) {
                    // The slot count must cover the text, and fitsOnPath must find free cells for
                    // its first characters.
                    if (primaryText.length() >= 1 && visibleChars >= primaryText.length() && this.fitsOnPath(0, primaryText.length())) {
                        this.drawAlongPath(primaryText);
                    } else {
                        boolean drew = false;
                        int maxSlope;
                        String twoLineText;
                        // The two-line layout needs a blank in the text, a straight run with at
                        // least one usable point, and a split that really gives two lines.
                        // maxSlope holds the number of run points.
                        if (primaryText.indexOf(" ") != -1 && (maxSlope = this.chooseLabelSlope()) != 0 && countLines(twoLineText = breakAtSpace(primaryText)) == 2) {
                            int breakIdx = twoLineText.indexOf("\n");
                            String firstLine = twoLineText.substring(0, breakIdx);
                            String secondLine = twoLineText.substring(breakIdx + 1);
                            // The longest line must fit in the run's points before drawing is
                            // tried.
                            drew = maxSlope >= Math.max(firstLine.length(), secondLine.length()) && this.drawTwoLineLabel(firstLine, secondLine);
                            int overlapCap;
                            String threeLineText;
                            // pruneOverlaps reuses the run points left by the two-line attempt and
                            // returns how many still fit three lines on screen.
                            if (!drew && (overlapCap = this.pruneOverlaps()) != 0 && countLines(threeLineText = breakAtTwoSpaces(primaryText)) == 3) {
                                int firstBreak = threeLineText.indexOf("\n");
                                int secondBreak = threeLineText.indexOf("\n", firstBreak + 1);
                                String line1 = threeLineText.substring(0, firstBreak);
                                String line2 = threeLineText.substring(firstBreak + 1, secondBreak);
                                String line3 = threeLineText.substring(secondBreak + 1);
                                drew = overlapCap >= Math.max(Math.max(line1.length(), line2.length()), line3.length()) && this.drawThreeLineLabel(line1, line2, line3);
                            }
                        }

                        // The secondary text is tried only when no primary layout was drawn. It
                        // uses slots that earlier fitsOnPath calls may have trimmed.
                        if (!drew && !secondaryText.equals("") && visibleChars >= secondaryText.length() && this.fitsOnPath(0, secondaryText.length())) {
                            this.drawHorizontalLabel(secondaryText);
                        }
                    }
                }
            }
        }

    }

    /**
     * Walks the path one segment at a time, joins consecutive segments that fall in the same
     * 10-degree bucket, and lays glyph-sized slots along each span. It returns the slot count.
     * Once at least one slot has been placed, the walk stops at the first slot that would leave
     * the screen, so the slots form one unbroken run.
     */
    private int placeAlongPath(Polyline path) {
        int placed = 0;
        boolean running = true;
        boolean anyRan = false;
        this.xPositions.clear();
        this.yPositions.clear();
        this.angles.clear();

        for(int idx = 0; idx < path.pointCount - 1; ++idx) {
            int curX = path.getPoint(idx).x;
            // Y values are mirrored with clipHeight so slot positions are in screen rows.
            int curY = this.clipHeight - path.getPoint(idx).y;
            int nextX = path.getPoint(idx + 1).x;
            int nextY = this.clipHeight - path.getPoint(idx + 1).y;
            int deltaX = nextX - curX;
            int deltaY = nextY - curY;
            // Repeated points give no direction and are skipped.
            if (deltaX != 0 || deltaY != 0) {
                int segmentAngle = Angle.atan2(deltaY, deltaX);
                // The angle is rounded to the nearest multiple of 10, with remainders of 5 or more
                // rounding away from zero. For example, 37 becomes bucket 4 and -37 becomes -4.
                int angleBucket = segmentAngle / 10;
                if (Math.abs(segmentAngle) - Math.abs(angleBucket) * 10 > 4) {
                    if (segmentAngle > 0) {
                        ++angleBucket;
                    } else {
                        --angleBucket;
                    }
                }

                // Negative buckets are moved above 9, so -4 becomes 13 and -9 becomes 18. Buckets
                // 0 to 9 are then non-negative angles and 10 to 18 negative ones, matching the
                // glyph sheet columns.
                if (angleBucket < 0) {
                    angleBucket = Math.abs(angleBucket) + 9;
                }

                // Joining runs only while a point after the segment's end exists. The loop moves
                // idx forward, so the outer loop resumes after the joined span.
                if (idx < path.pointCount - 2) {
                    int nextNextX = path.getPoint(idx + 2).x;
                    int nextNextY = this.clipHeight - path.getPoint(idx + 2).y;
                    int nextAngle = Angle.atan2(nextNextY - nextY, nextNextX - nextX);
                    int nextAngleBucket = nextAngle / 10;
                    if (Math.abs(nextAngle) - Math.abs(nextAngleBucket) * 10 > 4) {
                        if (nextAngle > 0) {
                            ++nextAngleBucket;
                        } else {
                            --nextAngleBucket;
                        }
                    }

                    if (nextAngleBucket < 0) {
                        nextAngleBucket = Math.abs(nextAngleBucket) + 9;
                    }

                    // extend the segment while the following ones keep the same direction
                    while(nextAngleBucket == angleBucket) {
                        ++idx;
                        nextX = nextNextX;
                        nextY = nextNextY;
                        if (idx >= path.pointCount - 2) {
                            break;
                        }

                        nextNextX = path.getPoint(idx + 2).x;
                        nextNextY = this.clipHeight - path.getPoint(idx + 2).y;
                        nextAngle = Angle.atan2(nextNextY - nextY, nextNextX - nextX);
                        nextAngleBucket = nextAngle / 10;
                        if (Math.abs(nextAngle) - Math.abs(nextAngleBucket) * 10 > 4) {
                            if (nextAngle > 0) {
                                ++nextAngleBucket;
                            } else {
                                --nextAngleBucket;
                            }
                        }

                        if (nextAngleBucket < 0) {
                            nextAngleBucket = Math.abs(nextAngleBucket) + 9;
                        }
                    }

                    // Direction and angle are recomputed over the whole joined span.
                    deltaX = nextX - curX;
                    deltaY = nextY - curY;
                    segmentAngle = Angle.atan2(deltaY, deltaX);
                }

                // Until the first slot is placed, only spans within 90 degrees of rightward are
                // used. After that every span is used, with its angle clamped to ±90.
                if (segmentAngle <= 90 && segmentAngle >= -90 || placed != 0) {
                    int absDx = Math.abs(deltaX);
                    int absDy = Math.abs(deltaY);
                    int sinAngle = Angle.sin(segmentAngle);
                    int cosAngle = Angle.cos(segmentAngle);
                    int fixedLength;
                    int divisor;
                    // Length is the larger axis delta divided by the cosine or sine of the angle.
                    // Choosing the larger delta avoids dividing by a value near zero.
                    if (absDx >= absDy) {
                        fixedLength = FixedMath.toFixed(absDx);
                        divisor = cosAngle;
                    } else {
                        fixedLength = FixedMath.toFixed(absDy);
                        divisor = sinAngle;
                    }

                    int segLen = Math.abs(FixedMath.roundToInt(FixedMath.divide(fixedLength, divisor)));
                    int glyphCount = segLen / cellSize;
                    if (glyphCount > 0) {
                        if (segmentAngle > 90) {
                            segmentAngle = 90;
                        } else if (segmentAngle < -90) {
                            segmentAngle = -90;
                        }

                        // Leftover length is split evenly at both ends. With a 50-pixel span and a
                        // 12-pixel cell, 4 slots fit, along starts at 1 and then takes 13, 25 and
                        // 37.
                        int along = (segLen - glyphCount * cellSize) / 2;
                        int half = segLen / 2;

                        for(int glyphIdx = 0; glyphIdx < glyphCount; ++glyphIdx) {
                            // Adding half the span length before dividing rounds the interpolated
                            // point to the nearest pixel for non-negative products.
                            int pointX = curX + (deltaX * along + half) / segLen;
                            int pointY = curY + (deltaY * along + half) / segLen;
                            // the first two cells of the first segment are left free
                            if (glyphIdx > 1 || !running) {
                                // A slot is kept only when its whole cell lies inside the screen
                                // bounds.
                                if (pointY - cellSize / 2 >= this.screen.top && pointY - cellSize / 2 <= this.screen.bottom && pointX - cellSize / 2 >= this.screen.left && pointX - cellSize / 2 <= this.screen.right) {
                                    if (pointY + cellSize / 2 <= this.screen.bottom && pointX + cellSize / 2 <= this.screen.right) {
                                        this.xPositions.add(pointX);
                                        this.yPositions.add(pointY);
                                        this.angles.add(segmentAngle);
                                        ++placed;
                                        anyRan = true;
                                    } else if (anyRan) {
                                        return placed;
                                    }
                                } else if (anyRan) {
                                    return placed;
                                }
                            }

                            along += cellSize;
                        }

                        // Cleared only after a span that had room for slots, so only that first
                        // span skips its first two slots.
                        running = false;
                    }
                }
            }
        }

        return placed;
    }

    /**
     * Checks that the cells of slots offset to offset+length-1 are free in the occupancy grid. On
     * a conflict in the later half, it drops the slots from the conflict to the end. Otherwise it
     * drops the slots from the start through the conflict. Then it rescans from offset. It returns
     * false once fewer slots than offset+length remain, and it never marks the grid.
     */
    private boolean fitsOnPath(int offset, int length) {
        int nrPositions = this.xPositions.size;

        for(int pos = offset; pos < offset + length; ++pos) {
            int labelX = this.xPositions.get(pos) - cellSize / 2;
            int labelY = this.yPositions.get(pos) - cellSize / 2;
            if (this.screen.occupancy.isOccupied(labelX, labelY, labelX + cellSize, labelY + cellSize)) {
                int conflictIdx = pos;
                if (pos > nrPositions / 2) {
                    for(int trimIdx = conflictIdx; trimIdx < nrPositions; ++trimIdx) {
                        this.xPositions.pop();
                        this.yPositions.pop();
                        // angles always keeps at least one entry when it is trimmed.
                        if (this.angles.size > 1) {
                            this.angles.pop();
                        }
                    }
                } else {
                    for(int trimIdx = 0; trimIdx <= conflictIdx; ++trimIdx) {
                        this.xPositions.removeFirst();
                        this.yPositions.removeFirst();
                        if (this.angles.size > 1) {
                            this.angles.removeFirst();
                        }
                    }
                }

                // pos is set one below offset, so the loop's increment restarts the scan at offset
                // on the trimmed lists.
                pos = offset - 1;
                if (this.xPositions.size < offset + length) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean fitsTwoLines(int offset, int length) {
        int nrPositions = this.glyphX.size;

        for(int pos = offset; pos < offset + length; ++pos) {
            int labelX = this.glyphX.get(pos);
            int labelY = this.glyphY.get(pos);
            if (this.screen.occupancy.isOccupied(labelX + this.offsetX, labelY + this.offsetY, labelX + this.offsetX + cellSize, labelY + this.offsetY + cellSize)) {
                int conflictIdx = pos;
                if (pos > nrPositions / 2) {
                    for(int trimIdx = conflictIdx; trimIdx < nrPositions; ++trimIdx) {
                        this.glyphX.pop();
                        this.glyphY.pop();
                    }
                } else {
                    for(int trimIdx = 0; trimIdx <= conflictIdx; ++trimIdx) {
                        this.glyphX.removeFirst();
                        this.glyphY.removeFirst();
                    }
                }

                // Centres the window: with 9 points left and 4 needed, offset = 4 - 2 = 2.
                // Negative results become 0.
                offset = this.glyphX.size / 2 - length / 2;
                if (offset < 0) {
                    offset = 0;
                }

                pos = offset - 1;
                if (this.glyphX.size < offset + length) {
                    return false;
                }
            }

            if (this.screen.occupancy.isOccupied(labelX + this.offsetX2, labelY + this.offsetY2, labelX + this.offsetX2 + cellSize, labelY + this.offsetY2 + cellSize)) {
                int conflictIdx = pos;
                if (pos > nrPositions / 2) {
                    for(int trimIdx = conflictIdx; trimIdx < nrPositions; ++trimIdx) {
                        this.glyphX.pop();
                        this.glyphY.pop();
                    }
                } else {
                    for(int trimIdx = 0; trimIdx <= conflictIdx; ++trimIdx) {
                        this.glyphX.removeFirst();
                        this.glyphY.removeFirst();
                    }
                }

                offset = this.glyphX.size / 2 - length / 2;
                if (offset < 0) {
                    offset = 0;
                }

                pos = offset - 1;
                if (this.glyphX.size < offset + length) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean fitsThreeLines(int offset, int length) {
        int nrPositions = this.glyphX.size;

        for(int pos = offset; pos < offset + length; ++pos) {
            int labelX = this.glyphX.get(pos);
            int labelY = this.glyphY.get(pos);
            if (this.screen.occupancy.isOccupied(labelX + this.offsetX, labelY + this.offsetY, labelX + this.offsetX + cellSize, labelY + this.offsetY + cellSize)) {
                int conflictIdx = pos;
                if (pos > nrPositions / 2) {
                    for(int trimIdx = conflictIdx; trimIdx < nrPositions; ++trimIdx) {
                        this.glyphX.pop();
                        this.glyphY.pop();
                    }
                } else {
                    for(int trimIdx = 0; trimIdx <= conflictIdx; ++trimIdx) {
                        this.glyphX.removeFirst();
                        this.glyphY.removeFirst();
                    }
                }

                offset = this.glyphX.size / 2 - length / 2;
                if (offset < 0) {
                    offset = 0;
                }

                pos = offset - 1;
                if (this.glyphX.size < offset + length) {
                    return false;
                }
            }

            if (this.screen.occupancy.isOccupied(labelX + this.offsetX2, labelY + this.offsetY2, labelX + this.offsetX2 + cellSize, labelY + this.offsetY2 + cellSize)) {
                int conflictIdx = pos;
                if (pos > nrPositions / 2) {
                    for(int trimIdx = conflictIdx; trimIdx < nrPositions; ++trimIdx) {
                        this.glyphX.pop();
                        this.glyphY.pop();
                    }
                } else {
                    for(int trimIdx = 0; trimIdx <= conflictIdx; ++trimIdx) {
                        this.glyphX.removeFirst();
                        this.glyphY.removeFirst();
                    }
                }

                offset = this.glyphX.size / 2 - length / 2;
                if (offset < 0) {
                    offset = 0;
                }

                pos = offset - 1;
                if (this.glyphX.size < offset + length) {
                    return false;
                }
            }

            if (this.screen.occupancy.isOccupied(labelX + this.offsetX3, labelY + this.offsetY3, labelX + this.offsetX3 + cellSize, labelY + this.offsetY3 + cellSize)) {
                int conflictIdx = pos;
                if (pos > nrPositions / 2) {
                    for(int trimIdx = conflictIdx; trimIdx < nrPositions; ++trimIdx) {
                        this.glyphX.pop();
                        this.glyphY.pop();
                    }
                } else {
                    for(int trimIdx = 0; trimIdx <= conflictIdx; ++trimIdx) {
                        this.glyphX.removeFirst();
                        this.glyphY.removeFirst();
                    }
                }

                offset = this.glyphX.size / 2 - length / 2;
                if (offset < 0) {
                    offset = 0;
                }

                pos = offset - 1;
                if (this.glyphX.size < offset + length) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Draws one glyph per slot, from slot 0, turned to its slot's angle, and marks each cell.
     * Callers make sure there are at least as many slots as characters.
     */
    private void drawAlongPath(String labelText) {
        int currentAngle = this.angles.get(0);
        int labelLength = labelText.length();

        int character;
        for(character = 0; character < labelLength; ++character) {
            int drawX = this.xPositions.get(character) - cellSize / 2;
            int drawY = this.yPositions.get(character) - cellSize / 2;
            int prevAngle = this.angles.get(character);
            // When the angle changes, the first glyph on the new span uses the average of the two
            // angles. With angles 20, 20, 40, 40, the third glyph uses 30 and the fourth 40.
            if (currentAngle != prevAngle) {
                prevAngle = (currentAngle + prevAngle) / 2;
                currentAngle = this.angles.get(character);
            }

            int angleBucket;
            // The angle bucket uses the same rounding and negative mapping as placeAlongPath.
            if (Math.abs(prevAngle) - Math.abs(angleBucket = prevAngle / 10) * 10 > 4) {
                if (prevAngle > 0) {
                    ++angleBucket;
                } else {
                    --angleBucket;
                }
            }

            if (angleBucket < 0) {
                angleBucket = Math.abs(angleBucket) + 9;
            }

            this.drawGlyph(labelText.charAt(character), angleBucket, drawX, drawY);
            this.screen.occupancy.mark(drawX, drawY, drawX + cellSize, drawY + cellSize);
        }

    }

    /**
     * Writes the text upright and left to right from the first slot, with a framed box behind it.
     * Only the first slot's position is used, and at most as many glyphs as there are slots are
     * drawn.
     */
    private void drawHorizontalLabel(String labelText) {
        int labelLength = labelText.length();
        int labelLeft = this.xPositions.get(0) - cellSize / 2;
        int labelTop = this.yPositions.get(0) - cellSize / 2;
        this.screen.setColor(16777215);
        // The box spans the full text length in cells, even when fewer glyphs are drawn.
        this.screen.fillRect(labelLeft, labelTop - 2, labelLeft + labelLength * cellSize, labelTop + 12);
        this.screen.setColor(0);
        this.screen.drawRect(labelLeft, labelTop - 2, labelLeft + labelLength * cellSize, labelTop + 12);

        for(int charIdx = 0; charIdx < labelLength && charIdx < this.xPositions.size; ++charIdx) {
            int drawX = this.xPositions.get(0) - cellSize / 2 + charIdx * cellSize;
            int drawY = this.yPositions.get(0) - cellSize / 2;
            this.drawGlyph(labelText.charAt(charIdx), 0, drawX, drawY);
            this.screen.occupancy.mark(drawX, drawY, drawX + cellSize, drawY + cellSize);
        }

    }

    /**
     * Finds the longest run of slots in one angle bucket, lays evenly spaced points along the
     * straight line between that run's end slots, and keeps those where both two-line cells fit on
     * screen. It returns the number kept, or 0 when the run has no length, points leftward, or is
     * shorter than one cell.
     */
    private int chooseLabelSlope() {
        int angleIdx = 0;
        int bestRunLength = 0;
        int bestRunStart = 0;
        int actualRunStart = 0;
        int nrAngles = 1;
        // Slot 0 opens the first run, so that run counts all its entries. Each later run starts
        // its count at zero at the entry that opens it.
        int currentAngle = this.angles.get(0) / 10;
        if (Math.abs(this.angles.get(0)) - Math.abs(currentAngle) * 10 > 4) {
            if (this.angles.get(0) > 0) {
                ++currentAngle;
            } else {
                --currentAngle;
            }
        }

        if (currentAngle < 0) {
            currentAngle = Math.abs(currentAngle) + 9;
        }

        ++angleIdx;

        // find the longest run of positions sharing one angle bucket
        for(int nrPositions = this.xPositions.size; angleIdx < nrPositions; ++angleIdx) {
            int newAngle = this.angles.get(angleIdx) / 10;
            if (Math.abs(this.angles.get(angleIdx)) - Math.abs(newAngle) * 10 > 4) {
                if (this.angles.get(angleIdx) > 0) {
                    ++newAngle;
                } else {
                    --newAngle;
                }
            }

            if (newAngle < 0) {
                newAngle = Math.abs(newAngle) + 9;
            }

            // A bucket change closes the current run and keeps it if it is longer than the best so
            // far. Ties keep the earlier run.
            if (currentAngle == newAngle) {
                ++nrAngles;
            } else {
                if (bestRunLength < nrAngles) {
                    bestRunLength = nrAngles;
                    bestRunStart = actualRunStart;
                }

                nrAngles = 0;
                actualRunStart = angleIdx;
                currentAngle = newAngle;
            }
        }

        // The last run is compared here, since the loop only closes runs on a change.
        if (bestRunLength < nrAngles) {
            bestRunLength = nrAngles;
            bestRunStart = actualRunStart;
        }

        int runStartX = this.xPositions.get(bestRunStart);
        int runStartY = this.yPositions.get(bestRunStart);
        int runEndX = this.xPositions.get(bestRunStart + bestRunLength - 1);
        int runEndY = this.yPositions.get(bestRunStart + bestRunLength - 1);
        int placed = 0;
        this.glyphX.clear();
        this.glyphY.clear();
        int deltaX = runEndX - runStartX;
        int deltaY = runEndY - runStartY;
        // A run of one slot has equal end points, so no direction exists and 0 is returned.
        if (deltaX == 0 && deltaY == 0) {
            return 0;
        }

        this.baseAngle = Angle.atan2(deltaY, deltaX);
        // A leftward run would put the text upside down, so it yields 0.
        if (this.baseAngle <= 90 && this.baseAngle >= -90) {
            int sinAngle = Angle.sin(this.baseAngle);
            int cosAngle = Angle.cos(this.baseAngle);
            int absDx = Math.abs(deltaX);
            int absDy = Math.abs(deltaY);
            int fixedLength;
            int divisor;
            if (absDx >= absDy) {
                fixedLength = FixedMath.toFixed(absDx);
                divisor = cosAngle;
            } else {
                fixedLength = FixedMath.toFixed(absDy);
                divisor = sinAngle;
            }

            // Run length is worked out as in placeAlongPath, by dividing the larger axis delta by
            // the cosine or sine.
            int lineLength = Math.abs(FixedMath.roundToInt(FixedMath.divide(fixedLength, divisor)));
            int glyphCount = lineLength / cellSize;
            if (glyphCount <= 0) {
                return 0;
            }

            int along = (lineLength - glyphCount * cellSize) / 2;
            int half = lineLength / 2;
            int sinStep = FixedMath.roundToInt(FixedMath.multiply(sinAngle, 2097152));
            int cosStep = FixedMath.roundToInt(FixedMath.multiply(cosAngle, 2097152));
            // Each of these is one cell along the direction 90 degrees past baseAngle, rounded to
            // whole pixels.
            this.charDx = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(cellSize), Angle.cos(90 + this.baseAngle)));
            this.charDy = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(cellSize), Angle.sin(90 + this.baseAngle)));
            // The same direction scaled to 4 pixels. Lines are kept twice this far apart.
            this.shadowDx = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(4), Angle.cos(90 + this.baseAngle)));
            this.shadowDy = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(4), Angle.sin(90 + this.baseAngle)));
            this.stepX = cellSize * cosStep - cellSize * sinStep;
            this.stepY = cellSize * sinStep + cellSize * cosStep;
            // Adding 255 with the value's sign before dividing by 512 rounds to the nearest
            // multiple, with exact halves rounding toward zero.
            this.stepX += this.stepX < 0 ? -255 : 255;
            this.stepY += this.stepY < 0 ? -255 : 255;
            this.stepX /= 512;
            this.stepY /= 512;
            if (this.baseAngle >= 50) {
                this.offsetX = -this.shadowDx;
                this.offsetY = -this.shadowDy;
                this.offsetX2 = this.charDx + this.shadowDx;
                this.offsetY2 = this.charDy + this.shadowDy;
            } else {
                this.offsetX = -this.charDx - this.shadowDx;
                this.offsetY = -this.charDy - this.shadowDy;
                this.offsetX2 = this.shadowDx;
                this.offsetY2 = this.shadowDy;
            }

            // Points are spaced one cell apart along the run and centred as in placeAlongPath.
            // Points whose two cells would leave the screen are skipped, so the kept points can
            // have gaps.
            for(int stepIdx = 0; stepIdx < glyphCount; ++stepIdx) {
                int nextX = runStartX + (deltaX * along + half) / lineLength;
                int nextY = runStartY + (deltaY * along + half) / lineLength;
                if (nextY + this.offsetY >= this.screen.top && nextY + this.offsetY <= this.screen.bottom && nextX + this.offsetX >= this.screen.left && nextX + this.offsetX <= this.screen.right && nextY + this.offsetY + cellSize <= this.screen.bottom && nextX + this.offsetX + cellSize <= this.screen.right && nextY + this.offsetY2 >= this.screen.top && nextY + this.offsetY2 <= this.screen.bottom && nextX + this.offsetX2 >= this.screen.left && nextX + this.offsetX2 <= this.screen.right && nextY + this.offsetY2 + cellSize <= this.screen.bottom && nextX + this.offsetX2 + cellSize <= this.screen.right) {
                    this.glyphX.add(nextX);
                    this.glyphY.add(nextY);
                    ++placed;
                }

                along += cellSize;
            }

            return placed;
        }

        return 0;
    }

    private boolean drawTwoLineLabel(String firstLine, String secondLine) {
        int firstLen = firstLine.length();
        int secondLen = secondLine.length();
        int visibleChars = Math.max(firstLen, secondLen);
        if (!this.fitsTwoLines(this.glyphX.size / 2 - visibleChars / 2, visibleChars)) {
            return false;
        } else {
            // The middle is worked out again after fitsTwoLines may have trimmed glyphX.
            visibleChars = this.glyphX.size / 2;
            int currentAngle = this.baseAngle / 10;
            if (Math.abs(this.baseAngle) - Math.abs(currentAngle) * 10 > 4) {
                if (this.baseAngle > 0) {
                    ++currentAngle;
                } else {
                    --currentAngle;
                }
            }

            if (currentAngle < 0) {
                currentAngle = Math.abs(currentAngle) + 9;
            }

            // With 10 points left, the middle is 5, so "Port" starts at point 3 and covers 3 to 6.
            int i = visibleChars - firstLen / 2;

            int drawX;
            int drawY;
            for(int charIdx = 0; charIdx < firstLen; ++charIdx) {
                drawX = this.glyphX.get(i);
                drawY = this.glyphY.get(i);
                this.drawGlyph(firstLine.charAt(charIdx), currentAngle, drawX + this.offsetX, drawY + this.offsetY);
                this.screen.occupancy.mark(drawX + this.offsetX, drawY + this.offsetY, drawX + this.offsetX + cellSize, drawY + this.offsetY + cellSize);
                ++i;
            }

            // The second line is centred on the same middle point, independently of the first.
            i = visibleChars - secondLen / 2;

            for(int charIdx2 = 0; charIdx2 < secondLen; ++charIdx2) {
                drawX = this.glyphX.get(i);
                drawY = this.glyphY.get(i);
                this.drawGlyph(secondLine.charAt(charIdx2), currentAngle, drawX + this.offsetX2, drawY + this.offsetY2);
                this.screen.occupancy.mark(drawX + this.offsetX2, drawY + this.offsetY2, drawX + this.offsetX2 + cellSize, drawY + this.offsetY2 + cellSize);
                ++i;
            }

            return true;
        }
    }

    /**
     * Sets the three-line offsets and then removes every run point where one of the three cells
     * would pass a screen edge. It returns how many points remain. Below 50 degrees the middle
     * line is centred on the run. At 50 degrees or more all lines sit one cell further along the
     * perpendicular, and the gaps stay at twice the 4-pixel step.
     */
    private int pruneOverlaps() {
        int kept = 0;
        if (this.baseAngle >= 50) {
            this.offsetX = -this.charDx / 2 - this.shadowDx * 2;
            this.offsetY = -this.charDy / 2 - this.shadowDy * 2;
            this.offsetX2 = this.charDx / 2;
            this.offsetY2 = this.charDy / 2;
            this.offsetX3 = this.charDx + this.charDx / 2 + this.shadowDx * 2;
            this.offsetY3 = this.charDy + this.charDy / 2 + this.shadowDy * 2;
        } else {
            this.offsetX = -this.charDx - this.charDx / 2 - this.shadowDx * 2;
            this.offsetY = -this.charDy - this.charDy / 2 - this.shadowDy * 2;
            this.offsetX2 = -this.charDx / 2;
            this.offsetY2 = -this.charDy / 2;
            this.offsetX3 = this.charDx / 2 + this.shadowDx * 2;
            this.offsetY3 = this.charDy / 2 + this.shadowDy * 2;
        }

        // drop positions where any of the three lines would leave the screen
        for(int idx = 0; idx < this.glyphX.size; ++idx) {
            int x = this.glyphX.get(idx);
            int y = this.glyphY.get(idx);
            boolean fits = true;
            if (y + this.offsetY < this.screen.top || y + this.offsetY > this.screen.bottom || x + this.offsetX < this.screen.left || x + this.offsetX > this.screen.right) {
                fits = false;
            }

            if (y + this.offsetY + cellSize > this.screen.bottom || x + this.offsetX + cellSize > this.screen.right) {
                fits = false;
            }

            if (y + this.offsetY2 < this.screen.top || y + this.offsetY2 > this.screen.bottom || x + this.offsetX2 < this.screen.left || x + this.offsetX2 > this.screen.right) {
                fits = false;
            }

            if (y + this.offsetY2 + cellSize > this.screen.bottom || x + this.offsetX2 + cellSize > this.screen.right) {
                fits = false;
            }

            if (y + this.offsetY3 < this.screen.top || y + this.offsetY3 > this.screen.bottom || x + this.offsetX3 < this.screen.left || x + this.offsetX2 > this.screen.right) {
                fits = false;
            }

            if (y + this.offsetY3 + cellSize > this.screen.bottom || x + this.offsetX3 + cellSize > this.screen.right) {
                fits = false;
            }

            if (fits) {
                ++kept;
            } else {
                // idx is moved back after a removal so the point that shifted into this index is
                // checked next.
                this.glyphX.removeAt(idx);
                this.glyphY.removeAt(idx);
                --idx;
            }
        }

        return kept;
    }

    /**
     * Three-line form of drawTwoLineLabel. Each line is centred on the middle of the remaining run
     * points at its own offset, and all cells are drawn in the run's angle bucket and marked.
     */
    private boolean drawThreeLineLabel(String firstLine, String secondLine, String thirdLine) {
        int firstLen = firstLine.length();
        int secondLen = secondLine.length();
        int thirdLen = thirdLine.length();
        int visibleChars = Math.max(Math.max(firstLen, secondLen), thirdLen);
        // fitsThreeLines reads the offsets that pruneOverlaps just set.
        if (!this.fitsThreeLines(this.glyphX.size / 2 - visibleChars / 2, visibleChars)) {
            return false;
        } else {
            // The middle comes from glyphX after any trims made by fitsThreeLines.
            visibleChars = this.glyphX.size / 2;
            int angleBucket = this.baseAngle / 10;
            if (Math.abs(this.baseAngle) - Math.abs(angleBucket) * 10 > 4) {
                if (this.baseAngle > 0) {
                    ++angleBucket;
                } else {
                    --angleBucket;
                }
            }

            if (angleBucket < 0) {
                angleBucket = Math.abs(angleBucket) + 9;
            }

            // Each line starts half its length before the middle point.
            int currentIdx = visibleChars - firstLen / 2;

            int drawX;
            int drawY;
            for(int charIdx = 0; charIdx < firstLen; ++charIdx) {
                drawX = this.glyphX.get(currentIdx);
                drawY = this.glyphY.get(currentIdx);
                this.drawGlyph(firstLine.charAt(charIdx), angleBucket, drawX + this.offsetX, drawY + this.offsetY);
                this.screen.occupancy.mark(drawX + this.offsetX, drawY + this.offsetY, drawX + this.offsetX + cellSize, drawY + this.offsetY + cellSize);
                ++currentIdx;
            }

            currentIdx = visibleChars - secondLen / 2;

            for(int charIdx = 0; charIdx < secondLen; ++charIdx) {
                drawX = this.glyphX.get(currentIdx);
                drawY = this.glyphY.get(currentIdx);
                this.drawGlyph(secondLine.charAt(charIdx), angleBucket, drawX + this.offsetX2, drawY + this.offsetY2);
                this.screen.occupancy.mark(drawX + this.offsetX2, drawY + this.offsetY2, drawX + this.offsetX2 + cellSize, drawY + this.offsetY2 + cellSize);
                ++currentIdx;
            }

            currentIdx = visibleChars - thirdLen / 2;

            for(int charIdx = 0; charIdx < thirdLen; ++charIdx) {
                drawX = this.glyphX.get(currentIdx);
                drawY = this.glyphY.get(currentIdx);
                this.drawGlyph(thirdLine.charAt(charIdx), angleBucket, drawX + this.offsetX3, drawY + this.offsetY3);
                this.screen.occupancy.mark(drawX + this.offsetX3, drawY + this.offsetY3, drawX + this.offsetX3 + cellSize, drawY + this.offsetY3 + cellSize);
                ++currentIdx;
            }

            return true;
        }
    }

    // glyph sheets: one row per character, one column per angle bucket
    private void drawGlyph(int character, int angle, int x, int y) {
        // Picks the sheet by character range. The row is the character's index within that range
        // and the column is the angle bucket, both in whole cells. Codes 32 to 90 use the Latin
        // sheet, 192 to 223 the accent sheet, 912 to 974 the Greek sheet, 1024 to 1071 and 1072 to
        // 1119 the two Cyrillic sheets.
        if (character >= 32 && character <= 90) {
            this.screen.drawImageRegion(FontImages.latin, x, y, cellSize, cellSize, angle * cellSize, (character - 32) * cellSize);
        } else if (character >= 192 && character < 224) {
            this.screen.drawImageRegion(FontImages.latinAccent, x, y, cellSize, cellSize, angle * cellSize, (character - 192) * cellSize);
        } else if (character >= 912 && character < 975) {
            this.screen.drawImageRegion(FontImages.greek, x, y, cellSize, cellSize, angle * cellSize, (character - 912) * cellSize);
        } else if (character >= 1024 && character < 1072) {
            this.screen.drawImageRegion(FontImages.cyrillicUpper, x, y, cellSize, cellSize, angle * cellSize, (character - 1024) * cellSize);
        } else if (character >= 1072 && character < 1120) {
            this.screen.drawImageRegion(FontImages.cyrillicLower, x, y, cellSize, cellSize, angle * cellSize, (character - 1072) * cellSize);
        } else {
            // Any other character, Latin lowercase (97 to 122) included, draws row 32 of the Latin
            // sheet in the requested column.
            this.screen.drawImageRegion(FontImages.latin, x, y, cellSize, cellSize, angle * cellSize, 32 * cellSize);
        }

    }

    /**
     * Points the painter at a new Graphics. clipHeight keeps the value read in the constructor.
     */
    public final void setGraphics(Graphics targetGraphics) {
        this.renderer.graphics = targetGraphics;
    }

    static {
        FixedMath.toFixed(6);
    }
}
