package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List canvas of ScreenItem rows with single or multiple selection. A row taller than the view is
 * scrolled through in steps of a third of the view height before the selection moves on.
 */
public class Screen extends Canvas {
	public Display display;

	public PVector items;

	public int selectedIndex;

	private boolean selectionChanged;

	private boolean scrollingDown;

	private int focusColor;

	private int topIndex; // index of the topmost item on view

	private int scrollOffset;

	private int savedScrollOffset;

	private boolean scrollPending;

	private boolean snapToTop;

	private boolean snapToBottom;

	public boolean circular;

	private boolean multiSelect;

	private CommandListener commandListener;

	private int focusType;

	private int separatorColor;

	public static final Command selectCommand = new Command("", Command.SCREEN, 0);

	public boolean commandsEnabled = false;

	private int scrollbarOffset = 0;
	
	public boolean showScrollbar = false;

	private int scrollSteps;

	private int scrollStep;

	private boolean firstPaint = true;

	private static Image checkedIcon;

	private static Image uncheckedIcon;

	private static int[] ditherPattern;

	public Screen(Display display) {
		this(display, false);
	}

	public Screen(Display display, boolean multiSelect) {
		// Boxed so that it reaches the Object overload. The value is passed on as is, with no
		// range check.
		this(display, new Integer(0x0eff6600), multiSelect);
	}

	public Screen(Display display, Object rgbaColor) {
		this(display, rgbaColor, false);
	}

	public Screen(Display display, Object rgbaColor, boolean multiSelect) {
		// Only an Integer is accepted here; any other object, or null, throws
		// IllegalArgumentException.
		if (!(rgbaColor instanceof Integer)) {
			throw new IllegalArgumentException(
					"WbskList : The parameter rgbaColor must be an Integer"
							+ " instead of : " + rgbaColor);
		}
		init(display, multiSelect, ((Integer) rgbaColor).intValue(), (byte) 0,
				0xffffff);
	}
	
	/**
	 * Creates a new Screen object
	 * 
	 * @param display the display on which the list will be shown
	 * @param focusColor the color used to highlight the focused item in the
	 * list
	 * @param focusType the type of the focus indicator: 0 fills the focused
	 * item, 1 draws a frame around it, 2 dithers it.
	 */
	public Screen(Display display, int focusColor, byte focusType) {
		this(display, focusColor, false, focusType, 0xffffff);
	}

	public Screen(Display display, int focusColor, boolean multiSelect,
			byte focusType, int separatorColor) {
		// Splits a packed 0xRRGGBB value into components. For example, 0xff6600 gives 255, 102, 0.
		// Masking keeps each component in 0-255, so the range check never fails on this path.
		this(display, (focusColor & 0xff0000) >> 16, (focusColor & 0xff00) >> 8,
				(focusColor & 0x0000ff), multiSelect, focusType, separatorColor);
	}

	/**
	 * Creates a new Screen object
	 * 
	 * @param display
	 *            the display on which the list will be shown
	 * @param r
	 *            red component of the color used to highlight the focused item
	 *            in the list.
	 * @param g
	 *            green component of the color used to highlight the focused
	 *            item in the list.
	 * @param b
	 *            blue component of the color used to highlight the focused item
	 *            in the list.
	 * @param multiSelect
	 *            whether several items can be selected.
	 * @param focusType
	 *            the type of the focus indicator: 0 fills the focused item,
	 *            1 draws a frame around it, 2 dithers it.
	 * @param separatorColor
	 *            the color used to draw lines separating items.
	 * 
	 * @throws IllegalArgumentException
	 *             if the focus color's RGB value isn't in the 0-255 range.
	 */
	public Screen(Display display, int r, int g, int b,
			boolean multiSelect, byte focusType, int separatorColor) {
		if (r < 0 || r > 0xff || g < 0 || g > 0xff || b < 0 || b > 0xff) {
			throw new IllegalArgumentException(
					"WbskList : Value for color must be in range [0,255]");
		}
		// Repacks the components, for example 255, 102, 0 into 0xff6600.
		init(display, multiSelect, r << (8 * 2) | g << 8 | b, focusType,
				separatorColor);
	}

	private void init(Display display, boolean multiSelect, int focusColor, byte focusType,
			int separatorColor) {
		this.display = display;
		items = new PVector(5);
		this.focusType = focusType;
		this.separatorColor = separatorColor;
		this.focusColor = focusColor;
		this.multiSelect = multiSelect;
		reset();
	}

