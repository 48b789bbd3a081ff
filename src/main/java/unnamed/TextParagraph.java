/*
 * Collects characters into words, then measures or draws them as a paragraph in one of three
 * modes. appendText groups incoming characters into pendingWord and moves finished words into
 * boxes; while the paragraph stays justifiable, it also rebuilds the flat text string. paint runs
 * the chosen layout in measure-only mode and stores the resulting height plus padding, while
 * paintRegion runs the same layout to draw at a position, using the width field that paint sets.
 * The mode is checked in a fixed order: character wrapping when the style gave a char limit, then
 * the single-string drawLine path while justifiable is still set, otherwise word wrapping with
 * layoutLine placing each line. Drop cap and char limit settings are taken from the shared style
 * when the paragraph is constructed.
 */
package unnamed;

/**
 * A paragraph of text. All styles and wrapping methods apply here.
 */
public final class TextParagraph extends Widget {
    /**
     * Flat copy of the words joined by single spaces; buildText rebuilds it only while justifiable
     * holds, and drawLine draws it, treating null as empty.
     */
    public String text;
	// 0 left, 1 right, 2 center, 3 justify
	public int align;
	/**
	 * Characters per line for layoutChars; 0 disables the count-based wrap, leaving only newline
	 * characters to break lines.
	 */
	public int charsPerLine;
	/**
	 * Style width captured when the first character of the paragraph arrives; later text at a
	 * different width turns justifiable off. drawLine also passes it to cellAt as the index.
	 */
	public int baseWidth;
	/**
	 * Indent for the first line: 10 once a drop cap is set, otherwise 0. layoutWrapped takes it
	 * off the first line's room, and layoutChars starts its cursor past it.
	 */
	public int dropCapWidth;
	public Storage style;
	public boolean wrapByChars;
	/**
	 * Selects drawLine over layoutWrapped; once cleared by appendText or setDropCap, nothing sets
	 * it back to true.
	 */
	public boolean justifiable;
	public RouteListenerBase dropCap;
	/**
	 * Word still being collected; appendText, prepare and layoutWrapped move it into boxes when it
	 * ends or when layout starts.
	 */
	public ItemRow pendingWord;
	/**
	 * Finished words in reading order, each added as an ItemRow.
	 */
	public ObjectList boxes;
	/**
	 * Set by prepare so its flush of the pending word happens only once.
	 */
	public boolean prepared;
	
	/**
	 * Both paddings are added to the measured height in paint; paintRegion moves its start down by
	 * padTop only.
	 */
	public int padBottom;
	public int padTop;
	
	/**
	 * Maps the align name to 0-3. An unrecognised name keeps the default, which is center when the
	 * style is reversed and left otherwise; a null name always gives left.
	 */
	public TextParagraph(Storage baseStyle, String align) {
	    this.padTop = baseStyle.textPad;
	    this.padBottom = baseStyle.textPad;
        this.justifiable = true;
		this.baseWidth = baseStyle.currentWidth();
		this.style = baseStyle;
		this.dropCapWidth = 0;
		this.dropCap = null;
		this.wrapByChars = false;
		this.prepared = false;
        this.boxes = new ObjectList();
        this.pendingWord = new ItemRow();
		this.align = baseStyle.reversed ? 2 : 0;
        if (align == null) {
		    this.align = 0;
	    } else if (align.equals("left")) {
            this.align = 0;
        } else if (align.equals("right")) {
            this.align = 1;
        } else if (align.equals("center")) {
            this.align = 2;
        } else if (align.equals("justify")) {
            this.align = 3;
        }
        // reset must run after style is stored, because it reads the style's pending drop cap and
        // char limit and may override justifiable and padTop.
        reset();
	}

    /**
     * Takes the align code directly; values outside 0 to 3 match no case in drawLine's switch or
     * layoutLine's alignment branches.
     */
    public TextParagraph(Storage baseStyle, int align) {
        this.padTop = baseStyle.textPad;
        this.padBottom = baseStyle.textPad;
        this.justifiable = true;
        this.baseWidth = baseStyle.currentWidth();
        this.align = align;
        this.style = baseStyle;
        this.dropCapWidth = 0;
        this.dropCap = null;
        this.wrapByChars = false;
        this.prepared = false;
        this.boxes = new ObjectList();
        this.pendingWord = new ItemRow();
        reset();
    }

