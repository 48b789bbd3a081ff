package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the vector map of the map data through the projection: the surfaces and polylines, the
 * road edges styled by road class, the route and the traffic along it, the road names and the
 * scale bar; and over it the position pointer, markers and turn arrows. The map canvas hands it
 * its Graphics in draw and then asks for the parts. Projected points have y upwards, so they are
 * turned over against the screen height.
 * <p>
 * A road's style comes from the style chart's frame for the current scale when the chart has
 * one: the first record of the frame whose condition group (the record's image) accepts the edge
 * gives the line width in pixels (x), and the colour, red in width and green and blue in height.
 * Without one, the road class (EdgeStore.getLanes, 1 the largest) picks from a fixed table.
 */
public final class Renderer {
    /**
     * Indexed by road class minus one, for classes 1 to 8; a class outside that range throws.
     */
    private static final int[] ROAD_WIDTHS = {7, 6, 5, 4, 3, 2, 2, 1};
    private static final int[] DAY_COLORS = {0xE05030, 0xF08C30, 0xF8C840, 0xFFF080, 0xFFFFFF, 0xFFFFFF, 0xE8E8E8, 0xC8C8C8};
    private static final int[] NIGHT_COLORS = {0xB04020, 0xB06820, 0xA08830, 0x908850, 0x707070, 0x606060, 0x505050, 0x404040};

    public PagedSequence route;
    /**
     * The traffic segments (RouteSegment) along the route, drawn when traffic is on.
     */
    public PVector trafficInfo;
    private LayerRegistry map;
    private Network network;
    private Network poiNetwork;
    /**
     * Extra places to mark on the map, or null.
     */
    private LabelledSite[] sites;
    private int options;
    private PointVisitor projection;
    private Graphics graphics;
    private PolylineRenderer lines;
    private int height;
    /**
     * -1 matches no frame, so the first drawMap always loads one.
     */
    private int loadedFrame = -1;
    private boolean styled;
    private Polyline polyline = new Polyline();
    private IntVector xs = new IntVector();
    private IntVector ys = new IntVector();
    private IntVector parts = new IntVector();
    private RectangleSet labels = new RectangleSet();
    private IntPoint point = new IntPoint();

    /**
     * options are AppSettings' RENDER_ bits.
     */
    public Renderer(LayerRegistry map, Network network, Network poiNetwork, LabelledSite[] sites, int options) {
        this.map = map;
        this.network = network;
        this.poiNetwork = poiNetwork;
        this.sites = sites;
        this.options = options;
    }

    public final void setProjection(PointVisitor projection) {
        this.projection = projection;
    }

    /**
     * Takes the Graphics that the following calls draw on.
     */
    public final void draw(Graphics g) {
        this.graphics = g;
        // Points are turned over against the clip's bottom edge until drawMap sets the height from
        // its own box.
        this.height = g.getClipY() + g.getClipHeight();
    }

    private boolean night() {
        return (this.options & AppSettings.RENDER_NIGHT) != 0;
    }

    /**
     * The free map: the whole map without the route, from left,top to right,bottom.
     */
    public final void drawMap(int left, int top, int right, int bottom, GeodesicBoundingBox area, String scale, int span, int barLength) {
        this.drawMap(left, top, right, bottom, area, false, 0, 0, false, scale, span, barLength);
    }

    /**
     * Draws the map between the screen corners left,top and right,bottom, with the route when
     * showRoute is set. frame picks the chart's frame, 0 the one for the current scale. bar is the
     * height of the screen below bottom. large draws the roads wider. The scale bar shows scale
     * for barLength of the span units that the screen width covers.
     */
    public final void drawMap(int left, int top, int right, int bottom, GeodesicBoundingBox area, boolean showRoute, int frame,
            int bar, boolean large, String scale, int span, int barLength) {
        Graphics g = this.graphics;
        if (g == null || this.projection == null || area == null || !area.valid) {
            return;
        }
        // The turn-over height includes the bar strip below bottom, so projected y 0 lands at the
        // bottom of that strip.
        this.height = bottom + bar;
        // A fresh stroker bound to the Graphics taken in draw.
        this.lines = new PolylineRenderer(g);
        g.setColor(this.night() ? 0x202830 : 0xF2EFE8);
        g.fillRect(left, top, right - left, bottom - top);
        if ((this.options & AppSettings.RENDER_LANDMARKS) != 0) {
            this.drawLandmarks(area);
        }
        this.loadStyles(frame);
        // The chain is a linked list: its last cell holds the first edge, chain[edge] the next,
        // and -1 ends it.
        int[] chain = this.map.bitmapCache.buildEdgeChain(area);
        if (chain != null) {
            // Small roads first, so the large ones lie on top.
            for (int roadClass = 8; roadClass >= 1; roadClass--) {
                for (int edge = chain[chain.length - 1]; edge != -1; edge = chain[edge]) {
                    if (this.map.bitmapCache.getLanes(edge) == roadClass) {
                        this.drawRoad(edge, roadClass, large);
                    }
                }
            }
        }
        if (showRoute && this.route != null) {
            for (int i = 0; i < this.route.size(); i++) {
                // A route item holds the edge index above its lowest bit.
                this.drawEdge(this.route.getItem(i) >> 1, large ? 7 : 5, 0x3060E0);
            }
        }
        if ((this.options & AppSettings.RENDER_TRAFFIC) != 0 && this.trafficInfo != null) {
            for (int i = 0; i < this.trafficInfo.size; i++) {
                PVector edges = ((RouteSegment) this.trafficInfo.get(i)).edges;
                for (int j = 0; j < edges.size; j++) {
                    this.drawEdge(((Segment) edges.get(j)).edgeIndex, 3, 0xE00000);
                }
            }
        }
        if ((this.options & AppSettings.RENDER_NO_LABELS) == 0 && chain != null) {
            this.drawLabels(chain, left, top, right, bottom);
        }
        if (this.sites != null) {
            for (int i = 0; i < this.sites.length; i++) {
                this.projection.projectPoint(this.sites[i], this.point);
                this.drawMarker(this.point.x, this.height - this.point.y);
            }
        }
        this.drawScale(left + 4, bottom - 6, right - left, scale, span, barLength);
    }

    /**
     * Reads the chart's frame for the scale; a chart without frames leaves the fixed table.
     */
    private void loadStyles(int frame) {
        if (this.network == null) {
            return;
        }
        // Frame 0 asks the chart which frame fits the projection's scale.
        int wanted = frame != 0 ? frame : this.network.findFrame(this.projection);
        // Reloads only when the wanted frame changes. A frame that fails to load is not tried
        // again until another frame is wanted in between.
        if (wanted != this.loadedFrame) {
            this.loadedFrame = wanted;
            try {
                this.network.loadFrame(wanted);
                this.styled = this.network.frameImageList.size > 0;
            } catch (Exception e) {
                this.styled = false;
            }
        }
    }

    private void drawRoad(int edge, int roadClass, boolean large) {
        // Width and colour come from the fixed tables unless a chart record accepts the edge.
        int width = ROAD_WIDTHS[roadClass - 1];
        int color = (this.night() ? NIGHT_COLORS : DAY_COLORS)[roadClass - 1];
        if (this.styled) {
            for (int i = 0; i < this.network.frameImageList.size; i++) {
                if (this.network.checkCollision(i, edge)) {
                    width = this.network.getFrameX(i);
                    // Width 0x30 and height 0x60E0 give 0x3060E0.
                    color = (this.network.getFrameWidth(i) & 0xFF) << 16 | this.network.getFrameHeight(i) & 0xFFFF;
                    break;
                }
            }
        }
        if (large) {
            // Half again, rounded down: 5 becomes 7, and 1 stays 1.
            width += width / 2;
        }
        if (width >= 3) {
            this.drawEdge(edge, width + 2, this.night() ? 0x101010 : 0x909090);
        }
        this.drawEdge(edge, width, color);
    }

    private void drawEdge(int edge, int width, int color) {
        this.map.bitmapCache.fillGeometry(edge, this.projection, this.polyline);
        this.stroke(width, color);
    }

    /**
     * Strokes the polyline's points, turned over to screen rows.
     */
    private void stroke(int width, int color) {
        // Fresh arrays each time, because strokePolyline takes a point count and arrays.
        int n = this.polyline.pointCount;
        int[] x = new int[n];
        int[] y = new int[n];
        for (int i = 0; i < n; i++) {
            IntPoint p = this.polyline.getPoint(i);
            x[i] = p.x;
            y[i] = this.height - p.y;
        }
        this.graphics.setColor(color);
        this.lines.strokePolyline(x, y, n, (short) width);
    }

    /**
     * The surfaces (parks, water...) of all layers, then the polylines of the two layers asked
     * for (rivers, railways).
     */
    private void drawLandmarks(GeodesicBoundingBox area) {
        // Layers 0 to 37, each asked for its surfaces in the area.
        for (int layer = 0; layer < 38; layer++) {
            int[] ids = this.map.labelCache.surfacesIn(area, layer);
            for (int i = 0; ids != null && i < ids.length; i++) {
                this.map.labelCache.renderSurfaces(ids[i], this.projection, this.polyline);
                int n = this.polyline.pointCount;
                int[] x = new int[n];
                int[] y = new int[n];
                for (int j = 0; j < n; j++) {
                    x[j] = this.polyline.getPoint(j).x;
                    y[j] = this.height - this.polyline.getPoint(j).y;
                }
                this.graphics.setColor(this.night() ? 0x283828 : 0xC8DCB4);
                this.lines.fillPolygon(x, y, n);
            }
        }
        // The two polyline layers, drawn 1 pixel wide over the surfaces.
        int[] layers = {18, 37};
        for (int l = 0; l < layers.length; l++) {
            int[] ids = this.map.tileCache.findIndices(area, layers[l]);
            for (int i = 0; ids != null && i < ids.length; i++) {
                this.map.tileCache.readPolyline(ids[i], this.projection, this.xs, this.ys, this.parts);
                this.graphics.setColor(this.night() ? 0x506070 : 0x8090A0);
                // Each part is a line of its own.
                for (int p = 0, start = 0; p < this.parts.size; start += this.parts.get(p++)) {
                    int n = this.parts.get(p);
                    int[] x = new int[n];
                    int[] y = new int[n];
                    for (int j = 0; j < n; j++) {
                        x[j] = this.xs.get(start + j);
                        y[j] = this.height - this.ys.get(start + j);
                    }
                    this.lines.strokePolyline(x, y, n, (short) 1);
                }
            }
        }
    }

    /**
     * Writes each named road's name at the middle of its line, where it meets no other name.
     */
    private void drawLabels(int[] chain, int left, int top, int right, int bottom) {
        Graphics g = this.graphics;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(this.night() ? 0xFFFFFF : 0x000000);
        this.labels.clear();
        for (int edge = chain[chain.length - 1]; edge != -1; edge = chain[edge]) {
            // A numbered road shows its number on its shield from the pictogram chart.
            short key = this.map.bitmapCache.getFlagA(edge);
            // It shows a shield only when the key has a category and its pictogram index falls
            // inside ImageBank.images.
            boolean numbered = MathUtil.categoryOf(key) != 0 && this.poiNetwork != null
                    && this.poiNetwork.findImageIndex(key) < ImageBank.images.length;
            String name = numbered ? this.map.bitmapCache.getRoadName(edge) : this.map.bitmapCache.getName(edge);
            if (name == null || name.length() == 0) {
                continue;
            }
            this.map.bitmapCache.fillGeometry(edge, this.projection, this.polyline);
            // The middle of the line needs a segment, so at least two points.
            if (this.polyline.pointCount < 2) {
                continue;
            }
            // The label centres on the segment from point mid-1 to point mid. Five points give
            // points 1 and 2.
            int mid = this.polyline.pointCount / 2;
            IntPoint a = this.polyline.getPoint(mid - 1);
            IntPoint b = this.polyline.getPoint(mid);
            int w = font.stringWidth(name);
            int x = (a.x + b.x) / 2 - w / 2;
            int y = this.height - (a.y + b.y) / 2 - font.getHeight() / 2;
            // A name must fit wholly inside the box and clear every name placed before it, so
            // edges earlier in the chain win.
            if (x < left || x + w > right || y < top || y + font.getHeight() > bottom
                    || this.labels.overlaps(x, y, x + w, y + font.getHeight())) {
                continue;
            }
            this.labels.add(x, y, x + w, y + font.getHeight());
            if (numbered) {
                // The shield goes down before the text, so the name lies on top of it.
                g.drawImage(this.poiNetwork.getImage(key), x + w / 2, y + font.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            g.drawString(name, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawScale(int x, int y, int width, String scale, int span, int barLength) {
        if (span <= 0 || scale == null) {
            return;
        }
        Graphics g = this.graphics;
        // Pixels for barLength when the screen width is span units. barLength 500, width 240 and
        // span 1200 give 100 pixels.
        int length = barLength * width / span;
        g.setColor(this.night() ? 0xFFFFFF : 0x000000);
        g.drawLine(x, y, x + length, y);
        g.drawLine(x, y - 3, x, y);
        g.drawLine(x + length, y - 3, x + length, y);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(scale, x + 2, y - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * The position pointer at x,y, heading deg clockwise from up: filled in mode 1 (a fix), an
     * outline in mode 0. size scales it in fours of pixels; icon draws it half as large again.
     */
    public final void drawPosition(int x, int y, int deg, int mode, int size, boolean icon) {
        Graphics g = this.graphics;
        // size 1 gives a radius of 4 pixels, or 6 pixels with icon.
        int r = 4 * size + (icon ? 2 * size : 0);
        int[] px = new int[4];
        int[] py = new int[4];
        // Tip, left wing, notch, right wing, then turned by the heading.
        int[] ux = {0, -6, 0, 6};
        int[] uy = {-10, 7, 3, 7};
        int cos = Angle.cos(deg);
        int sin = Angle.sin(deg);
        for (int i = 0; i < 4; i++) {
            // The shape is in tenths of r, so the tip lies r pixels from x,y.
            int ax = ux[i] * r / 10;
            int ay = uy[i] * r / 10;
            // With y downwards this turns clockwise. At 90 degrees the tip (0, -r) moves to (x +
            // r, y), pointing right.
            px[i] = x + FixedMath.roundToInt(ax * cos - ay * sin);
            py[i] = y + FixedMath.roundToInt(ax * sin + ay * cos);
        }
        // Only the fixed pointer is filled, as two triangles split along the tip-to-notch line.
        if (mode == 1) {
            g.setColor(0x1040C0);
            g.fillTriangle(px[0], py[0], px[1], py[1], px[2], py[2]);
            g.fillTriangle(px[0], py[0], px[2], py[2], px[3], py[3]);
        }
        g.setColor(mode == 1 ? 0xFFFFFF : 0x606060);
        for (int i = 0; i < 4; i++) {
            // The % 4 joins the last wing back to the tip, closing the outline.
            g.drawLine(px[i], py[i], px[(i + 1) % 4], py[(i + 1) % 4]);
        }
    }

    /**
     * A pin whose point is at x,y.
     */
    public final void drawMarker(int x, int y) {
        Graphics g = this.graphics;
        g.setColor(0xD00000);
        g.drawLine(x, y, x, y - 8);
        g.fillArc(x - 4, y - 15, 8, 8, 0, 360);
    }

    /**
     * An icon standing on x,y.
     */
    public final void drawMarker(int x, int y, Image image) {
        this.graphics.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * The arrow of turn in the box x,y,w,h, and a smaller one for then (which may be null) to its
     * right; size is the arrow's shaft length in pixels, filled draws the shaft wide.
     */
    public final void drawLanes(int x, int y, int w, int h, TurnInstruction turn, TurnInstruction then, int size, boolean filled) {
        if (this.graphics == null || turn == null) {
            return;
        }
        this.lines = new PolylineRenderer(this.graphics);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.fillRect(x, y, w, h);
        // When a next arrow is drawn, the main arrow takes the left two thirds of the box and the
        // next arrow takes the right third.
        int arrowWidth = then == null ? w : w * 2 / 3;
        // The shaft is capped by the box height, at half the height for the main arrow and a third
        // for the next one.
        this.drawArrow(x + arrowWidth / 2, y + h * 2 / 3, turn, Math.min(size * 2, h / 2), filled ? 7 : 2);
        if (then != null) {
            this.drawArrow(x + arrowWidth + (w - arrowWidth) / 2, y + h * 2 / 3, then, Math.min(size, h / 3), filled ? 4 : 1);
        }
    }

    /**
     * A shaft up from below x,y and on along the turn's angle, ending in a head.
     */
    private void drawArrow(int x, int y, TurnInstruction turn, int length, int width) {
        int angle;
        // Type 6 draws the turn-back shape, whatever the direction.
        if (turn.instructionType == 6) {
            angle = 180;
        } else {
            int[] bends = {0, 20, 45, 90, 135};
            // direction 1 goes straight on. Otherwise the modifier is clamped to 0..4 to pick a
            // bend.
            angle = turn.direction == 1 ? 0 : bends[Math.max(0, Math.min(4, turn.modifier))];
            // A negative angle gives a negative sine, so the end moves left of x.
            if (turn.direction == 0) {
                angle = -angle;
            }
        }
        int cos = Angle.cos(angle);
        int sin = Angle.sin(angle);
        int ex;
        int ey;
        int[] sx;
        int[] sy;
        // Only type 6 reaches 180, because the largest bend is 135.
        if (angle == 180) {
            // Up, over and back down.
            ex = x - length / 2;
            ey = y;
            sx = new int[] {x + length / 2, x + length / 2, x, ex, ex};
            sy = new int[] {y + length / 2, y - length / 2, y - length, y - length / 2, ey};
        } else {
            ex = x + FixedMath.roundToInt(length * sin);
            ey = y - FixedMath.roundToInt(length * cos);
            sx = new int[] {x, x, ex};
            sy = new int[] {y + length / 2, y, ey};
        }
        this.graphics.setColor(0x000000);
        this.lines.strokePolyline(sx, sy, sx.length, (short) width);
        // The head points the way of the last piece of the shaft.
        int dx = ex - sx[sx.length - 2];
        int dy = ey - sy[sy.length - 2];
        // The floor of 1 keeps a zero-length last piece from dividing by zero.
        int len = Math.max(1, IntSqrt.isqrt((long) dx * dx + (long) dy * dy));
        // The head grows with the shaft width: 2 gives 8 pixels, and 7 gives 18.
        int head = width * 2 + 4;
        int hx = dx * head / len;
        int hy = dy * head / len;
        // The tip sits ahead of the end, and the two corners sit at right angles to it, (-hy, hx)
        // and (hy, -hx) away from the end.
        this.graphics.fillTriangle(ex + hx, ey + hy, ex - hy, ey + hx, ex + hy, ey - hx);
    }
}