	/**
	 * Returns the view to the first row. firstPaint makes the next paint recompute the scrollbar
	 * steps.
	 */
	private void reset() {
		selectedIndex = 0;
		scrollOffset = 0;
		savedScrollOffset = scrollOffset;
		topIndex = 0;
		scrollPending = false;
		snapToTop = false;
		snapToBottom = false;
		selectionChanged = true;
		firstPaint = true;
		commandsEnabled = false;

		repaint();
	}

	public void setCommandListener(CommandListener commandListener) {
		this.commandListener = commandListener;
		super.setCommandListener(commandListener);
	}

	public void showNotify() {
		super.showNotify();
	}

	public void hideNotify() {
		super.hideNotify();
	}

	public final void setItemColor(int rgbColor, int itemIndex) {
		((ScreenItem) items.get(itemIndex)).backgroundColor = rgbColor;
	}

	/**
	 * Selects itemIdx and puts it at the top. If the rows from itemIdx to the end leave at least 2
	 * px of the view empty, earlier rows are pulled in above so the view stays filled. The repaint
	 * only happens in that case.
	 */
	public final void scrollToItem(int itemIdx) {
		// make item visible
		selectedIndex = itemIdx;
		topIndex = itemIdx;
		int accumHeight = 0;
		for (int i = selectedIndex; i < items.size; i++) {
			accumHeight += (((ScreenItem) items.get(i)).height + 2);
		}
		int space = getViewHeight() - accumHeight;
		if (space >= 2) {
			// the items below don't fill the view, so scroll back
			((ScreenItem) items.get(topIndex)).visible = true;
			savedScrollOffset = (getViewHeight() - ((ScreenItem) items
					.get(topIndex)).height);
			// Walks the offset below zero one row height plus 3 at a time. For example, with view
			// 100 and row 30: 70, 37, 4, -29.
			while (savedScrollOffset > 0) {
				savedScrollOffset -= ((ScreenItem) items.get(topIndex)).height
						+ 3;
			}
			while (space >= 2 && topIndex > 0) {
				topIndex--;
				space -= ((ScreenItem) items.get(topIndex)).height + 3;
			}
			repaint();
		}
	}

