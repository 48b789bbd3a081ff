package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * A page of markup text laid out as a column of widgets: a TextParagraph for each block of text
 * and a rule (RuleWidget) for each hr. It reads the subset of HTML that the help and server pages
 * use: p, div and center with align, br, h1-h6, hr (width, size, align), b/strong, i/em, u, a,
 * font (size, color), big, small, pre/tt/code, ul/ol/li, and the common character entities.
 * Other tags are skipped, and so is the text of head, title, script and style.
 */
public final class Storage extends ComponentGroup {

    /** Per-block settings that the paragraphs read through currentStyle(). */
    public static final class Block {
        /** The paragraph is not laid out as one joined string (pre). */
        public boolean noJustify;
        /** White space is kept as text instead of separating words (pre). */
        public boolean breakable;
    }

    /** Top and bottom padding of a paragraph that follows a break. */
    public int textPad = 3;

    /** Set inside center: new paragraphs are centred. */
    public boolean reversed;

    /** The marker (list number or bullet) that the next paragraph gets; it takes it and clears it. */
    public RouteListenerBase pendingDropCap;

    /** Lay out the next paragraphs character by character, charLimit a line (0: only at newlines). */
    public boolean hasCharLimit;

    public int charLimit;

    /** One entry for each block break met so far. */
    public Vector lineBreaks = new Vector();

    /** The text styles; a character's style index points in here. */
    private final PVector cells = new PVector();

    /**
     * Index into cells of the style for new text; starts at 0, the plain size-3 style.
     */
    private int current;

    /** Style indexes saved by the inline tags that are open. */
    private final Stack openStyles = new Stack();

    /**
     * Replaced by a new Block on every pre tag, never changed in place.
     */
    private Block block = new Block();

    /** Each append replaces the laid-out content (the page is rendered a slice at a time). */
    private final boolean incremental;

    /**
     * Receives incoming text; null after a block break, so the next text opens a new paragraph.
     */
    private TextParagraph paragraph;

    private String align;

    /** The next paragraph starts right under the last one (br): no padding between them. */
    private boolean joinNext;

    /** Open lists: Integer counter and list kind (-1 bullets, else the LabelItem kind). */
    private final Stack listCounters = new Stack();

    private final Stack listKinds = new Stack();

    /** Tag whose text is skipped (head, title, script, style), or null. */
    private String skipUntil;

    /** A tag or entity cut by the end of the text given, finished by the next append. */
    private String pending = "";

    public Storage(String text, MapZoom zoom) {
        this(text, zoom, false);
    }

    public Storage(String text, MapZoom zoom, boolean incremental) {
        this.incremental = incremental;
        // Style 0 is size 3, plain, not fixed width, default colour, not underlined.
        this.cells.add(new Cell(3, Font.STYLE_PLAIN, false, new Color(), false));
        this.current = 0;
        this.parse(text);
    }

    /**
     * Adds more markup. On an incremental page the widgets laid out so far are dropped first; the
     * open tags and styles carry on.
     */
    public final void append(String text) {
        if (this.incremental) {
            // pending markup is kept too, so a tag cut at the end of the last part still
            // completes.
            this.children.clear();
            this.paragraph = null;
        }
        this.parse(text);
    }

    /**
     * White space: it separates words (outside pre).
     */
    public static boolean isWordChar(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    /**
     * Characters after which a word may be broken.
     */
    public static boolean isSeparator(char c) {
        return c == '-' || c == '/';
    }

    /**
     * Letter numbering of list items: 1 "A", 26 "Z", 27 "AA".
     */
    public static String lookupName(int n) {
        StringBuffer out = new StringBuffer();
        while (n > 0) {
            // Decrementing first makes 26 map to Z: 27 gives 26, digit A, then 1 becomes 0, digit
            // A. Zero or less gives an empty string.
            n--;
            out.insert(0, (char) ('A' + n % 26));
            n /= 26;
        }
        return out.toString();
    }

    /**
     * Roman numbering of list items: 4 "IV", 1999 "MCMXCIX".
     */
    public static String lookupCode(int n) {
        final int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        final String[] digits = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            while (n >= values[i]) {
                out.append(digits[i]);
                n -= values[i];
            }
        }
        return out.toString();
    }