	/**
	 * Append a string to the current content.
	 */
	public final void appendText(String word) {
		    // The first character of an empty paragraph fixes baseWidth; later text at another
		    // width switches the paragraph off the single-string drawLine path.
		    if (boxes.count() == 0 && pendingWord.count() == 0) {
                baseWidth = style.currentWidth();
            } else if (style.currentWidth() != baseWidth) {
                justifiable = false;
            }
            if (style.currentStyle().noJustify) {
                justifiable = false;
            }
            // Justified text is never sent to drawLine, whose switch has no case for align 3.
            if (align == 3) {
                justifiable = false;
            }
			for (int i=0; i<word.length(); i++){
                final CharPosition ch = new CharPosition();
                // Under a non-breakable style, a character for which isWordChar is true ends the
                // current word and is not stored itself; every other character, and every
                // character under a breakable style, is appended to pendingWord with the current
                // width.
                if (CharPosition.isWordChar(word.charAt(i)) && !style.currentStyle().breakable) {
                    if (pendingWord.count() != 0) {
                        boxes.addItem(pendingWord);
                        pendingWord = new ItemRow();
                    }
                } else {
                    ch.set(word.charAt(i), style.currentWidth());
                    pendingWord.append(ch, style);
                }
            }
            // The flat string is kept current only while drawLine may still be used; after
            // justifiable turns off, text keeps its last value.
            if (justifiable) {
                buildText();
            }
    }

	/**
	 * Draw the text to the specified painter.
	 * @param painter paint target.
	 * @param x the x to start at.
	 * @param y the y to start at.
	 */
	public final void paintRegion(Painter painter, int x, int y) {
		// prepare flushes the last word before layout. Modes are checked in the same order as in
		// paint, so the drawing matches the height that paint measured for the same width.
		prepare();
		int top = y + padTop;
		if (wrapByChars) {
			layoutChars(painter, x, top, false);
			return;
		}
		if (justifiable) {
			drawLine(painter, x, top, false);
			return;
		}
		layoutWrapped(painter, x, top, false);
	}

	/**
	 * Lay out the text for the given width and compute its height.
     * @param painter the painter used for measuring.
     * @param width the width bounds.
	 */
	public final void paint(Painter painter, int width) {
		// Layout reads this.width, so it is stored before measuring. height is cleared because
		// layoutWrapped returns without setting it when there are no words, leaving 0 plus
		// padding.
		prepare();
		this.width = width;
		this.height = 0;
				
		if (wrapByChars) {
			layoutChars(painter, 0, 0, true);
		} else if (justifiable) {
			drawLine(painter, 0, 0, true);
		} else {
			layoutWrapped(painter, 0, 0, true);
		}

        // Padding is added only after measuring, since each layout sets height to the content
        // alone.
        height += padTop;
		height += padBottom;
	}