	/**
	 * In single-select mode only the flag at selectedIndex is set and the result is always 1;
	 * other entries are left untouched. In multi-select mode every flag is copied and the set ones
	 * are counted.
	 */
	public final int getSelection(boolean[] selected_flags)
			throws IllegalArgumentException {
		int size = items.size, i;
		if (selected_flags.length < size) {
			throw new IllegalArgumentException(
					"WbskList : selectedFlags's size must be at least "
							+ "the number of elements in the list");
		}
		if (!multiSelect) {
			selected_flags[selectedIndex] = true;
			return 1;
		}
		int ret = 0;
		for (i = 0; i < size; i++) {
			selected_flags[i] = ((ScreenItem) items.get(i)).selected;
			if (selected_flags[i]) {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * The array must hold at least one flag per row, otherwise IllegalArgumentException is thrown.
	 */
	public final void setSelection(boolean[] selectedFlags) {
		int size = items.size, i;
		if (selectedFlags.length < size) {
			throw new IllegalArgumentException(
					"WbskList : selectedFlags's size must be at least "
							+ "the number of elements in the list");
		}
		for (i = 0; i < size; i++) {
			((ScreenItem) items.get(i)).selected = selectedFlags[i];
		}
	}

	private ScreenItem appendItem() {
		ScreenItem item = new ScreenItem(this, items.size, getWidth());
		items.add(item);

		return item;
	}

	private ScreenItem insertItem(int index) {
		ScreenItem item = new ScreenItem(this, items.size, getWidth());
		items.insert(index, item);

		return item;
	}

	/**
	 * Returns only the first wrapped line of the row, not the whole text passed in.
	 */
	private String itemText(int indexOfItem) {
		ScreenItem item = new ScreenItem(this, items.size, getWidth());
		return ((ScreenItem) items.get(indexOfItem)).getText(0);
	}

	public final void append(String text) {
		appendItem().setContent(text, Font.getDefaultFont(), (Image) null);
	}

	public final void insert(String text, int indexOfItem) {
		insertItem(indexOfItem).setContent(text, Font.getDefaultFont(), (Image) null);
	}

	public final void append(String text, Image image) {
		append(text, image, null);
	}

	/**
	 * image2 becomes the trailing image, drawn at the right edge of the row.
	 */
	public final void append(String text, Image image, Image image2) {
		ScreenItem item;

		if ((item = appendItem()) != null) {
			if (null == image2) {
				item.setContent(text, Font.getDefaultFont(), image);
			} else {
				item.setContent(text, Font.getDefaultFont(), image, image2);
			}
		}
	}

	public final void append(String text, PVector images) {
		ScreenItem item;

		if ((item = appendItem()) != null) {
			item.setContent(text, Font.getDefaultFont(), images);
		}
	}

	public final String getItemText(int indexOfItem) {
		return itemText(indexOfItem);
	}

	/**
	 * An empty list returns before reset(), so selection and scroll state are kept.
	 */
	public final void clear() {
		if (items.size <= 0) {
			return;
		}
		items.clear();
		reset();
	}

	public final int size() {
		return items.size;
	}

	private int getViewHeight() {
		return super.getHeight();
	}

	public void paint(Graphics g) {
		if (items.size <= 0) {
			int savedColor = g.getColor();
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getViewHeight());
			g.setColor(savedColor);
			return;
		}
		// clear the screen
		int savedColor = g.getColor();
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getViewHeight());
		g.setColor(savedColor);
		// Restored because the painting loop below overwrites scrollOffset with each row's bottom.
		scrollOffset = savedScrollOffset;
		// layout items from the top
		if (scrollPending
				&& selectedIndex != 0
				&& selectedIndex != items.size - 1
				&& (scrollingDown && snapToBottom || !scrollingDown
						&& snapToTop)) {
			// previous scroll gestures are stopped!
			scrollPending = false;
		}
		// The labelled block lets a normal scroll-down leave once laid out, skipping the
		// stuck-scroll handling.
		tag: {
			if (firstPaint) {
				if (((ScreenItem) items.get(topIndex)).height > getViewHeight()) {
					// the height of the top item is greater than
					// the view height, so allow scrolling
					scrollPending = true;
				}
			} else if (!scrollPending) {
				// start new scroll!
				if (!scrollingDown && !((ScreenItem) items.get(selectedIndex)).visible) {
					// scroll up
					scrollOffset = 0;
					// Scrolling up to a hidden row makes it the top row at offset 0.
					topIndex = selectedIndex;
					int height = ((ScreenItem) items.get(topIndex)).height;
					// if the top item is greater than the view height then flag
					// scrolling for next paint() cycle
					if (height > getViewHeight() && selectionChanged) {
						scrollPending = true;
						// A tall row entered from below shows its bottom first. For example, view
						// 200 and row 300 give an offset of -100.
						scrollOffset = getViewHeight() - height;
						snapToBottom = true;
						snapToTop = false;
					}
				} else {
					if (scrollingDown
							&& !((ScreenItem) items.get(selectedIndex)).visible) {
						// scroll down
						topIndex = selectedIndex;
						// Places the selected row at the bottom, then pulls earlier rows in above
						// it. For example, view 200 and row 50 give a space of 150; an earlier 40
						// px row brings it to 107, and so on until the offset is 0 or less or row
						// 0 is reached.
						int space = (getViewHeight() - ((ScreenItem) items
								.get(topIndex)).height);
						if (space >= 0) {
							// normal scroll down
							scrollOffset = space;
							while (scrollOffset > 0 && topIndex > 0) {
								topIndex--;
								scrollOffset -= (((ScreenItem) items
										.get(topIndex)).height + 3);
							}
							break tag;
						}
						// scroll down got stuck, flag scrolling for next paint()
						// cycle
						scrollPending = true;
						// A newly selected tall row starts at its top; a repeated key moves one
						// third of the view further.
						if (selectionChanged) {
							scrollOffset = 0;
							snapToTop = true;
							snapToBottom = false;
						} else {
							scrollOffset -= (getViewHeight() / 3);
						}
						int height = ((ScreenItem) items.get(topIndex)).height;
						// Keeps the row's bottom from rising above the view's bottom.
						if (scrollOffset + height < getViewHeight()) {
							scrollOffset = getViewHeight() - height;
							snapToBottom = true;
							snapToTop = false;
						}
					}
				}
			} else if (scrollingDown) {
				// continued scroll down
				int height = ((ScreenItem) items.get(topIndex)).height;
				// The second test covers the first, so this snaps once less than a third remains
				// hidden. For example, with view 240, row 600 and offset -300: 300 <= 320, so the
				// offset becomes -360.
				scrollOffset -= (getViewHeight() / 3);
				if (scrollOffset + height <= getViewHeight()
						|| scrollOffset + height <= getViewHeight()
								+ getViewHeight() / 3) {
					scrollOffset = getViewHeight() - height;
					snapToBottom = true;
					snapToTop = false;
				}
			} else {
				// continued scroll up
				scrollOffset += (getViewHeight() / 3);
				// Snaps to the top once within a third of the view, for example at an offset of
				// -80 or more with view 240.
				if (scrollOffset >= 0 || scrollOffset >= -getViewHeight() / 3) {
					scrollOffset = 0;
					snapToTop = true;
					snapToBottom = false;
				}
			}
		}
		// Saved before the loop overwrites scrollOffset.
		savedScrollOffset = scrollOffset;
		int i = topIndex, accumHeight = 0;
		for (; i < items.size; i++) {
			if (scrollOffset >= getViewHeight() + 2) {
				break;
			}
			ScreenItem item = (ScreenItem) items.get(i);
			boolean focused = false;
			if (i == selectedIndex) {
				focused = true;
			}
			// paint returns the row's bottom y; rows are 3 px apart and the separator sits 1 px
			// below the bottom.
			accumHeight = item.paint(g, scrollOffset, focused) + 3;
			scrollOffset = accumHeight;
			// paint separator
			if (i != items.size - 1) {
				savedColor = g.getColor();
				g.setColor(separatorColor);
				final int height = 1;
				final int offset = 0;
				g.fillRect(0, scrollOffset - 3 + height - offset, getWidth(),
						height);
				g.setColor(savedColor);
			}
		}
		// Rows outside the painted range are marked hidden; paint and key handling scroll whenever
		// the selected row is hidden.
		for (; i < items.size; i++) {
			((ScreenItem) items.get(i)).visible = false;
		}
		for (int j = 0; j < topIndex; j++) {
			((ScreenItem) items.get(j)).visible = false;
		}
		// number of thirds of a screen height needed to scroll through the
		// top item, and the scrollbar thumb size for each of them
		if (firstPaint && showScrollbar) {
			// For example, a 600 px top row in a 240 px view gives (600-240)/80 = 4 steps and a 60
			// px thumb.
			scrollSteps = (((ScreenItem) items.get(topIndex)).height - getViewHeight())
					/ (getViewHeight() / 3);
			scrollStep = scrollSteps > 0 ? getViewHeight() / scrollSteps : getViewHeight();
		}
		firstPaint = false;
		if (showScrollbar) {
			items.get(topIndex);
			drawScrollbar(g, scrollStep);
		}
	}

	/**
	 * 6 px wide bar at the right edge. The thumb moves one step per paint in the scroll direction
	 * and is pinned to the bottom when snapped there.
	 */
	private void drawScrollbar(Graphics g, int scrollStep) {
		// scrollbar bg
		g.setColor(128, 128, 128);
		g.fillRect(getWidth() - 6, 0, 6, getViewHeight());
		// then draw the scrollbar
		g.setColor(213, 213, 213);
		if (firstPaint) {
			// 6 is the scrollbar's width
			g.fillRect(getWidth() - 6, scrollbarOffset, 6, scrollStep);
		} else if (scrollingDown) {
			if (!snapToBottom) {
				scrollbarOffset += scrollStep;
				g.fillRect(getWidth() - 6, scrollbarOffset, 6, scrollStep);
			} else {
				// snap to bottom
				g.fillRect(getWidth() - 6, getViewHeight() - scrollStep, 6,
						scrollStep);
			}
		} else if (!scrollingDown) {
			// Clearing snapToBottom here changes what handleKey and the next paint do.
			if (snapToBottom) {
				snapToBottom = false;
			}
			if (scrollbarOffset != 0) {
				scrollbarOffset -= scrollStep;
				g.fillRect(getWidth() - 6, scrollbarOffset, 6, scrollStep);
			} else {
				g.fillRect(getWidth() - 6, scrollbarOffset, 6, scrollStep);
			}
		}
	}

	/**
	 * Only a real press passes fire=true, so holding FIRE does not toggle or select again; held
	 * arrows do repeat.
	 */
	public void keyPressed(int keyCode) {
		handleKey(keyCode, true);
	}

	public void keyRepeated(int keyCode) {
		handleKey(keyCode, false);
	}

	/**
	 * While a tall row scrolls and has not reached its edge in the key's direction, UP/DOWN scroll
	 * inside the row instead of moving the selection.
	 */
	private void handleKey(int keyCode, boolean fire) {
		// Previous selection, compared after clamping.
		int scrollOfs = selectedIndex;
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
		case Canvas.LEFT:
			if (scrollPending && !snapToTop) {
				snapToBottom = false;
			} else {
				selectedIndex--;
			}
			scrollingDown = false;
			break;
		case Canvas.RIGHT:
		case Canvas.DOWN:
			// Offers the hint command only at the bottom of a tall row, with commands enabled and
			// hints switched on.
			if (snapToBottom && commandsEnabled
					&& AppSettings.getInstance().showHints) {
				addCommand(MainMidlet.hintCommand);
			}
			if (scrollPending && !snapToBottom) {
				snapToTop = false;
			} else {
				selectedIndex++;
			}
			scrollingDown = true;
			break;
		case Canvas.FIRE:
			if (fire) {
				if (multiSelect) {
					ScreenItem item = ((ScreenItem) items.get(selectedIndex));
					item.selected = !item.selected;
				} else {
					// In single-select mode setCommandListener must be called before FIRE is
					// pressed, or this dereferences null.
					commandListener.commandAction(selectCommand, this);
				}
			}
			break;
		default:
			break;
		}
		// bound check
		if (selectedIndex >= items.size) {
			selectedIndex = items.size - 1;
		}
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		// check if selection has been changed
		if (selectedIndex == scrollOfs) {
			// The key only scrolled or was clamped; paint then keeps scrolling the same row.
			selectionChanged = false;
		} else {
			selectionChanged = true;
			// reset
			scrollPending = false;
			snapToTop = false;
			snapToBottom = false;
		}
		repaint();
	}

