/*
 * Holds CharPosition entries that point at Storage cells by index, and measures, paints and wraps
 * them as one line. A row stays uniform while every entry has the first entry's index and no cell
 * is selected. Uniform rows are measured and drawn as one joined string, other rows character by
 * character. measure caches the metrics until append or clear resets measured, and it also fills
 * text for paint. layoutWrap combines split, measure and addAll to break a row into lines that fit
 * a first-line width and a later-line width.
 */
package unnamed;

public final class ItemRow extends TypedList {
    /**
     * Only clear sets this; append clears it when the new cell is selected or has a different
     * index.
     */
    public boolean uniform;
    
    public boolean measured;
    /**
     * Filled only by measure, so a uniform row must be measured before paint draws it.
     */
    public String text;
    public int totalWidth, maxHeight, spaceWidth;
    
    public ItemRow() {
        clear();
    }
    
    public void paint(Storage storage, Painter painter, final int x, final int y) {
        if (count() == 0) {
            return;
        }
        int nx = x;
        if (uniform) {
            // all items share the first item's style, so the row is drawn as one string
            Cell item0 = storage.cellAt(((CharPosition) itemAt(0)).index);
            storage.drawCell(painter, item0.x, item0.y, item0.style);
            painter.setRgb(item0.color.red, item0.color.green, item0.color.blue);
            painter.drawAlignedText(text, x, y, 0, 2);
            if (item0.selected) {
                storage.drawHighlight(painter, x, y, totalWidth);
            }
        } else {
            for (int i = 0; i < count(); i++) {
                Cell item = storage.cellAt(((CharPosition) itemAt(i)).index);
                // drawCell runs before each measureText and draw, so widths follow the painter
                // state that call leaves, and each selected glyph gets a highlight of its own
                // width.
                storage.drawCell(painter, item.x, item.y, item.style);
                painter.setRgb(item.color.red, item.color.green, item.color.blue);
                String str = String.valueOf(((CharPosition) itemAt(i)).ch);
                int length = painter.measureText(str).width;
                painter.drawAlignedText(str, nx, y, 0, 2);
                if (item.selected) {
                    storage.drawHighlight(painter, nx, y, length);
                }
                nx += length;
            }
        }
    }
    
    public Size measure(Storage storage, Painter painter) {
        if (count() == 0) {
            return new Size(0, 0);
        }
        if (measured) {
            return new Size(totalWidth, maxHeight);
        }
        if (uniform) {
            text = joinText();
            Cell item0 = storage.cellAt(((CharPosition) itemAt(0)).index);
            // One drawCell is enough because all entries of a uniform row share this index.
            storage.drawCell(painter, item0.x, item0.y, item0.style);
            Size res = painter.measureText(text);
            totalWidth = res.width;
            maxHeight = res.height;
            // Called while measured is still false, so it measures afresh instead of returning a
            // stale spaceWidth.
            getSpaceWidth(storage, painter);
            measured = true;
            return new Size(totalWidth, maxHeight);
        } else {
            // Width sums the characters and height takes the tallest: widths 5, 7, 6 and heights
            // 10, 12, 10 give 18 by 12.
            totalWidth = maxHeight = 0;
            for (int i = 0; i < count(); i++) {
                String str = String.valueOf(((CharPosition) itemAt(i)).ch);
                Cell item = storage.cellAt(((CharPosition) itemAt(i)).index);
                storage.drawCell(painter, item.x, item.y, item.style);
                Size res = painter.measureText(str);
                int temp = res.width, tempHeight = res.height;
                totalWidth += temp;
                if (maxHeight < tempHeight) {
                    maxHeight = tempHeight;
                }
            }
            getSpaceWidth(storage, painter);
            measured = true;
            return new Size(totalWidth, maxHeight);
        }
    }
    
    public void clear() {
        super.clear();
        // An empty row counts as uniform; the constructor calls this so a new row starts
        // unmeasured.
        uniform = true;
        measured = false;
    }
    
    public int count() {
        return size;
    }
    
    public int getSpaceWidth(Storage storage, Painter painter) {
        if (count() == 0) {
            return 0;
        }
        if (measured) {
            return spaceWidth;
        }
        Cell item = storage.cellAt(((CharPosition) itemAt(0)).index);
        storage.drawCell(painter, item.x, item.y, item.style);
        spaceWidth = painter.measureText(" ").width;
        return spaceWidth;
    }
    
    /**
     * For the first entry itemAt(0) is the item itself, so only the selected test can apply.
     */
    public void append(CharPosition item, Storage storage) {
        add(item);
        measured = false;
        if (storage.cellAt(item.index).selected) {
            uniform = false;
            text = "";
        }
        if (item.index != ((CharPosition) itemAt(0)).index) {
            uniform = false;
            text = "";
        }
    }
    
    /**
     * Returns the largest getFontInfo().index over the row's cells, each read after its drawCell;
     * a uniform row needs only its first cell.
     */
    public int getMaxWidth(Storage storage, Painter painter) {
        if (count() == 0) {
            return 0;
        }
        if (uniform) {
            Cell item0 = storage.cellAt(((CharPosition) itemAt(0)).index);
            storage.drawCell(painter, item0.x, item0.y, item0.style);
            return painter.getFontInfo().index;
        }
        int max = 0;
        for (int i = 0; i < count(); i++) {
            Cell item = storage.cellAt(((CharPosition) itemAt(i)).index);
            storage.drawCell(painter, item.x, item.y, item.style);
            if (painter.getFontInfo().index > max) {
                max = painter.getFontInfo().index;
            }
        }
        return max;
    }