    /**
     * Layout a single line.
     * @param painter the target.
     * @param x the x.
     * @param y the y.
     * @param words the words to layout.
     * @param remainingSpace the total remaining space available.
     * @param firstLine true if this is the first line.
     * @param lastLine true if this is the last line.
     * @param measureOnly true if we should only measure.
     * @param lineHeight the default height to use.
     */
    private void layoutLine(Painter painter, int x, int y, ObjectList words, int remainingSpace, boolean firstLine, boolean lastLine, boolean measureOnly, int lineHeight) {
        // In measure mode nothing happens, because callers advance y themselves. Otherwise the
        // words are placed left to right from x, at a y the caller has already moved down by the
        // line height.
        int space = remainingSpace;
        int e = 0;
        int spaceEach = 0;
        int spaceRemain = 0;
        if (measureOnly) {
            // Nothing.
        } else {
            spaceEach = 0;
            int originX = x;
            // Only the first line draws the drop cap and is indented by dropCapWidth; originX
            // keeps the unindented start for right-flush placement.
            if (firstLine) {
                if (dropCap != null) {
                    painter.setColor(style.getColor());
                    if (words.count() > 0 && words.itemAt(0).count() > 0) {
                        final Cell textStyle = style.cellAt(((CharPosition) words.itemAt(0).itemAt(0)).index);
                        style.drawCell(painter, textStyle.x, textStyle.y, textStyle.style);
                    }
                    dropCap.drawLayer(painter, x, y, getContainerWidth(), lineHeight);
                }
                x += dropCapWidth;
            }
                    
            if (words.count() != 0) {
                // Spare justify space is split by word count. Example: 10 spare pixels over 4
                // words gives spaceEach 2 and spaceRemain as the fixed-point value of 2/4, which
                // accumulates in e and adds one pixel to a gap whenever e reaches 1.
                spaceEach = space / words.count();
                spaceRemain = FixedMath.divide(FixedMath.toFixed(space % words.count()), FixedMath.toFixed(words.count()));
            }
            int align = this.align;
            // The last line of justified text is left aligned, so a short closing line is not
            // stretched.
            if (align == 3 && lastLine) {
                align = 0;
            }                   
            // Right alignment shifts the start by all spare space less one, and center alignment
            // by half of it; with 21 spare pixels the start moves by 20 or 10.
            if (align == 1) {
                x = x + (remainingSpace - 1);
            } else if (align == 2) {
                x = x + (remainingSpace/2);
            } 

            for (int i=0; i<words.count(); i++) {
                final Size size = words.itemAt(i).measure(style, painter);
                final int width = size.width;
                // For right and justify alignment, the last word is placed flush against the right
                // edge at originX + this.width, independent of the running x, and the method ends
                // there.
                if (i == words.count()-1) {
                    if (align == 1 || align == 3) {
                        words.itemAt(i).paint(style, painter, originX + (this.width - width), y);
                        return;
                    }
                }

                words.itemAt(i).paint(style, painter, x, y);
                x += width;
                
                if (i == words.count()-1) {
                    break;
                }

                // The gap after each word except the last comes from the word itself; justify adds
                // the even share and any carried pixel.
                int spaceWidth = words.itemAt(i).getSpaceWidth(style, painter);
                if (align == 3) {
                    spaceWidth += spaceEach;
                    e += FixedMath.roundToInt(spaceRemain);
                    if (e >= 1) {
                        spaceWidth++;
                        e--;
                    }
                } 

                if (i != words.count()-1) {
                    // When this word ends a line break and the next word starts one, drawHighlight
                    // paints the gap between them before x moves past it.
                    if (words.itemAt(i).endsNewLine(style) && words.itemAt(i+1).startsNewLine(style)) {
                        style.drawHighlight(painter, x, y, spaceWidth);
                    }
                }
                x += spaceWidth;
            }
        }
    }
    
	/**
	 * Wrap the paragraph by a number of character per line.
	 * @param charLimit the characters per line.
	 */
	private void setCharLimit(int charLimit) {
		// Only reset calls this; wrapByChars is checked first in paint and paintRegion, so it
		// overrides both other modes.
		wrapByChars = true;
		charsPerLine = charLimit;
	}

    /**
     * Get the height of this paragraph.
     */
    public final int getHeight() {
        // Value set by the latest paint call, padding included.
        return height;
    }

    /**
     * Set the drop cap to use.
     * @param dropCap the drop cap.
     */
    private void setDropCap(RouteListenerBase dropCap) {
        // A drop cap forces layoutWrapped or layoutChars, since drawLine ignores dropCapWidth, and
        // it also removes the top padding.
        this.dropCap = dropCap;
        this.dropCapWidth = 10;
        this.justifiable = false;
        this.padTop = 0;
    }
    
    /**
     * Get the container width.
     */
    private final int getContainerWidth() {
        // Walks owner links up to the topmost widget and returns its width, which bounds the drop
        // cap layer; the loop ends only when the owner chain reaches null.
        Widget current = this;
        while (true) {
            if (current.owner == null) {
                return current.getWidth();
            }
            current = current.owner;
        }
    }
    
    /**
     * Reset the properties of this paragraph from the style information.
     */
    private final void reset() {
        // The drop cap is taken from the shared style and cleared there, so only the next
        // paragraph built after it was set receives it.
        boxes = new ObjectList();
        if (style.pendingDropCap != null) {
            setDropCap(style.pendingDropCap);
            style.pendingDropCap = null;
        }
        if (style.hasCharLimit) {
            setCharLimit(style.charLimit);
        }
        // When the style has recorded no line breaks, the paragraph gets no top padding.
        if (style.lineBreaks.size() == 0) {
            this.padTop = 0;
        }
    }