	/**
	 * Drawn once on a 10x10 image: a box from (1,1), 7 px wide and high, with a diagonal line from
	 * (1,1) to (8,8).
	 */
	private static Image createCheckedIcon() {
		if (null == checkedIcon) {
			checkedIcon = Image.createImage(10, 10);
			Graphics g = checkedIcon.getGraphics();
			final int dw = 2, dh = 2, offset = 1;
			g.drawRect(offset, offset,
					checkedIcon.getWidth() - dw - offset, checkedIcon
							.getHeight()
							- dh - offset);
			g.drawLine(offset, offset, offset
					+ checkedIcon.getWidth() - dw - offset, offset
					+ checkedIcon.getHeight() - dh - offset);
		}
		return checkedIcon;
	}

	private static Image createUncheckedIcon() {
		if (null == uncheckedIcon) {
			uncheckedIcon = Image
					.createImage(10, 10);
			Graphics g = uncheckedIcon.getGraphics();
			final int dw = 2, dh = 2, offset = 1;
			g.drawRect(offset, offset, uncheckedIcon.getWidth()
					- dw - offset, uncheckedIcon.getHeight() - dh - offset);
		}
		return uncheckedIcon;
	}

	/**
	 * Replaces the drawn icon; passing null makes the default be drawn again on the next use.
	 */
	public static void setCheckedIcon(Image checkedIcon) {
		Screen.checkedIcon = checkedIcon;
	}

