package navserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.imageio.ImageIO;

/**
 * The route answers of the replacement navigation server (routecorridor and reroutecorridor):
 * the quickest route over the data file's road graph from the edge nearest departurelatlon to
 * the edge nearest arrivallatlon (length / speed, one-way edges only forward; on foot, transport
 * mode 3, at walking speed both ways), written in the layout that PageLoader and RouteDecoder
 * read: the start and end addresses, the route summary, one step a street with the turn at its
 * end worked out from the geometry, the road corridor as WCF (WcfEncoder), the [traffic] rows on
 * the route's edges, the [radars] near it and the overview image, a PNG of the route line.
 */
final class RouteAnswers {
    /** The answer header's error label when no road lies near the departure or the arrival. */
    static final String NO_ROAD = "No road near the departure or the arrival";
    /** How far from a road a departure or arrival may lie, and a radar from the route (m). */
    private static final double NEAR_ROAD = 500, NEAR_RADAR = 100;
    /** Edges within this distance of the route (m) go with it as its corridor. */
    private static final double CORRIDOR = 400;
    private static final double WALKING_SPEED = 5;
    /** Metres in 1e-5 degree of latitude. */
    private static final double METRES = 1.11319;

    private final NavData data;
    private final Map<String, Integer> nodeIndex = new HashMap<>();
    private final List<int[]> nodes = new ArrayList<>();
    private final List<String[]> edges;
    /** Per edge: from and to node index. */
    private final int[][] ends;
    /** Metres per 1e-5 degree of longitude at the town's latitude. */
    private final double lonMetres;

    RouteAnswers(NavData data) {
        this.data = data;
        for (String[] row : data.rows("nodes")) {
            nodeIndex.put(row[0], nodes.size());
            nodes.add(new int[] {Integer.parseInt(row[1]), Integer.parseInt(row[2])});
        }
        edges = data.rows("edges");
        ends = new int[edges.size()][];
        for (int e = 0; e < ends.length; e++) {
            ends[e] = new int[] {nodeIndex.get(edges.get(e)[1]), nodeIndex.get(edges.get(e)[2])};
        }
        lonMetres = METRES * Math.cos(Math.toRadians(nodes.isEmpty() ? 0 : nodes.get(0)[0] / 1e5));
    }

    /** One piece of the route: an edge from fraction f0 to f1 of its geometry (0 = from node). */
    final class Leg {
        final int edge;
        final double f0, f1;

        Leg(int edge, double f0, double f1) {
            this.edge = edge;
            this.f0 = f0;
            this.f1 = f1;
        }

        boolean forward() {
            return f1 >= f0;
        }

        double metres() {
            return Math.abs(f1 - f0) * Double.parseDouble(edges.get(edge)[5]);
        }

        int[] start() {
            return at(edge, f0);
        }

        int[] end() {
            return at(edge, f1);
        }

        String name() {
            return edges.get(edge)[3];
        }
    }

    /** The route asked for, or null when no edge lies near the departure or the arrival. */
    Route route(Map<String, String> request) {
        int[] from = latLon(request.get("departurelatlon"));
        int[] to = latLon(request.get("arrivallatlon"));
        int mode = request.get("transportmode") == null ? 0 : Integer.parseInt(request.get("transportmode"));
        double[] start = nearestEdge(from);
        double[] end = nearestEdge(to);
        if (start == null || end == null) {
            return null;
        }
        List<Leg> legs = search((int) start[0], start[1], (int) end[0], end[1], mode == 3);
        return legs == null ? null : new Route(legs, mode, request);
    }

    private static int[] latLon(String value) {
        if (value == null || value.indexOf('|') < 0) {
            return null;
        }
        String[] parts = value.split("\\|");
        return new int[] {(int) Math.round(Double.parseDouble(parts[0]) * 1e5), (int) Math.round(Double.parseDouble(parts[1]) * 1e5)};
    }

    /** The point at fraction f of an edge's geometry, {lat, lon}. */
    private int[] at(int edge, double f) {
        int[] a = nodes.get(ends[edge][0]);
        int[] b = nodes.get(ends[edge][1]);
        return new int[] {(int) Math.round(a[0] + (b[0] - a[0]) * f), (int) Math.round(a[1] + (b[1] - a[1]) * f)};
    }