    public String joinText() {
        StringBuffer textBuf = new StringBuffer();
        for (int i = 0; i < size; i++) {
            CharPosition cp = (CharPosition) super.itemAt(i);
            textBuf.append(cp.ch);
        }
        return textBuf.toString();
    }
    
    /**
     * Tells whether the first entry's cell is selected; endsNewLine does the same for the last
     * entry, and an empty row gives false.
     */
    public boolean startsNewLine(Storage storage) {
        if (count() == 0) {
            return false;
        }
        return storage.cellAt(((CharPosition) itemAt(0)).index).selected;
    }
    
    public boolean endsNewLine(Storage storage) {
        if (count() == 0) {
            return false;
        }
        return storage.cellAt(((CharPosition) itemAt(count() - 1)).index).selected;
    }
    
    /**
     * Goes through append, so the uniform flag is worked out again for each copied entry.
     */
    public void addAll(Storage storage, ItemRow ir) {
        for (int i = 0; i < ir.count(); i++) {
            append((CharPosition) ir.itemAt(i), storage);
        }
    }
    
    /**
     * Cuts the row around each '-' or '/', and each of these becomes a one-entry row of its own:
     * a-b/c gives a, -, b, /, c.
     */
    public void split(Storage storage, ObjectList nodesList) {
        String tokens = new String("-/");
        ItemRow node = new ItemRow();
        nodesList.clear();
        for (int i = 0; i < count(); i++) {
            if (tokens.indexOf(((CharPosition) super.itemAt(i)).ch) == -1) {
                node.append((CharPosition) super.itemAt(i), storage);
            } else {
                if (node.count() != 0) {
                    nodesList.add(node);
                    node = new ItemRow();
                }
                node.append((CharPosition) super.itemAt(i), storage);
                nodesList.add(node);
                node = new ItemRow();
            }
        }
        if (node.count() != 0) {
            nodesList.add(node);
        }
    }

    /**
     * Fills items with lines sized for lineLength on the first line and width after it. A first
     * pass packs split pieces greedily, and a second pass cuts lines that are still too wide
     * character by character.
     */
    public void layoutWrap(Storage storage, Painter painter, int lineLength, int width, ObjectList items) {
        ObjectList nodesList = new ObjectList();
        ObjectList list = new ObjectList();
        items.clear();
        int curWidth = lineLength;
        split(storage, nodesList);
        ItemRow node = new ItemRow();
        for (int i = 0; i < nodesList.size; i++) {
            int width0 = nodesList.itemAt(i).measure(storage, painter).width;
            // A piece needs room to spare: with lineLength 20 and pieces 8, 8, 6, the space left
            // falls to 12 and then 4; 4-6 is not positive, so the 6 starts a new line with width-6
            // left.
            if (curWidth - width0 > 0) {
                node.addAll(storage, (ItemRow) nodesList.get(i));
                curWidth -= width0;
            } else {
                // A piece too wide even for an empty line goes out alone, and the next line starts
                // at full width.
                if (node.count() == 0) {
                    list.addItem((ItemRow) nodesList.get(i));
                    curWidth = width;
                } else {
                    list.addItem(node);
                    node = new ItemRow();
                    node.addAll(storage, (ItemRow) nodesList.get(i));
                    curWidth = width - width0;
                }
            }
        }
        if (node.count() != 0) {
            list.addItem(node);
        }
        for (int i = 0; i < list.count(); i++) {
            // the first line is lineLength wide, all following lines are width wide
            int currLineLength;
            if (i == 0) {
                currLineLength = lineLength;
            } else {
                currLineLength = width;
            }
            if (list.itemAt(i).measure(storage, painter).width < currLineLength) {
                items.addItem((ItemRow) list.get(i));
            } else {
                // word2 grows by one character at a time, and temp2 keeps its longest prefix that
                // still fit.
                ItemRow word2 = new ItemRow(), temp2 = new ItemRow();
                for (int k = 0; k < ((ItemRow) list.get(i)).count(); k++) {
                    word2.append((CharPosition) ((ItemRow) list.get(i)).itemAt(k), storage);
                    // On overflow the fitted prefix is emitted and the overflowing character
                    // starts the next line at the later width: with both limits 10 and characters
                    // 4 wide, abcd yields ab, then cd.
                    if (word2.measure(storage, painter).width > currLineLength) {
                        if (temp2.count() != 0) {
                            items.addItem(temp2);
                            temp2 = new ItemRow();
                            temp2.append((CharPosition) list.itemAt(i).itemAt(k), storage);
                            word2 = new ItemRow();
                            word2.addAll(storage, temp2);
                            currLineLength = width;
                        } else {
                            // A lone character wider than the limit is emitted by itself.
                            items.addItem(word2);
                            word2 = new ItemRow();
                            temp2 = new ItemRow();
                        }
                    } else {
                        temp2 = new ItemRow();
                        temp2.addAll(storage, word2);
                    }
                }
                // Emits what is still pending after the last character.
                if (temp2.count() > 0) {
                    items.addItem(temp2);
                }
            }
        }
    }
}
