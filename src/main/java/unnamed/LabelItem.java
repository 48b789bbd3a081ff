/*
 * Builds a text label from a kind and a code and draws it at a given point. Kind 0 uses the number
 * itself, kinds 1 and 2 the result of Storage.lookupName, and kinds 3 and 4 that of
 * Storage.lookupCode, with kinds 1 and 3 lowercased.
 */
package unnamed;

public final class LabelItem extends RouteListenerBase {
    public String text = "";
    public int left;
    public int top;
    public Color icon;

    public LabelItem() {
    }

    public LabelItem(int kind, int code, int left, int top, Color bg) {
        this.left = left;
        this.top = top;
        icon = bg;
        switch(kind) {
            case 0:
                text = String.valueOf(code);
                break;
            case 1:
                text = Storage.lookupName(code);
                text = text.toLowerCase();
                break;
            case 2:
                text = Storage.lookupName(code);
                break;
            case 3:
                text = Storage.lookupCode(code);
                text = text.toLowerCase();
                break;
            case 4:
                text = Storage.lookupCode(code);
                break;
        }
        // Every kind gets the period, so an unknown kind yields just "." and kind 0 with code 42
        // yields "42.".
        text = text + ".";
    }

    public final void drawLayer(Painter gr, int x, int y, int height, int v) {
        ClipRect clip_r = gr.getClip();
        ClipRect clip_l = new ClipRect(height, clip_r.getY(), clip_r.getMaxX2(), clip_r.getMaxY2());
        // left and top go to setFontSize rather than to positioning; the text is placed at x, y.
        gr.setFontSize(left, top);
        gr.setColor(icon);
        gr.drawAlignedText(text, x, y, 2, 2);
    }
}