    /** {fraction along segment a-b of the point nearest p, distance in metres}. */
    private double[] project(int[] p, int[] a, int[] b) {
        double bx = (b[1] - a[1]) * lonMetres, by = (b[0] - a[0]) * METRES;
        double px = (p[1] - a[1]) * lonMetres, py = (p[0] - a[0]) * METRES;
        double length2 = bx * bx + by * by;
        double f = length2 == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / length2));
        return new double[] {f, Math.hypot(px - f * bx, py - f * by)};
    }

    /** {edge, fraction} of the edge nearest p, or null when none lies within NEAR_ROAD. */
    private double[] nearestEdge(int[] p) {
        double[] best = null;
        double bestDistance = NEAR_ROAD;
        for (int e = 0; p != null && e < ends.length; e++) {
            double[] onEdge = project(p, nodes.get(ends[e][0]), nodes.get(ends[e][1]));
            if (onEdge[1] <= bestDistance) {
                bestDistance = onEdge[1];
                best = new double[] {e, onEdge[0]};
            }
        }
        return best;
    }

    private double speed(int edge, boolean walking) {
        return (walking ? WALKING_SPEED : Double.parseDouble(edges.get(edge)[6])) / 3.6;
    }

    private boolean oneWay(int edge, boolean walking) {
        return !walking && "1".equals(edges.get(edge)[7]);
    }

    /**
     * The quickest legs from fraction t of edge s to fraction u of edge a (Dijkstra over the
     * nodes, with the departure and the arrival as two more), or null when none leads there.
     */
    private List<Leg> search(int s, double t, int a, double u, boolean walking) {
        int n = nodes.size();
        int source = n, target = n + 1;
        List<List<Object[]>> arcs = new ArrayList<>();
        for (int i = 0; i < n + 2; i++) {
            arcs.add(new ArrayList<Object[]>());
        }
        for (int e = 0; e < ends.length; e++) {
            arcs.get(ends[e][0]).add(new Object[] {ends[e][1], new Leg(e, 0, 1)});
            if (!oneWay(e, walking)) {
                arcs.get(ends[e][1]).add(new Object[] {ends[e][0], new Leg(e, 1, 0)});
            }
        }
        arcs.get(source).add(new Object[] {ends[s][1], new Leg(s, t, 1)});
        if (!oneWay(s, walking)) {
            arcs.get(source).add(new Object[] {ends[s][0], new Leg(s, t, 0)});
        }
        arcs.get(ends[a][0]).add(new Object[] {target, new Leg(a, 0, u)});
        if (!oneWay(a, walking)) {
            arcs.get(ends[a][1]).add(new Object[] {target, new Leg(a, 1, u)});
        }
        if (s == a && (u >= t || !oneWay(s, walking))) {
            arcs.get(source).add(new Object[] {target, new Leg(s, t, u)});
        }
        double[] cost = new double[n + 2];
        Arrays.fill(cost, Double.MAX_VALUE);
        Leg[] via = new Leg[n + 2];
        int[] previous = new int[n + 2];
        cost[source] = 0;
        PriorityQueue<double[]> queue = new PriorityQueue<>((x, y) -> Double.compare(x[0], y[0]));
        queue.add(new double[] {0, source});
        while (!queue.isEmpty()) {
            double[] head = queue.poll();
            int node = (int) head[1];
            if (head[0] > cost[node]) {
                continue;
            }
            for (Object[] arc : arcs.get(node)) {
                int next = (Integer) arc[0];
                Leg leg = (Leg) arc[1];
                double c = cost[node] + leg.metres() / speed(leg.edge, walking);
                if (c < cost[next]) {
                    cost[next] = c;
                    via[next] = leg;
                    previous[next] = node;
                    queue.add(new double[] {c, next});
                }
            }
        }
        if (via[target] == null) {
            return null;
        }
        List<Leg> legs = new ArrayList<>();
        for (int node = target; node != source; node = previous[node]) {
            legs.add(0, via[node]);
        }
        // A departure or arrival right at a node gives an empty piece of road: it is left out.
        for (int i = legs.size() - 1; i >= 0 && legs.size() > 1; i--) {
            if (legs.get(i).metres() < 0.5) {
                legs.remove(i);
            }
        }
        return legs;
    }

    /** The route found for a request and its answer body. */
    final class Route {
        final List<Leg> legs;
        final int mode;
        final Map<String, String> request;
        /** The legs cut into steps: one step a street. */
        final List<List<Leg>> steps = new ArrayList<>();

        Route(List<Leg> legs, int mode, Map<String, String> request) {
            this.legs = legs;
            this.mode = mode;
            this.request = request;
            for (Leg leg : legs) {
                if (steps.isEmpty() || !last(last(steps)).name().equals(leg.name())) {
                    steps.add(new ArrayList<Leg>());
                }
                last(steps).add(leg);
            }
        }

        double seconds(Leg leg) {
            return leg.metres() / speed(leg.edge, mode == 3);
        }

        /** The body that PageLoader reads, after the header. */
        void write(WireWriter out) {
            out.i32(0);
            address(out, legs.get(0).edge);
            address(out, last(legs).edge);
            out.str("R" + NavServer.hex(NavServer.crc(request.get("departurelatlon") + ">" + request.get("arrivallatlon") + "/" + mode)));
            int[] box = bounds();
            out.dbl(box[0]);
            out.dbl(box[3]);
            out.dbl(box[2]);
            out.dbl(box[1]);
            double metres = 0, seconds = 0;
            for (Leg leg : legs) {
                metres += leg.metres();
                seconds += seconds(leg);
            }
            out.i32((int) Math.round(metres));
            out.i32((int) Math.round(seconds));
            out.u8(mode);
            out.i32(steps.size());
            for (int i = 0; i < steps.size(); i++) {
                step(out, i);
            }
            byte[] wcf = corridorWcf(legs, corridor());
            out.i32(wcf.length);
            out.bytes(wcf);
            out.u8(0); // no POI block
            out.u8(1);
            trafficSegments(out, traffic());
            String version = request.get("version") != null ? request.get("version") : "1.4.1";
            if (version.compareTo("1.4.0") >= 0) {
                List<String[]> radars = radars();
                out.u8(1);
                out.i32(radars.size());
                int[] last = {0, 0};
                for (String[] row : radars) {
                    int[] p = {Integer.parseInt(row[1]), Integer.parseInt(row[2])};
                    out.cint(p[1] - last[1]);
                    out.cint(p[0] - last[0]);
                    last = p;
                    out.str(row[3]);
                    out.str(row[4]);
                    // The way the camera faces, in the program's angles (anticlockwise from north).
                    out.i16(-Integer.parseInt(row[6]));
                    out.str(row[5]);
                }
            }
            if ("1".equals(request.get("image"))) {
                overview(out);
            } else {
                out.u8(0);
            }
            out.u8(0);
        }

        /** {minLat, minLon, maxLat, maxLon} of the route. */
        int[] bounds() {
            int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
            for (Leg leg : legs) {
                for (int[] p : new int[][] {leg.start(), leg.end()}) {
                    box[0] = Math.min(box[0], p[0]);
                    box[1] = Math.min(box[1], p[1]);
                    box[2] = Math.max(box[2], p[0]);
                    box[3] = Math.max(box[3], p[1]);
                }
            }
            return box;
        }

        /**
         * One step: its length, time and time with traffic, the street, whether the street ends
         * at the turn, the town, the turn at its end (all steps but the last) and its two ends.
         */
        private void step(WireWriter out, int index) {
            List<Leg> step = steps.get(index);
            double metres = 0, seconds = 0, delay = 0;
            for (Leg leg : step) {
                metres += leg.metres();
                seconds += seconds(leg);
                for (String[] row : traffic()) {
                    if (edgeIndex(row[1]) == leg.edge) {
                        delay += Double.parseDouble(row[3]);
                    }
                }
            }
            Leg in = last(step);
            boolean turn = index + 1 < steps.size();
            int node = ends[in.edge][in.forward() ? 1 : 0];
            out.i32((int) Math.round(metres));
            out.i32((int) Math.round(seconds));
            out.i32((int) Math.round(seconds + delay));
            out.u8(0);
            out.str(in.name());
            out.u8(turn && !continues(node, in) ? 1 : 0);
            out.str(town(in.edge)[1]);
            out.str("");
            out.str("");
            out.u8(turn ? 1 : 0);
            if (turn) {
                Leg next = steps.get(index + 1).get(0);
                // The arms of the junction as directions away from it, in degrees counter-clockwise
                // from east: the road driven in, the road taken, then the others.
                List<Integer> arms = new ArrayList<>();
                arms.add(in.edge);
                arms.add(next.edge);
                for (int e = 0; e < ends.length; e++) {
                    if ((ends[e][0] == node || ends[e][1] == node) && e != in.edge && e != next.edge) {
                        arms.add(e);
                    }
                }
                int angleIn = direction(node, in.edge);
                int turnAngle = normalize180(angleIn + 180 - direction(node, next.edge));
                int size = Math.abs(turnAngle);
                out.u8(0);
                out.u8(size < 20 ? 0 : turnAngle < 0 ? 1 : 2);
                out.u8(size < 20 ? 0 : size < 40 ? 1 : size < 70 ? 2 : size < 135 ? 3 : 4);
                out.u8(0);
                out.u8(arms.size());
                for (int e : arms) {
                    int roadClass = Integer.parseInt(edges.get(e)[4]);
                    out.u8(roadClass <= 2 ? 4 : roadClass == 3 ? 2 : 0);
                    out.i16(direction(node, e));
                    out.i16(0);
                }
            }
            int[] start = step.get(0).start();
            int[] end = in.end();
            out.dbl(start[0]);
            out.dbl(start[1]);
            out.dbl(end[0]);
            out.dbl(end[1]);
        }

        /** The [traffic] rows on the route's edges in the direction driven. */
        List<String[]> traffic() {
            List<String[]> rows = new ArrayList<>();
            for (String[] row : data.rows("traffic")) {
                for (Leg leg : legs) {
                    if (edgeIndex(row[1]) == leg.edge && leg.forward() == "0".equals(row[2]) && !rows.contains(row)) {
                        rows.add(row);
                    }
                }
            }
            return rows;
        }

        /** The [radars] within NEAR_RADAR of the route. */
        List<String[]> radars() {
            List<String[]> rows = new ArrayList<>();
            for (String[] row : data.rows("radars")) {
                int[] p = {Integer.parseInt(row[1]), Integer.parseInt(row[2])};
                for (Leg leg : legs) {
                    if (project(p, leg.start(), leg.end())[1] <= NEAR_RADAR && !rows.contains(row)) {
                        rows.add(row);
                    }
                }
            }
            return rows;
        }

        /** The edges within CORRIDOR of the route (its own among them). */
        List<Integer> corridor() {
            List<Integer> near = new ArrayList<>();
            for (int e = 0; e < ends.length; e++) {
                int[] a = nodes.get(ends[e][0]);
                int[] b = nodes.get(ends[e][1]);
                for (Leg leg : legs) {
                    double distance = Math.min(Math.min(project(a, leg.start(), leg.end())[1], project(b, leg.start(), leg.end())[1]),
                            Math.min(project(leg.start(), a, b)[1], project(leg.end(), a, b)[1]));
                    if (distance <= CORRIDOR && !near.contains(e)) {
                        near.add(e);
                    }
                }
            }
            return near;
        }

        /**
         * The overview image: a PNG of the route line at the requested size, and the area it
         * shows (the route's, widened to the image's proportions).
         */
        private void overview(WireWriter out) {
            int width = Math.max(1, Integer.parseInt(request.get("itinimgwidth")));
            int height = Math.max(1, Integer.parseInt(request.get("itinimgheight")));
            int[] box = bounds();
            double w = Math.max(1, (box[3] - box[1]) * lonMetres) * 1.2;
            double h = Math.max(1, (box[2] - box[0]) * METRES) * 1.2;
            if (w / h < (double) width / height) {
                w = h * width / height;
            } else {
                h = w * height / width;
            }
            double centreLat = (box[0] + box[2]) / 2.0, centreLon = (box[1] + box[3]) / 2.0;
            int minLat = (int) Math.round(centreLat - h / METRES / 2), maxLat = (int) Math.round(centreLat + h / METRES / 2);
            int minLon = (int) Math.round(centreLon - w / lonMetres / 2), maxLon = (int) Math.round(centreLon + w / lonMetres / 2);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0x2040C0));
            g.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (Leg leg : legs) {
                int[] a = leg.start();
                int[] b = leg.end();
                g.drawLine((int) ((a[1] - minLon) * (long) width / (maxLon - minLon)), (int) ((maxLat - a[0]) * (long) height / (maxLat - minLat)),
                        (int) ((b[1] - minLon) * (long) width / (maxLon - minLon)), (int) ((maxLat - b[0]) * (long) height / (maxLat - minLat)));
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            out.u8(1);
            out.dbl(minLat);
            out.dbl(minLon);
            out.dbl(maxLat);
            out.dbl(maxLon);
            out.i32(png.size());
            out.bytes(png.toByteArray());
        }
    }

    /**
     * Traffic segments, one a [traffic] row: its place (the middle of its edge, as deltas from the
     * segment before), its edge and direction, and its description as the segment's text.
     */
    void trafficSegments(WireWriter out, List<String[]> rows) {
        out.i32(rows.size());
        int[] last = {0, 0};
        for (String[] row : rows) {
            int[] middle = at(edgeIndex(row[1]), 0.5);
            out.cint(middle[1] - last[1]);
            out.cint(middle[0] - last[0]);
            last = middle;
            out.i32(1);
            out.cint(id(row[1]));
            out.u8(Integer.parseInt(row[2]));
            byte[] text = row[4].getBytes(StandardCharsets.UTF_8);
            out.i16(text.length);
            out.bytes(text);
        }
    }

    /**
     * The road corridor as WCF: the route's edges in route order with their itinerary positions,
     * then the other edges of the corridor, each with its id, end nodes, names, class and points.
     */
    private byte[] corridorWcf(List<Leg> legs, List<Integer> corridor) {
        List<WcfEncoder.Edge> chapter = new ArrayList<>();
        for (int i = 0; i < legs.size(); i++) {
            chapter.add(wcfEdge(legs.get(i).edge, i + 1));
        }
        for (int e : corridor) {
            boolean onRoute = false;
            for (Leg leg : legs) {
                onRoute |= leg.edge == e;
            }
            if (!onRoute) {
                chapter.add(wcfEdge(e, 0));
            }
        }
        WcfEncoder wcf = new WcfEncoder(data.setting("country", "GB"), WcfEncoder.EDGE_BOUNDS, WcfEncoder.EDGE_ID,
                WcfEncoder.EDGE_NODES, WcfEncoder.EDGE_ITINERARY, WcfEncoder.EDGE_NAMES, WcfEncoder.EDGE_CLASS,
                WcfEncoder.EDGE_GEOMETRY);
        wcf.edges(chapter, legs.size());
        return wcf.toByteArray();
    }

    private WcfEncoder.Edge wcfEdge(int e, int itinerary) {
        String[] row = edges.get(e);
        WcfEncoder.Edge edge = new WcfEncoder.Edge();
        edge.id = id(row[0]);
        edge.nodeA = id(row[1]);
        edge.nodeB = id(row[2]);
        edge.itinerary = itinerary;
        edge.roadClass = Integer.parseInt(row[4]) - 1;
        edge.names = new String[] {row[3], "", row[3]};
        edge.lats = new int[] {nodes.get(ends[e][0])[0], nodes.get(ends[e][1])[0]};
        edge.lons = new int[] {nodes.get(ends[e][0])[1], nodes.get(ends[e][1])[1]};
        return edge;
    }

    /** Addr: the country, state, county, town, postcode and street of the edge's street. */
    private void address(WireWriter out, int edge) {
        String[] street = street(edge);
        String[] town = town(edge);
        out.address(town, street != null ? street[5] : town[5], street != null ? street[2] : edges.get(edge)[3], "", "");
    }

    /** The [streets] row that lists the edge, or null. */
    private String[] street(int edge) {
        for (String[] row : data.rows("streets")) {
            if (Arrays.asList(row[6].split(" ")).contains(edges.get(edge)[0])) {
                return row;
            }
        }
        return null;
    }

    /** The [towns] row of the edge's street, or the first town. */
    private String[] town(int edge) {
        String[] street = street(edge);
        String[] town = street == null ? null : data.find("towns", street[1]);
        return town != null ? town : data.rows("towns").get(0);
    }

    private int edgeIndex(String id) {
        for (int e = 0; e < edges.size(); e++) {
            if (edges.get(e)[0].equals(id)) {
                return e;
            }
        }
        return -1;
    }

    /** Whether the street driven in goes on past the node. */
    private boolean continues(int node, Leg in) {
        for (int e = 0; e < ends.length; e++) {
            if (e != in.edge && (ends[e][0] == node || ends[e][1] == node) && edges.get(e)[3].equals(in.name())) {
                return true;
            }
        }
        return false;
    }

    /** The direction of an edge away from one of its nodes, in degrees counter-clockwise from east. */
    private int direction(int node, int edge) {
        int[] from = nodes.get(node);
        int[] to = nodes.get(ends[edge][0] == node ? ends[edge][1] : ends[edge][0]);
        return (int) Math.round(Math.toDegrees(Math.atan2((to[0] - from[0]) * METRES, (to[1] - from[1]) * lonMetres)));
    }

    private static int normalize180(int degrees) {
        int d = ((degrees % 360) + 360) % 360;
        return d > 180 ? d - 360 : d;
    }

    /** The number in a data file id such as E8 or N6. */
    static long id(String id) {
        return Long.parseLong(id.substring(1));
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