    /**
     * Layout a single line of text.
     * @param painter the target.
     * @param x the x to start at.
     * @param y the y to start at.
     * @param measureOnly only measure, don't render.
     */
    private void drawLine(Painter painter, int x, int y, boolean measureOnly) {
        Painter g = painter;
        String fullText;
        String txt;
        {
            // This local style shadows the field; the cell looked up by baseWidth is applied by
            // drawCell, and its colour is set for the whole string.
            final Cell style = this.style.cellAt(baseWidth);
            this.style.drawCell(g, style.x, style.y, style.style);
            g.setRgb(style.color.red, style.color.green, style.color.blue);
            fullText = text;
            if (fullText == null) {
                fullText = "";
            }
        }

        // Measuring wraps with the same arguments that drawing uses, so the stored height matches
        // the drawn block.
        if (measureOnly) {
            txt = g.wrapText(fullText, width, " \t", "-/", false);
            height = g.measureText(txt).height;
            return;
        }

    switch (align) {
    case 0:
        txt = g.wrapText(fullText, width, " \t", "-/", false);
        g.drawText(txt, x, y);
        break;

    case 1:
        txt = g.wrapText(fullText, width, " \t", "-/", false);
        // Right alignment anchors the text at the right edge x + width; center alignment anchors
        // it at the midpoint.
        g.drawTextHAligned(txt, x + width, y, 0, 2);
        break;

    case 2:
        txt = g.wrapText(fullText, width, " \t", "-/", false);
        g.drawTextHAligned(txt, x + width / 2, y, 0, 1);
        break;
    }
}
    