    public final Cell cellAt(int index) {
        return (Cell) this.cells.get(index);
    }

    /**
     * Sets the painter's font for a style (size, font style bits, fixed width).
     */
    public final void drawCell(Painter painter, int size, int fontStyle, boolean fixed) {
        MapZoom.setZoom(painter, size, fontStyle, fixed);
    }

    /**
     * Underlines width pixels from x on a line whose bottom is y, in the painter's colour.
     */
    public final void drawHighlight(Painter painter, int x, int y, int width) {
        painter.fillRect(x, y - 2, x + width - 1, y - 2);
    }

    /** Index of the style that new text gets. */
    public final int currentWidth() {
        return this.current;
    }

    public final Block currentStyle() {
        return this.block;
    }

    public final Color getColor() {
        return this.cellAt(this.current).color;
    }

    /**
     * Lays the widgets out one under the other across width, less the 2-pixel margin on each
     * side that TextImageItem leaves when it paints the page at (2, 2).
     */
    public final void paint(Painter painter, int width) {
        this.width = width;
        int top = 0;
        for (int i = 0; i < this.childCount(); i++) {
            Widget child = this.getChild(i);
            // child.x is the list indent; depth 1 in width 200 leaves 200 - 12 - 4 = 184.
            child.paint(painter, width - child.x - 4);
            child.y = top;
            top += child.getHeight();
        }
        this.height = top;
    }

    // ------------------------------------------------------------------ parsing

    private void parse(String text) {
        // Text held from the last call comes first, so a tag or entity split across calls is read
        // whole.
        String all = this.pending + text;
        this.pending = "";
        StringBuffer run = new StringBuffer();
        int i = 0;
        while (i < all.length()) {
            char c = all.charAt(i);
            if (c == '<') {
                int close = all.indexOf('>', i);
                if (close < 0) {
                    // Without '>' the rest waits for the next append; text before it is still
                    // added below.
                    this.pending = all.substring(i);
                    break;
                }
                // Text before the tag is flushed first, so it keeps the style in force before the
                // tag.
                this.addText(run);
                this.tag(all.substring(i + 1, close));
                i = close + 1;
            } else if (c == '&') {
                int semi = all.indexOf(';', i);
                // No ';' and under 10 characters left may be a cut entity, so it waits; with more
                // left the '&' is literal.
                if (semi < 0 && all.length() - i < 10) {
                    this.pending = all.substring(i);
                    break;
                }
                // Accepts names of up to 9 characters, such as eacute; otherwise '&' is kept and
                // scanning resumes after it.
                if (semi > i && semi - i <= 10) {
                    run.append(entity(all.substring(i + 1, semi)));
                    i = semi + 1;
                } else {
                    run.append(c);
                    i++;
                }
            } else {
                run.append(c);
                i++;
            }
        }
        this.addText(run);
    }

