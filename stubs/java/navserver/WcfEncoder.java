package navserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the replacement navigation server (not part of the MIDlet): encodes road data as the
 * WCF stream that the MIDlet's DataImporter reads. The stream is a header, the list of attribute
 * codes that the chapters carry (WcfHeaderDecoder; the code table is documented in
 * RouteSettings), then three chapters: the road edges (RouteWorker into EdgeStore), the polylines
 * (SummaryWorker into PolylineStore) and the surfaces (SurfaceDecoder into SurfaceStore). Each
 * chapter writes the fields of the codes in the header, in the order its reader reads them.
 * Numbers are the compressed integers of WcfInputStream (WireWriter.cint, cuint), strings are
 * UTF-8 ended by a NUL byte, coordinates are 1e-5 degrees (x longitude, y latitude).
 */
final class WcfEncoder {
    /** Edge chapter: the chapter's bounding box (min lon, max lon, min lat, max lat). */
    static final int EDGE_BOUNDS = 4;
    /** Per edge: the edge id, as a delta from the previous edge's. */
    static final int EDGE_ID = 5;
    /** Per edge: the name triple (street name, road number, label name). */
    static final int EDGE_NAMES = 11;
    /** Per edge: the link class byte, whose low three bits are the road class (0 the largest). */
    static final int EDGE_CLASS = 17;
    /** Per edge: the points, each a delta from the point before (across edges). */
    static final int EDGE_GEOMETRY = 41;
    /** Polyline chapter: its bounding box; per polyline its id (a delta) and its parts' points. */
    static final int POLYLINE_BOUNDS = 29;
    static final int POLYLINE_ID = 32;
    static final int POLYLINE_GEOMETRY = 55;
    /** Surface chapter: its bounding box; per surface its id (a delta) and its outline. */
    static final int SURFACE_BOUNDS = 34;
    static final int SURFACE_ID = 37;
    static final int SURFACE_GEOMETRY = 57;

    /** A road edge. names: street, road number and label; the points run from one end to the other. */
    static final class Edge {
        long id;
        int roadClass;
        String[] names;
        int[] lons;
        int[] lats;
    }

    /** A polyline (river, railway) or surface (park, water) of a layer; parts: where each part starts. */
    static final class Shape {
        long id;
        int layer;
        int[] parts;
        int[] lons;
        int[] lats;
    }

    private final WireWriter out = new WireWriter();
    private final boolean[] codes = new boolean[65];
    /**
     * The two characters before every name, which the MIDlet's name getters skip (the server puts
     * the country code of its data).
     */
    private final String namePrefix;
    private int lastLon;
    private int lastLat;

    /** Writes the header: the attribute codes that the chapters will carry. */
    WcfEncoder(String namePrefix, int... codes) {
        this.namePrefix = namePrefix;
        out.cuint(codes.length);
        for (int code : codes) {
            this.codes[code] = true;
            out.cuint(code);
        }
    }

    private boolean has(int code) {
        return codes[code];
    }

    /**
     * The edge chapter: count, last index, the number of edges of an itinerary (0: none), the
     * box, then each edge's fields in RouteWorker's reading order.
     */
    void edges(List<Edge> edges, int itineraryCount) {
        out.cuint(edges.size());
        if (edges.isEmpty()) {
            return;
        }
        out.cuint(edges.size() - 1);
        out.cuint(itineraryCount);
        int[] box = new int[] {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (Edge edge : edges) {
            extend(box, edge.lons, edge.lats);
        }
        if (has(EDGE_BOUNDS)) {
            box(box);
        }
        lastLon = 0;
        lastLat = 0;
        long lastId = 0;
        // The per-edge fields go in RouteWorker's order of the codes: 5, 6, 7, 8 to 28, 40, 41.
        for (Edge edge : edges) {
            if (has(EDGE_ID)) {
                out.cint(edge.id - lastId);
                lastId = edge.id;
            }
            if (has(EDGE_NAMES)) {
                out.cuint(0); // a new triple, not one of an earlier edge
                for (String name : edge.names) {
                    out.cuint(0);
                    string(namePrefix + name);
                }
            }
            if (has(EDGE_CLASS)) {
                out.u8(edge.roadClass);
            }
            if (has(EDGE_GEOMETRY)) {
                out.cuint(edge.lons.length);
                points(edge.lons, edge.lats);
            }
        }
    }

    /** The polyline chapter (SummaryWorker): count, box, then the polylines grouped by layer. */
    void polylines(List<Shape> polylines) {
        shapes(polylines, has(POLYLINE_BOUNDS), has(POLYLINE_ID), has(POLYLINE_GEOMETRY), true);
    }

    /** The surface chapter (SurfaceDecoder): count, box, then the surfaces grouped by layer. */
    void surfaces(List<Shape> surfaces) {
        shapes(surfaces, has(SURFACE_BOUNDS), has(SURFACE_ID), has(SURFACE_GEOMETRY), false);
    }

    private void shapes(List<Shape> shapes, boolean bounds, boolean ids, boolean geometry, boolean parts) {
        out.cuint(shapes.size());
        if (shapes.isEmpty()) {
            return;
        }
        if (bounds) {
            int[] box = new int[] {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
            for (Shape shape : shapes) {
                extend(box, shape.lons, shape.lats);
            }
            box(box);
        }
        lastLon = 0;
        lastLat = 0;
        long lastId = 0;
        List<Shape> sorted = new ArrayList<>(shapes);
        sorted.sort((a, b) -> a.layer - b.layer);
        for (int start = 0, end; start < sorted.size(); start = end) {
            int layer = sorted.get(start).layer;
            for (end = start; end < sorted.size() && sorted.get(end).layer == layer; end++) {
            }
            out.u8(layer + 1);
            out.cuint(end - start);
            for (Shape shape : sorted.subList(start, end)) {
                if (ids) {
                    out.cint(shape.id - lastId);
                    lastId = shape.id;
                }
                if (geometry && parts) {
                    out.cuint(shape.parts.length - 1);
                    for (int i = 1; i < shape.parts.length; i++) {
                        out.cuint(shape.parts[i]);
                    }
                }
                if (geometry) {
                    out.cuint(shape.lons.length);
                    points(shape.lons, shape.lats);
                }
            }
        }
    }

    private void points(int[] lons, int[] lats) {
        for (int i = 0; i < lons.length; i++) {
            out.cint(lons[i] - lastLon);
            out.cint(lats[i] - lastLat);
            lastLon = lons[i];
            lastLat = lats[i];
        }
    }

    /** Widens box (min lon, max lon, min lat, max lat) to the points. */
    static void extend(int[] box, int[] lons, int[] lats) {
        for (int i = 0; i < lons.length; i++) {
            box[0] = Math.min(box[0], lons[i]);
            box[1] = Math.max(box[1], lons[i]);
            box[2] = Math.min(box[2], lats[i]);
            box[3] = Math.max(box[3], lats[i]);
        }
    }

    /** min lon, max lon, min lat, max lat. */
    private void box(int[] box) {
        for (int v : box) {
            out.cint(v);
        }
    }

    private void string(String s) {
        out.bytes(s.getBytes(StandardCharsets.UTF_8));
        out.u8(0);
    }

    byte[] toByteArray() {
        return out.toByteArray();
    }
}