    /**
     * Lay out wrapped text.
     * @param painter the target.
     * @param x the x to start at.
     * @param y the y to start at.
     * @param measureOnly only measure, don't draw.
     */
    private void layoutWrapped(Painter painter, int x, int y, boolean measureOnly) {
        // The pending word is flushed here as well, because appendText may run after prepare has
        // already set its flag.
        if (pendingWord.count() != 0) {
            boxes.addItem(pendingWord);
            pendingWord = new ItemRow();
        }
        // With no words the method returns before height is set; paint has already cleared it.
        if (boxes.count() == 0) {
            return;
        }
        final ObjectList line = new ObjectList();
        int originalY = y;
        // One pixel is held back from the width, and the first line also loses the drop cap
        // indent.
        int remainingWidth = (width-1) - dropCapWidth;
        int wordWidth, clampWidth, rowHeight, i, j;
        // Each pass starts at the word after the last one placed; j ends on the last word
        // consumed, or one before it when that word moves to the next line.
        for (i=0; i<boxes.count(); i=j+1) {
            rowHeight = 0;
            j = i-1;
            // Collect words until the line is full or the words run out.
            do {
                j++;
                final Size measured = boxes.itemAt(j).measure(style, painter);
                wordWidth = measured.width;
                int textHeight = measured.height;
                if (j != i) {
                    // Gaps are charged only between words, not before the first word of a line.
                    remainingWidth -= boxes.itemAt(j).getSpaceWidth(style, painter);
                }
                clampWidth = boxes.itemAt(j).getMaxWidth(style, painter);
                line.addItem(boxes.itemAt(j));
                if (rowHeight < textHeight) {
                    rowHeight = textHeight;
                }
                // Line height is the larger of each word's measured height and its getMaxWidth
                // value.
                if (rowHeight < clampWidth) {
                    rowHeight = clampWidth;
                }
                remainingWidth -= wordWidth;
            } while (remainingWidth > 0 && j != boxes.count()-1);

            // A remainder of exactly 0 still counts as fitting. Example: with usable width 100,
            // words of 40 and 40 and a 5-pixel gap leave 15, so both fit; a third word of 30 after
            // another 5-pixel gap drives the remainder to -20 and takes the split branch with k =
            // 10.
            if (remainingWidth >= 0) {
                y = y + rowHeight;
                layoutLine(painter, x, y, line, remainingWidth, (i == 0), (j == boxes.count()-1), measureOnly, rowHeight);
                line.clear();
            } else if (j != i) {
                // The last word overflows: split it and keep the parts that still fit.
                final ObjectList parts = new ObjectList();
                final ItemRow beforeWrap = new ItemRow();
                line.clearItems();
                // k is the room the overflowing word had after its gap; its parts are kept while
                // each still leaves more than 0 of that room.
                int k = remainingWidth + wordWidth;
                boxes.itemAt(j).split(style, parts);
                int size = 0;
                int l;
                for (l=0; l<parts.count(); l++) {
                    final Size measured = parts.itemAt(l).measure(style, painter);
                    size = measured.width;
                    final int measuredHeight = measured.height;
                    if ((k - size) <= 0) {
                        break;
                    }  
                    beforeWrap.addAll(style, parts.itemAt(l));
                    if (rowHeight < measuredHeight) {
                        rowHeight = measuredHeight;
                    }
                    if (rowHeight < clampWidth) {
                        rowHeight = clampWidth;
                    }
                    k -= size;
                }

                line.addItem(beforeWrap);
                y = y + rowHeight;
                layoutLine(painter, x, y, line, k, (i == 0), j == (boxes.count()-1), measureOnly, rowHeight);
                line.clear();
                // Lines after the split use the full width less one, without the drop cap indent.
                k = width-1;
                if (beforeWrap.count() != 0) {
                    final ItemRow afterWrap = new ItemRow();
                    while (l < parts.count()) {
                        afterWrap.addAll(style, parts.itemAt(l));
                        l++;
                    }
                    
                    final ObjectList wrapped = new ObjectList();
                    // The rest of the split word is wrapped to the full width; its last piece is
                    // taken before clearItems and is handled separately after the loop.
                    afterWrap.layoutWrap(style, painter, k, width-1, wrapped);
                    final ItemRow last = wrapped.itemAt(wrapped.count() - 1);
                    wrapped.clearItems();
                    for (int m=0; m<wrapped.count(); m++) {
                        k = width-1;
                        line.clear();
                        line.addItem(wrapped.itemAt(m));
                        final Size measuredOuter = wrapped.itemAt(m).measure(style, painter);
                        final int height2 = measuredOuter.height;
                        final int wordWidth2 = measuredOuter.width;
                        final int wrappedWidth = wrapped.itemAt(m).getMaxWidth(style, painter);
                        int height3;
                        if (height2 > wrappedWidth) {
                            height3 = height2;
                        } else {
                            height3 = wrappedWidth;
                        }
                        y = y + height3;
                        layoutLine(painter, x, y, line, k - wordWidth2, false, false, measureOnly, height3);
                        line.clear();
                    }

                    // The last wrapped part starts the next line when there is room left.
                    remainingWidth = width - 1 - last.measure(style, painter).width;
                    // The held piece is kept only if room is left after it, otherwise it is laid out
                    // as its own line; the continue skips the width reset at the bottom of the loop.
                    if (remainingWidth > 0) {
                        line.addItem(last);
                    } else {
                        line.addItem(last);
                        final Size lastSize = last.measure(style, painter);
                        final int lastHeight = Math.max(lastSize.height, last.getMaxWidth(style, painter));
                        y = y + lastHeight;
                        layoutLine(painter, x, y, line, remainingWidth, false, j == (boxes.count()-1), measureOnly, lastHeight);
                        line.clear();
                        remainingWidth = width-1;
                    }
                    continue;
                }
                // No part fitted, so j steps back and the overflowing word begins the next line
                // whole.
                j--;
            } else {
                // A single word wider than the line: wrap it over several lines.
                final ObjectList wrapped = new ObjectList();
                // A lone word wider than the line is wrapped with its first piece given the first
                // line's room k, and later pieces the full width less one.
                int k = remainingWidth + wordWidth;
                boxes.itemAt(j).layoutWrap(style, painter, k, width-1, wrapped);
                for (int m=0; m<wrapped.count(); m++) {
                    final Size measured = wrapped.itemAt(m).measure(style, painter);
                    final int partWidth = measured.width;
                    final int partHeight = measured.height;
                    final int wrappedWidth = wrapped.itemAt(m).getMaxWidth(style, painter);
                    // Only the first piece of the paragraph's first word counts as a first line,
                    // and only the last piece of the last word as a last line.
                    final boolean lastLine = m == wrapped.count()-1 && j == boxes.count()-1;
                    final boolean firstLine = m == 0 && i == 0;
                    if (m != 0) {
                        k = width-1;
                    }
                    int height3;
                    if (partHeight > wrappedWidth) {
                        height3 = partHeight;
                    } else {
                        height3 = wrappedWidth;
                    }
                    y = y + height3;
                    line.clear();
                    line.addItem(wrapped.itemAt(m));
                    layoutLine(painter, x, y, line, k - partWidth, firstLine, lastLine, measureOnly, height3);
                    line.clear();
                }
            }
            // Each new line starts with the full width less one; the drop cap indent applies only
            // before the first line.
            remainingWidth = width-1;
        }

        // Only a piece held back by the split branch can remain here; it is laid out as the
        // closing line, which is left aligned when justified.
        if (line.count() != 0) {
            int lineHeight = 0;
            int k = width-1;
            // Spare room is the full width less one minus the word widths; no gap widths are
            // subtracted here.
            for (j=0; j<line.count(); j++) {
                final Size measured = line.itemAt(j).measure(style, painter);
                wordWidth = measured.width;
                final int textHeight = measured.height;
                clampWidth = line.itemAt(j).getMaxWidth(style, painter);
                if (lineHeight < textHeight) {
                    lineHeight = textHeight;
                }
                if (lineHeight < clampWidth) {
                    lineHeight = clampWidth;
                }
                k -= wordWidth;
            }
            y = y + lineHeight;
            layoutLine(painter, x, y, line, k, false, true, measureOnly, lineHeight);   
        }
        // y has moved down by every line height, so the difference is the content height.
        if (measureOnly) {
            height = y - originalY;
        }
    }

