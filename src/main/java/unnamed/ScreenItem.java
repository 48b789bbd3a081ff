/*
 * Holds one row of a Screen list, made of wrapped text lines with their fonts, stacked leading
 * images and an optional trailing image, and draws it. setContent must run before paint. It wraps
 * the text through layoutText and sets height to the larger of the image and text heights. paint
 * draws the row at a given y, refreshes visible, may grow height, and returns the row's bottom y,
 * which Screen adds 3 to for the next row. Focus color, focus type and the multi-select and
 * circular flags are read from the owner through Screen's static accessors.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenItem {
	private PVector texts;

	private PVector fonts;

	private PVector images;

	private Image trailingImage;

	public boolean visible;

	public boolean selected;

	public int height;

	private final int width;

	/**
	 * In multi-select mode this includes the checkbox icon's width, because text is drawn at
	 * imageWidth + 5.
	 */
	private int imageWidth;

	private int imageHeight;

	// height of all possible lines of text in this item
	private int textHeight;

	public int backgroundColor;

	private final Screen owner;

	public ScreenItem(Screen owner, int itemIndex, int width) {
		this.owner = owner;
		backgroundColor = 0xdddddd;
		texts = new PVector(5);
		fonts = new PVector(5);
		images = new PVector(2);
		visible = false;
		height = 0;
		this.width = width;
		imageWidth = 0;
		imageHeight = 0;
		textHeight = 0;
	}

	/**
	 * Greedy wrapping: when a character pushes the line to the width, the line breaks at the last
	 * space, '.' or '-' seen; a '\n' forces a break. Example with 6-pixel characters and width 50:
	 * "hello world" reaches 54 at 'r', so it breaks at the space (index 5) into "hello" and
	 * "world".
	 */
	private void layoutText(String text, Font font, int width) {
		// if there is trailing image, width can't use all the width available
		// AND 3 is added for margin between trailing image and text
		if (null != trailingImage) {
			// Keeps room for the trailing image plus a 3-pixel gap.
			width -= trailingImage.getWidth() + 3;
		}
		int lineStart = 0, lineEnd = -1, accumLineWidth = 0, tmpLineEnd = 0;
		int textLen = text.length();
		int fontHeight = font.getHeight();
		for (int i = 0; i < textLen; i++) {
			final char c = text.charAt(i);
			boolean appendDash = false;
			if (c == '\n') {
				lineEnd = i;
			} else {
				accumLineWidth += font.charWidth(c);
				if (accumLineWidth >= width) {
					// line has gone too long, need to parse here :)
					lineEnd = tmpLineEnd;
					// No break character since the line start, so the word itself is split and
					// gets a trailing dash.
					if (lineStart >= lineEnd) {
						// break middle of a word!
						// this happens for words w/ large font size :(
						appendDash = true;
						lineEnd = i - 1;
						// Re-reads this character so it starts the next line.
						i--; // handle this char again on the next line
					}
				} else if (isBreakChar(c)) {
					tmpLineEnd = i;
				}
			}
			if (lineEnd > 0) {
				// do the lay-outing :)
				texts.add(text.substring(lineStart, lineEnd)
						+ (appendDash ? "-" : ""));
				fonts.add(font);
				textHeight += fontHeight;
				// go to next line
				lineStart = lineEnd;
				// Drops the break space or newline so the next line doesn't begin with it.
				if (text.charAt(lineStart) == '\n'
						|| text.charAt(lineStart) == ' ') {
					lineStart++; // +1 to skip the '\n' or space
				}
				accumLineWidth = 0;
				lineEnd = -1;
				// Restarts the scan at lineStart, since the loop's i++ follows.
				i = lineStart - 1; // so that i++ will equal lineStart
			}
		}
		// do the remaining lay-outing :)
		texts.add(text.substring(lineStart, text.length()));
		fonts.add(font);
		// The last line also adds 2 pixels above and 2 below, matching the text padding in paint.
		textHeight += fontHeight + 2 + 2;
	}

	public final void setContent(String text, Font font, Image image,
			Image trailingImage) {
		// Set before delegating because layoutText reads trailingImage to narrow the line width.
		this.trailingImage = trailingImage;
		setContent(text, font, image);
	}

	public final void setContent(String text, Font font, Image image) {
		if (image != null) {
			int multiWidth = 0;
			if (Screen.isMultiSelect(owner)) {
				multiWidth = Screen.getUncheckedIcon().getWidth();
			}
			images.add(image);
			imageWidth = image.getWidth() + multiWidth;
			imageHeight = image.getHeight();
		}
		if (text != null && font != null) {
			// Text width is the row width minus the 5-pixel text gap and the image column.
			layoutText(text, font, width - 5 - imageWidth);
		}
		// take the maximum
		height = Math.max(imageHeight, textHeight);
	}

	public final void setContent(String text, Font font, PVector images) {
		if (images != null) {
			int multiWidth = 0;
			if (Screen.isMultiSelect(owner)) {
				multiWidth = Screen.getUncheckedIcon().getWidth();
			}
			// Images are stacked vertically by paint, so the tallest one sets imageHeight and the
			// widest sets the column width.
			for (int i = 0; i < images.size; i++) {
				Image image;
				if ((image = (Image) images.get(i)) != null) {
					this.images.add(image);
					if (imageWidth < image.getWidth()) {
						imageWidth = image.getWidth() + multiWidth;
					}
					if (imageHeight < image.getHeight()) {
						imageHeight = image.getHeight();
					}
				}
			}
		}
		if (text != null) {
			layoutText(text, font, width - 5 - imageWidth);
		}
		// take the maximum
		height = Math.max(imageHeight, textHeight);
	}

	public final String getText(int index) {
		return (String) texts.get(index);
	}

	/**
	 * Order matters: background first, then images, text, checkbox and trailing image, and the
	 * focus-type-2 overlay last so it blends over everything drawn.
	 */
	public final int paint(Graphics g, int y, boolean focused) {
		boolean drawFocusedCircular = false;
		int startTextX = 0;
		if (Screen.isMultiSelect(owner)) {
			startTextX = Screen.getUncheckedIcon().getWidth();
		}
		int viewHeight = Screen.getViewHeight(owner);
		int yOfs = y;
		int colorToPaint = backgroundColor;
		if (focused) {
			colorToPaint = Screen.getFocusColor(owner);
		}
		int savedColor = g.getColor();
		g.setColor(colorToPaint);
		switch (Screen.getFocusType(owner)) {
		case 0:
			g.fillRect(0, yOfs, owner.getWidth(), height);
			break;
		case 1:
			g.fillRect(0, yOfs, owner.getWidth(), height);
			if (focused) {
				// leave only a frame of the focus color
				final int dw = 3, dh = 3;
				g.setColor(backgroundColor);
				g.fillRect(dw, yOfs + dh, owner.getWidth() - dw
						* 2, height - dh * 2);
				g.setColor(colorToPaint);
			}
			break;
		case 2:
			// The dither is drawn at the end of paint, not here, so it covers the content.
			drawFocusedCircular = focused;
			break;
		default:
			throw new IllegalArgumentException(
					"Focus type must be one defined in WbskList");
		}
		g.setColor(savedColor);
		int _y = yOfs, _x = 0, itemCount = images.size, i = 0;
		for (; i < itemCount; i++) {
			Image image = (Image) images.get(i);
			if (null != image) {
				// A lone image in a circular list is centered vertically in the row.
				if (images.size == 1
						&& Screen.isCircular(owner)) {
					_y = _y + height / 2 - image.getHeight() / 2;
				}
				g.drawImage(image, startTextX, _y, Graphics.LEFT | Graphics.TOP);
				_y = _y + image.getHeight() + 1;
			}
		}
		savedColor = g.getColor();
		// Focused text turns white on a filled focus unless the focus is a frame or commands are
		// enabled.
		if (focused
				&& Screen
						.getFocusType(owner) != 1
				&& !Screen.isCommandsEnabled(owner)) {
			g.setColor(0xffffff);
		}

		// save the value of x so that the start x is same for each line
		_x = imageWidth + 5;
		itemCount = texts.size;
		int textY = yOfs + 2;
		for (i = 0; i < itemCount; i++) {
			Font font = (Font)fonts.get(i);
			if (null == font) {
				font = Font.getDefaultFont();
			}
			String text = (String)texts.get(i);
			if (null != text) {
				g.setFont(font);
				g.drawString(text, _x, textY,
						Graphics.LEFT | Graphics.TOP);
				textY = textY + font.getHeight();	
			}
		}
		textY += 2;
		g.setColor(savedColor);
		final int accumHeight = Math.max(_y, textY);
		// Both the row's top and bottom must lie within the view; Screen scrolls when the selected
		// row isn't visible.
		visible = yOfs >= 0 && yOfs <= viewHeight && accumHeight >= 0
				&& accumHeight <= viewHeight;
		// Drawn content can exceed the laid-out height. Example: y 10, bottom 70, height 50 gives
		// a height of 60.
		if (accumHeight - yOfs > height) {
			height = accumHeight - yOfs;
		}
		if (Screen.isMultiSelect(owner)) {
			Image cbIcon = selected ? Screen.getCheckedIcon() : Screen
					.getUncheckedIcon();
			g.drawImage(cbIcon, 0, yOfs + (height / 2 - cbIcon.getHeight() / 2),
					Graphics.LEFT | Graphics.TOP);
		}
		if (null != trailingImage) {
			// The trailing image is right-aligned and centered vertically.
			int trailOfsX = width - trailingImage.getWidth() + 1;
			int trailOfsY = yOfs + (height - trailingImage.getHeight()) / 2;
			g.drawImage(trailingImage, trailOfsX, trailOfsY,
					Graphics.LEFT | Graphics.TOP);
		}
		if (drawFocusedCircular) {
			// The pattern's scan length is the owner's width, and processAlpha true blends its
			// alpha over the row.
			g.drawRGB(Screen.getDitherPattern(owner
					.getWidth(), Screen.getViewHeight(owner)), 0,
					owner.getWidth(), 0, yOfs, owner
							.getWidth(), height, true);
		}
		return accumHeight;
	}

	private static boolean isBreakChar(char c) {
		return c == ' ' || c == '.' || c == '-';
	}
}