    /**
     * Decimal (#65) or hex (#x41) numbers, else the names below, case-sensitive; a bad number or
     * unknown name gives '?'.
     */
    private static char entity(String name) {
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) {
                return (char) Integer.parseInt(name.substring(2), 16);
            }
            if (name.startsWith("#")) {
                return (char) Integer.parseInt(name.substring(1));
            }
        } catch (NumberFormatException e) {
            return '?';
        }
        final String[] names = {"amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg", "deg", "eacute", "egrave", "agrave", "ccedil", "euro", "pound"};
        final char[] chars = {'&', '<', '>', '"', '\'', '\u00a0', '\u00a9', '\u00ae', '\u00b0', '\u00e9', '\u00e8', '\u00e0', '\u00e7', '\u20ac', '\u00a3'};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return chars[i];
            }
        }
        return '?';
    }

    /**
     * Gives the collected text to the open paragraph (opening one when the text is more than
     * white space) and empties run.
     */
    private void addText(StringBuffer run) {
        if (run.length() == 0) {
            return;
        }
        String text = run.toString();
        run.setLength(0);
        if (this.skipUntil != null) {
            return;
        }
        if (this.paragraph == null) {
            // Outside pre, text of only white space never opens a paragraph.
            if (!this.block.breakable && text.trim().length() == 0) {
                return;
            }
            this.paragraph = new TextParagraph(this, this.align);
            this.paragraph.x = 12 * this.listKinds.size();
            if (this.joinNext) {
                this.paragraph.padTop = 0;
                this.joinNext = false;
            }
            this.addChild(this.paragraph);
        }
        this.paragraph.appendText(text);
    }

    /** Ends the open paragraph: the next text starts a new one. */
    private void breakBlock() {
        this.paragraph = null;
        // Records the child count at each break; back-to-back breaks record the same count twice.
        this.lineBreaks.addElement(new Integer(this.childCount()));
    }

    private void tag(String body) {
        String tag = body.trim();
        boolean closing = tag.startsWith("/");
        if (closing) {
            tag = tag.substring(1).trim();
        }
        if (tag.endsWith("/")) {
            tag = tag.substring(0, tag.length() - 1).trim();
        }
        int space = tag.indexOf(' ');
        // Only the name is lower-cased; attrs keep their case, and attribute() matches names
        // case-insensitively.
        String name = (space < 0 ? tag : tag.substring(0, space)).toLowerCase();
        String attrs = space < 0 ? "" : tag.substring(space + 1);
        if (this.skipUntil != null) {
            // Every other tag is ignored until the matching closing tag; the first such closing
            // tag ends the skip.
            if (closing && name.equals(this.skipUntil)) {
                this.skipUntil = null;
            }
            return;
        }
        if (name.equals("head") || name.equals("title") || name.equals("script") || name.equals("style")) {
            if (!closing) {
                this.skipUntil = name;
            }
        } else if (name.equals("br")) {
            if (this.paragraph != null) {
                // The paragraph before br loses its bottom padding and the next loses its top, so
                // the lines sit together.
                this.paragraph.padBottom = 0;
            }
            this.breakBlock();
            this.joinNext = true;
        } else if (name.equals("p") || name.equals("div")) {
            this.breakBlock();
            // An opening tag sets align from its attribute; a closing one resets it.
            this.align = closing ? null : attribute(attrs, "align");
        } else if (name.equals("center")) {
            this.breakBlock();
            this.reversed = !closing;
        } else if (name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6') {
            this.breakBlock();
            if (closing) {
                this.closeStyle();
                this.align = null;
            } else {
                this.align = attribute(attrs, "align");
                // h1 gives 6, h2 5, h3 4, and h4 to h6 all 3.
                int size = Math.max(3, 7 - (name.charAt(1) - '0'));
                Cell now = this.cellAt(this.current);
                // Keeps fixed width, colour and underline, and adds bold; the closing tag restores
                // the saved style.
                this.openStyle(new Cell(size, now.y | Font.STYLE_BOLD, now.style, now.color, now.selected));
            }
        } else if (name.equals("hr")) {
            this.breakBlock();
            this.addRule(attrs);
        } else if (name.equals("ul") || name.equals("ol")) {
            this.breakBlock();
            if (closing) {
                if (!this.listKinds.empty()) {
                    this.listKinds.pop();
                    this.listCounters.pop();
                }
            } else {
                // ul is stored as -1, which startItem turns into a bullet instead of a number.
                this.listKinds.push(new Integer(name.equals("ul") ? -1 : listKind(attribute(attrs, "type"))));
                this.listCounters.push(new Integer(0));
            }
        } else if (name.equals("li")) {
            this.breakBlock();
            if (!closing) {
                // Only the opening li makes a marker; the closing tag just ends the block.
                this.startItem();
            }
        } else if (name.equals("pre")) {
            this.breakBlock();
            this.block = new Block();
            // hasCharLimit with charLimit 0 lays pre text out line by line, breaking only at
            // newlines.
            this.block.breakable = !closing;
            this.block.noJustify = !closing;
            this.hasCharLimit = !closing;
            this.charLimit = 0;
            if (closing) {
                this.closeStyle();
            } else {
                Cell now = this.cellAt(this.current);
                this.openStyle(new Cell(now.x, now.y, true, now.color, now.selected));
            }
        } else if (closing) {
            if (isInline(name)) {
                this.closeStyle();
            }
        } else {
            this.openInline(name, attrs);
        }
    }

    private static boolean isInline(String name) {
        return name.equals("b") || name.equals("strong") || name.equals("i") || name.equals("em") || name.equals("u")
                || name.equals("a") || name.equals("font") || name.equals("big") || name.equals("small")
                || name.equals("tt") || name.equals("code");
    }

    private void openInline(String name, String attrs) {
        if (!isInline(name)) {
            return;
        }
        Cell now = this.cellAt(this.current);
        int size = now.x;
        int fontStyle = now.y;
        boolean fixed = now.style;
        Color color = now.color;
        boolean underline = now.selected;
        if (name.equals("b") || name.equals("strong")) {
            fontStyle |= Font.STYLE_BOLD;
        } else if (name.equals("i") || name.equals("em")) {
            fontStyle |= Font.STYLE_ITALIC;
        } else if (name.equals("u")) {
            underline = true;
        } else if (name.equals("a")) {
            underline = true;
            color = new Color(0, 0, 160);
        } else if (name.equals("big")) {
            size = Math.min(7, size + 1);
        } else if (name.equals("small")) {
            size = Math.max(1, size - 1);
        } else if (name.equals("tt") || name.equals("code")) {
            fixed = true;
        } else {
            String value = attribute(attrs, "size");
            if (value != null && value.length() > 0) {
                int n = Integer.parseInt(value.charAt(0) == '+' ? value.substring(1) : value);
                // A leading '+' or '-' makes the value relative: size 3 with +2 gives 5, with -1
                // gives 2; the result is kept in 1..7.
                size = value.charAt(0) == '+' || value.charAt(0) == '-' ? size + n : n;
                size = Math.max(1, Math.min(7, size));
            }
            value = attribute(attrs, "color");
            if (value != null) {
                color = parseColor(value, color);
            }
        }
        this.openStyle(new Cell(size, fontStyle, fixed, color, underline));
    }

    /** Makes style the current one (reusing an equal one), saving the one before. */
    private void openStyle(Cell style) {
        // Pushed even when an equal style is reused, so each openStyle pairs with one closeStyle.
        this.openStyles.push(new Integer(this.current));
        // Equal styles share one entry, so cells only grows with new combinations.
        for (int i = 0; i < this.cells.size; i++) {
            if (this.cellAt(i).sameAs(style)) {
                this.current = i;
                return;
            }
        }
        this.cells.add(style);
        this.current = this.cells.size - 1;
    }

    private void closeStyle() {
        if (!this.openStyles.empty()) {
            this.current = ((Integer) this.openStyles.pop()).intValue();
        }
    }

    /**
     * A list item: a number (ol) or a bare indent (ul) for the paragraph that follows.
     */
    private void startItem() {
        if (this.listKinds.empty()) {
            return;
        }
        int kind = ((Integer) this.listKinds.peek()).intValue();
        // Integer cannot change, so the counter is replaced; the first item gets 1.
        int count = ((Integer) this.listCounters.pop()).intValue() + 1;
        this.listCounters.push(new Integer(count));
        if (kind < 0) {
            this.pendingDropCap = new RouteListenerBase();
        } else {
            Cell now = this.cellAt(this.current);
            this.pendingDropCap = new LabelItem(kind, count, now.x, now.y, now.color);
        }
    }

    /** The LabelItem kind of an ol type: 1 numbers, a/A letters, i/I roman. */
    private static int listKind(String type) {
        if (type == null || type.length() == 0) {
            return 0;
        }
        // '1' gives 0, 'a' 1, 'A' 2, 'i' 3, 'I' 4; any other letter gives 0.
        return "1aAiI".indexOf(type.charAt(0)) < 0 ? 0 : "1aAiI".indexOf(type.charAt(0));
    }

    /**
     * hr: width in pixels or percent (default 100%), size the thickness (default 2), align
     * left/right/center (default center).
     */
    private void addRule(String attrs) {
        String width = attribute(attrs, "width");
        // A width ending in '%' is a percent; no width gives 100 percent.
        boolean fixed = width != null && !width.endsWith("%");
        int size = 100;
        if (width != null && width.length() > 0) {
            size = Integer.parseInt(width.endsWith("%") ? width.substring(0, width.length() - 1) : width);
        }
        String thickness = attribute(attrs, "size");
        String where = attribute(attrs, "align");
        // Codes match RuleWidget.align: 0 left, 1 right, 2 centre.
        int position = "left".equals(where) ? 0 : "right".equals(where) ? 1 : 2;
        RuleWidget rule = new RuleWidget(this, size, fixed, thickness == null ? 2 : Integer.parseInt(thickness), position, this.textPad, new Color(128, 128, 128));
        this.addChild(rule);
    }

    /**
     * The value of name="value" (or name=value) in a tag's attributes, null when absent.
     */
    private static String attribute(String attrs, String name) {
        String lower = attrs.toLowerCase();
        int at = 0;
        while ((at = lower.indexOf(name, at)) >= 0) {
            // The match must start the attributes or follow a space, so looking for size skips
            // fontsize=2.
            boolean start = at == 0 || lower.charAt(at - 1) == ' ';
            int eq = at + name.length();
            while (eq < lower.length() && lower.charAt(eq) == ' ') {
                eq++;
            }
            // Positions found in lower are used on attrs, so the value is returned with its own
            // case.
            if (start && eq < lower.length() && lower.charAt(eq) == '=') {
                int from = eq + 1;
                while (from < attrs.length() && attrs.charAt(from) == ' ') {
                    from++;
                }
                if (from < attrs.length() && (attrs.charAt(from) == '"' || attrs.charAt(from) == '\'')) {
                    int end = attrs.indexOf(attrs.charAt(from), from + 1);
                    return attrs.substring(from + 1, end < 0 ? attrs.length() : end);
                }
                int end = attrs.indexOf(' ', from);
                return attrs.substring(from, end < 0 ? attrs.length() : end);
            }
            at = eq;
        }
        return null;
    }

    /**
     * "#rrggbb" or one of the basic colour names; fallback when neither.
     */
    private static Color parseColor(String value, Color fallback) {
        // Exactly seven characters, for example #ff8000 gives red 255, green 128, blue 0.
        if (value.startsWith("#") && value.length() == 7) {
            int rgb = Integer.parseInt(value.substring(1), 16);
            return new Color((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
        }
        final String[] names = {"black", "white", "red", "green", "blue", "gray", "grey", "yellow", "navy", "maroon"};
        final int[] values = {0x000000, 0xffffff, 0xff0000, 0x008000, 0x0000ff, 0x808080, 0x808080, 0xffff00, 0x000080, 0x800000};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(value)) {
                return new Color((values[i] >> 16) & 0xff, (values[i] >> 8) & 0xff, values[i] & 0xff);
            }
        }
        return fallback;
    }
}
