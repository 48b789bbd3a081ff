/*
 * Wraps a MIDP Graphics with shape, clip, colour and font helpers and with text measuring,
 * alignment and wrapping. measureText supplies every width used in the layout code. wrapText runs
 * wrapLines to break text at delimiters or break characters, then truncateLines to shorten or
 * hard-break any line that is still too wide.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Painter
{
    public Graphics graphics;
    
    public final int getClipHeight() {
        return graphics.getClipHeight();
    }
    
    public Painter(final Graphics graphics) {
        this.graphics = graphics;
    }
    
    /**
     * n3 is the radius: centre (10,10) with radius 5 fills the 10x10 box at (5,5).
     */
    public final void fillCircle(final int n, final int n2, final int n3) {
        this.graphics.fillArc(n - n3, n2 - n3, n3 * 2, n3 * 2, 0, 360);
    }
    
    /**
     * Takes inclusive corners, so (2,3) to (5,7) fills a 4x5 area.
     */
    public final void fillRect(final int n, final int n2, final int n3, final int n4) {
        this.graphics.fillRect(n, n2, n3 - n + 1, n4 - n2 + 1);
    }
    
    /**
     * n4 is clamped to the radius. Each pass draws a circle 1 px smaller on every side, e.g.
     * radius 5 and thickness 2 draws a 10x10 and an 8x8 outline.
     */
    public final void drawThickCircle(final int n, final int n2, final int n3, int n4) {
        if (n4 > n3) {
            n4 = n3;
        }
        for (int n5 = 0; n5 < n4; ++n5) {
            this.graphics.drawArc(n - n3 + n5, n2 - n3 + n5, n3 * 2 - n5 * 2, n3 * 2 - n5 * 2, 0, 360);
        }
    }  
    public final ClipRect getClip() {
    	
    	Box clip =new Box(graphics.getClipX(),graphics.getClipY(),graphics.getClipWidth(),graphics.getClipHeight());
        return new ClipRect(clip); 
    }

    public final void setClip(final ClipRect clip) {
        this.graphics.setClip(clip.getX(), clip.getY(), clip.getWidth(), clip.getHeight());
    }
    
    /**
     * Components are shifted without being masked, so each must stay within 0..255; (255,128,0)
     * gives 0xFF8000.
     */
    public final void setRgb(final int red, final int green, final int blue) {
        final int n = red << 16 | green << 8 | blue;
        this.graphics.setColor(n & 0xFFFFFF);
    }
    
    public final void setColor(final Color color) {
        this.setRgb(color.red, color.green, color.blue);
    }
    
    /**
     * n selects the size: below 3 is small, 3 or 4 is medium, and 5 or more is large. n2 is passed
     * through as the font style, and the face comes from the default font.
     */
    public final void setFontSize(final int n, final int n2) {
        this.graphics.setFont(Font.getFont(Font.getDefaultFont().getFace(), n2, n < 3 ? Font.SIZE_SMALL : n < 5 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));
    }
    
    /**
     * Styles 0..3 are copied unchanged and any other style gives 0. The size value is
     * (height-10)/2+1, e.g. height 16 gives 4.
     */
    public final Slot getFontInfo() {
        final Font font = this.graphics.getFont();
        int style = 0;
        switch (font.getStyle()) {
            case 0: {
                style = 0;
                break;
            }
            case 1: {
                style = 1;
                break;
            }
            case 2: {
                style = 2;
                break;
            }
            case 3: {
                style = 3;
                break;
            }
        }
        return new Slot(font.toString(), (font.getHeight() - 10) / 2 + 1, style, false);
    }
    
    /**
     * The horizontal anchor (0 left, 1 centre, 2 right) and vertical anchor (0 top, 1 middle, 2
     * bottom) are turned into a top-left draw origin from the measured size. For example, width 40
     * centred at x=100 gives drawX 80. The lines split on '\n' are then drawn one font height
     * apart.
     */
    public final void drawAlignedText(final String s, final int n, final int n2, final int anchor, final int anchor2) {
        int hAnchor = 0;
        int vAnchor = 0;
        int drawX = 0;
        int drawY = 0;
        final Size measureText = this.measureText(s);
        final int height = measureText.height;
        final int width = measureText.width;
        switch (anchor) {
            case 0: {
                hAnchor = 4;
                drawX = n;
                break;
            }
            case 1: {
                hAnchor = 4;
                drawX = n - width / 2;
                break;
            }
            case 2: {
                hAnchor = 4;
                drawX = n - width;
                break;
            }
        }
        switch (anchor2) {
            case 0: {
                vAnchor = 16;
                drawY = n2;
                break;
            }
            case 1: {
                vAnchor = 16;
                drawY = n2 - height / 2;
                break;
            }
            case 2: {
                vAnchor = 32;
                drawY = n2 - height;
                break;
            }
        }
        int n4 = 0;
        final DelimitedTokenizer delimitedTokenizer = new DelimitedTokenizer(s, "" + '\n');
        while (delimitedTokenizer.hasMoreTokens()) {
            // With the bottom anchor, one font height is added so that the first line's
            // baseline-bottom lands at drawY plus one line.
            this.graphics.drawString(delimitedTokenizer.nextToken(), drawX, drawY + ((vAnchor == 2) ? (this.graphics.getFont().getHeight() / 2) : 0) + ((vAnchor == 32) ? this.graphics.getFont().getHeight() : 0) + this.graphics.getFont().getHeight() * n4++, hAnchor | vAnchor);
        }
    }
    
    public final void drawText(final String s, final int n, final int n2) {
        drawTextHAligned(s ,n,n2, 0, 0);
    }
    /**
     * n4 is unused; the text is placed with the given horizontal anchor and the top vertical
     * anchor.
     */
    public final void drawTextHAligned(final String s, final int n, final int n2, int n4, int anchor) {
        drawAlignedText(s, n, n2, anchor, 0);
    }
    
    private static int countChar(final String s, final char c) {
        int n = 0;
        final char[] charArray = s.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            if (charArray[i] == c) {
                ++n;
            }
        }
        return n;
    }
    
    /**
     * Width is the font's stringWidth plus a third of the font height for italic text, except for
     * a single space. Height is (h + h/5) per line, e.g. h=15 with one newline gives 36.
     */
    public final Size measureText(final String s) {
        // drawn outside the clip area
        final int x = this.graphics.getClipWidth() + 100;
        final int y = this.graphics.getClipHeight() + 100;
        this.graphics.getClipWidth();
        this.graphics.drawString(s, x, y, 20);
        final int stringWidth = this.graphics.getFont().stringWidth(s);
        final Size size = new Size(0, 0);
        size.width = stringWidth + (this.graphics.getFont().isItalic() ? (s.equals(" ") ? 0 : (this.graphics.getFont().getHeight() / 3)) : 0);
        size.height = (this.graphics.getFont().getHeight() + this.graphics.getFont().getHeight() / 5) * (countChar(s, '\n') + 1);
        return size;
    }
    
    /**
     * b picks the treatment for lines still wider than n after wrapping: true adds an ellipsis,
     * and false hard-breaks by character.
     */
    public final String wrapText(final String s, final int n, final String s2, final String s3, final boolean b) {
        return this.truncateLines(this.wrapLines(s, n, s2, s3), n, b);
    }
    
    /**
     * Splits each text line into words on `delimiters` and rejoins them with single spaces,
     * counting a space's width between words. A word fits only while the running width stays
     * strictly below n. When it doesn't fit, the word is broken at a character from `s`, searching
     * from its end. The break is first tried after that character and then before it, and the
     * remainder is wrapped recursively.
     */
    private String wrapLines(final String text, final int n, final String delimiters, final String s) {
        final DelimitedTokenizer delimitedTokenizer = new DelimitedTokenizer(text, "" + '\n');
        final StringBuffer sb = new StringBuffer();
        final int width = this.measureText(" ").width;
        while (delimitedTokenizer.hasMoreTokens()) {
            final DelimitedTokenizer delimitedTokenizer2 = new DelimitedTokenizer(delimitedTokenizer.nextToken(), delimiters);
            // n2: words on the current line, n3: width of the current line
            int n2 = 0;
            int n3 = 0;
            while (delimitedTokenizer2.hasMoreTokens()) {
                final String nextToken = delimitedTokenizer2.nextToken();
                final int width2 = this.measureText(nextToken).width;
                if (n2 != 0) {
                    sb.append(' ');
                    n3 += width;
                }
                if (n3 + width2 < n) {
                    sb.append(nextToken);
                    ++n2;
                    n3 += width2;
                    continue;
                }
                final int length = nextToken.length();
                boolean b = false;
                // Stops at index 1, so a break never leaves an empty first part.
                for (int i = length - 1; i >= 1; --i) {
                    if (s.indexOf(nextToken.charAt(i)) != -1) {
                        if (n3 + this.measureText(nextToken.substring(0, i + 1)).width < n) {
                            sb.append(nextToken.substring(0, i + 1));
                            sb.append('\n');
                            final String substring = this.wrapLines(nextToken.substring(i + 1, length), n, delimiters, s);
                            sb.append(substring);
                            String s2;
                            // The new running width is the width of the last line of the
                            // recursively wrapped remainder, found by reversing the string and
                            // cutting at the first newline.
                            if (substring.indexOf(10) == -1) {
                                s2 = substring;
                            }
                            else {
                                final String reversed = DelimitedTokenizer.reverse2(substring);
                                s2 = reversed.substring(0, reversed.indexOf(10));
                            }
                            n3 = this.measureText(s2).width;
                            b = true;
                            n2 = 1;
                            break;
                        }
                        else {
                            if (n3 + this.measureText(nextToken.substring(0, i)).width < n) {
                                sb.append(nextToken.substring(0, i));
                                sb.append('\n');
                                final String substring2 = this.wrapLines(nextToken.substring(i, length), n, delimiters, s);
                                sb.append(substring2);
                                String s3;
                                if (substring2.indexOf(10) == -1) {
                                    s3 = substring2;
                                }
                                else {
                                    final String reversed = DelimitedTokenizer.reverse2(substring2);
                                    s3 = reversed.substring(0, reversed.indexOf(10));
                                }
                                n3 = this.measureText(s3).width;
                                b = true;
                                n2 = 1;
                                break;
                            }
                            continue;
                        }
                    }
                }
                // A word with no usable break goes unbroken onto an empty line, with its width
                // estimated by wrappedWidth. Otherwise it starts a new line and is wrapped
                // recursively.
                if (!b) {
                    if (n2 == 0) {
                        final int wrappedWidth = this.wrappedWidth(nextToken, n, s);
                        sb.append(nextToken);
                        n3 = wrappedWidth;
                        n2 = 1;
                    }
                    else {
                        sb.append('\n');
                        final String wrapped = this.wrapLines(nextToken, n, delimiters, s);
                        sb.append(wrapped);
                        if (wrapped.indexOf(10) == -1) {
                            n3 = this.measureText(wrapped).width;
                        }
                        else {
                            final String reversed = DelimitedTokenizer.reverse2(wrapped);
                            this.measureText(reversed.substring(0, reversed.indexOf(10)));
                        }
                        n2 = 1;
                    }
                }
            }
            sb.append('\n');
        }
        // Trailing newlines added after the last input line are removed.
        return DelimitedTokenizer.removeTrailing(sb.toString(), '\n');
    }
    
    /**
     * Greedily packs the pieces of text split at characters from `s` into lines narrower than n
     * and returns the width of the last line.
     */
    private int wrappedWidth(final String text, final int n, final String s) {
        final PVector tokens = new PVector();
        final StringBuffer sb = new StringBuffer();
        int n2 = 0;
        DelimitedTokenizer.tokenizeInto(text, tokens, s);
        for (int i = 0; i < tokens.size; ++i) {
            final int width = this.measureText((String)tokens.get(i)).width;
            if (n2 + width < n) {
                sb.append(tokens.get(i));
                n2 += width;
            }
            else {
                if (n2 != 0) {
                    sb.append('\n');
                }
                sb.append(tokens.get(i));
                n2 = width;
            }
        }
        return n2;
    }
    
    /**
     * Trailing spaces are trimmed from each line before measuring. An over-wide line is either cut
     * to a prefix plus "..." or handed to breakLines.
     */
    private String truncateLines(final String text, final int n, final boolean b) {
        final DelimitedTokenizer delimitedTokenizer = new DelimitedTokenizer(text, "" + '\n');
        final StringBuffer s = new StringBuffer();
        while (delimitedTokenizer.hasMoreTokens()) {
            final String removeTrailing = DelimitedTokenizer.removeTrailing(delimitedTokenizer.nextToken(), ' ');
            final int width;
            if ((width = this.measureText(removeTrailing).width) < n) {
                s.append(removeTrailing);
                s.append('\n');
            }
            else if (b) {
                int i = -1;
                int n2 = 0;
                // Grows the prefix one character at a time until prefix plus "..." reaches n, then
                // emits that prefix.
                while (n2 < n) {
                    ++i;
                    n2 = this.measureText(new StringBuffer().append(removeTrailing.substring(0, i)).append("...").toString()).width;
                }
                s.append(removeTrailing.substring(0, i));
                s.append("...");
                s.append('\n');
            }
            else {
                s.append(this.breakLines(removeTrailing, n));
                s.append('\n');
            }
        }
        return DelimitedTokenizer.removeTrailing(s.toString(), '\n');
    }
    
    /**
     * Returns the input unchanged when n is not positive. Each line takes at least one character,
     * so the loop always advances. A line keeps growing while its next longer prefix is narrower
     * than n.
     */
    private String breakLines(String substring, final int n) {
        final StringBuffer sb = new StringBuffer();
        boolean b = false;
        if (n <= 0) {
            return substring;
        }
        while (!b) {
            int n2 = 1;
            while (n2 < substring.length() && this.measureText(substring.substring(0, n2 + 1)).width < n) {
                ++n2;
            }
            sb.append(substring.substring(0, n2));
            substring = substring.substring(n2);
            if (substring.length() == 0) {
                b = true;
            }
            else {
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