	public static void setUncheckedIcon(Image uncheckedIcon) {
		Screen.uncheckedIcon = uncheckedIcon;
	}

	/**
	 * Built once; width and height only matter on the first call, and later calls return the
	 * cached array whatever size is asked for. width*height must be at least 1.
	 */
	public static int[] getDitherPattern(int width, int height) {
		if (null == ditherPattern) {
			int size = width * height, pos1 = 1, repCnt = 1, copyLen;
			ditherPattern = new int[size];
			ditherPattern[0] = 0x88ff6600;
			// fill the array by copying an ever doubling block of its start
			fill: for (;;) {
				copyLen = repCnt;
				// Copies blocks of 1, 2, 4 and so on. When the next block would overrun, only the
				// remainder is copied; for 10 entries the blocks land at 1, 2 and 4, then 2
				// entries at 8. Every entry ends up equal to index 0.
				while (pos1 + copyLen <= ditherPattern.length) {
					System.arraycopy(ditherPattern, 0, ditherPattern, pos1, copyLen);
					pos1 *= 2;
					copyLen *= 2;
					// check for filling in remaining frame if required
					if (pos1 < ditherPattern.length
							&& pos1 + copyLen > ditherPattern.length) {
						// now adjust the copy value to just fill in the
						// remaining
						// bits of the frame. (the last partial bit)
						repCnt = ditherPattern.length - pos1;
						continue fill;
					}
				}
				break;
			}
		}
		return ditherPattern;
	}

	/**
	 * Static accessors read by ScreenItem.
	 */
	public static boolean isMultiSelect(Screen list) {
		return list.multiSelect;
	}

	public static Image getUncheckedIcon() {
		return createUncheckedIcon();
	}

	public static int getViewHeight(Screen list) {
		return list.getViewHeight();
	}

	public static int getFocusColor(Screen list) {
		return list.focusColor;
	}

	public static int getFocusType(Screen list) {
		return list.focusType;
	}

	public static boolean isCircular(Screen list) {
		return list.circular;
	}

	public static boolean isCommandsEnabled(Screen list) {
		return list.commandsEnabled;
	}

	public static Image getCheckedIcon() {
		return createCheckedIcon();
	}
}