    /**
     * Layout a wrapped line of characters.
     * @param painter the target.
     * @param x the x.
     * @param y the y.
     * @param measureOnly true if we should only measure.
     */
    private void layoutChars(Painter painter, int x, int y, boolean measureOnly) {
        // column counts characters on the current line for tab stops and the char limit.
        int column = 0;
        int cursorX = x + dropCapWidth;
        int cursorY = y;
        for (int i=0; i<boxes.count(); i++) {
            if (boxes.itemAt(i).count() == 0) {
                continue;
            }
            // Each non-empty word moves the cursor down by its getMaxWidth value before drawing,
            // while cursorX and column carry over from the previous word.
            int lineHeight = boxes.itemAt(i).getMaxWidth(style, painter);
            cursorY = cursorY + lineHeight;
            for (int j=0; j<(int) boxes.itemAt(i).count(); j++) {
                // Render dropcap
                {
                    final int index = boxes.itemAt(i).itemAt(j).index;
                    final Cell style = this.style.cellAt(index);
                    // The character's cell is applied even when only measuring, before its width
                    // is taken.
                    this.style.drawCell(painter, style.x, style.y, true);
                    if (dropCap != null) {
                        // The drop cap is drawn once, at the first character of the first word,
                        // and only when drawing.
                        if (i == 0 && j == 0 && !measureOnly) {
                            painter.setColor(this.style.getColor());
                            dropCap.drawLayer(painter, x, cursorY, getContainerWidth(), lineHeight);
                        }
                    }
                    painter.setColor(style.color);
                }
                
                // Measure single char.
                String ch = String.valueOf(boxes.itemAt(i).itemAt(j).ch);
                // A newline returns to x without the drop cap indent and moves down one line
                // height; it takes no width.
                if (ch.equals("\n")) {
                    column = 0;
                    cursorX = x;
                    cursorY = cursorY + lineHeight;
                    continue;
                }
                if (ch.equals("\t")) {
                    // A tab becomes spaces up to the next multiple of 4. Example: at column 5 it
                    // becomes 3 spaces and column goes to 8, then back to 7, so the increment
                    // below lands it on 8.
                    int origColumn = column;
                    column += (4 - (column % 4));
                    String v = "";
                    for (int k=0; k<column-origColumn; k++) {
                        v = v + " ";
                    }
                    ch = v;
                    column--;
                }
                int width = painter.measureText(ch).width;
                if (!measureOnly) {
                    painter.drawAlignedText(ch, cursorX, cursorY, 0, 2);
                }
                cursorX += width;
                column++;
                // With a limit set, reaching it wraps to x on the next line; 0 means no limit.
                if (charsPerLine != 0) {
                    if (column >= charsPerLine) {
                        column = 0;
                        cursorX = x;
                        cursorY = cursorY + lineHeight;
                    }
                }
            }
        }
        if (measureOnly) {
            // The measured height is the total downward movement of the cursor.
            height = cursorY - y;
        }
    }

    /**
     * Build the paragraph before rendering.
     */
    private void prepare() {
        // Runs once; words appended after this are flushed by layoutWrapped, not here.
        if (prepared) {
            return;
        }
        if (pendingWord.count() != 0) {
            boxes.addItem(pendingWord);
            pendingWord = new ItemRow();
        }
        prepared = true;
    }

  
    /**
     * Build up the string for this paragraph.
     */
    private void buildText() {
        // Finished words are joined with one space each; the pending word follows after another
        // space, unless nothing precedes it.
        StringBuffer buf = new StringBuffer();
        for (int i=0; i<boxes.count(); i++) {
            buf.append(boxes.itemAt(i).joinText());
            if (i+1 != boxes.count()) {
                buf.append(' ');
            }
        }
        if (pendingWord.count() != 0) {
            if (buf.length() != 0) {
                buf.append(' ');
            }
            buf.append(pendingWord.joinText());
        }
        text = buf.toString();
    }
}
