package navserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * Replacement navigation server for local runs and tests; not part of the MIDlet. It speaks the
 * wire protocol that the MIDlet's request path expects (RouteQuerier, ExprFactory, DownloadTask,
 * HttpTransfer and the QueryRecord readers): every answer is the common header followed by the
 * action's body, computed from the request and from a small data file.
 *
 * Actions answered: register, crclist, file (the category tree and index, subscription and offers
 * pages), void (the header alone, whose file revision makes the MIDlet sync the files),
 * rectangularmap and mapdownload (the map of a box, encoded by WcfEncoder).
 * Addresses: geo and pos (GeoAnswers). The POI actions nearby and poidetails: PoiAnswers.
 * Routes: routecorridor and reroutecorridor (RouteAnswers); routeupdate, the traffic on the edges
 * of the request's body (TrafficUpdates).
 * Billing stand-in: the account is unpaid (the subscription page says so and lists the offers)
 * until a test calls setPaid.
 * Every other action gets a header whose error label says that the server does not offer it.
 * A row "message|text" in the data file's [server] section puts that popup message in the header
 * of every answer (none when absent).
 * A row "registration|0" makes register refuse every device, a row "maps|0" the map requests.
 *
 * Start: java -cp target/classes navserver.NavServer PORT [DATA_FILE]
 * (listens on 127.0.0.1; DATA_FILE defaults to stubs/navserver/navdata.txt). The MIDlet finds it
 * through its Service-URL property, e.g. http://127.0.0.1:PORT/nav.
 */
public final class NavServer {
    /** The files that crclist lists and that file serves. */
    static final String CATEGORY_TREE = "_categorytree";
    static final String SUBSCRIPTION = "_subscriptioninfo";
    static final String OFFERS = "_offersinformation";
    static final String CATEGORY_INDEX = "_categoryindex";

    private final NavData data;
    private final HttpServer http;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private int sessionCount;
    private volatile boolean paid;
    /** The last request of each action, as tests read it. */
    public final Map<String, Map<String, String>> lastRequests = new java.util.concurrent.ConcurrentHashMap<>();

    private NavServer(int port, NavData data) throws IOException {
        this.data = data;
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.http.createContext("/", this::handle);
        this.http.setExecutor(workers);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: navserver.NavServer PORT [DATA_FILE]");
            System.exit(2);
        }
        NavServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/navserver/navdata.txt");
        System.out.println("navserver listening on http://127.0.0.1:" + server.getPort() + "/nav");
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free port). */
    public static NavServer start(int port, String dataFile) throws IOException {
        NavServer server = new NavServer(port, new NavData(dataFile));
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Only tests call this: the account has a paid subscription, or, with false, none again. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void stop() {
        http.stop(0);
        workers.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            Map<String, String> request = parseQuery(exchange.getRequestURI().getRawQuery());
            request.put("body", new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1));
            answer = answer(request);
            lastRequests.put(String.valueOf(request.get("action")), request);
            System.out.println("navserver: " + exchange.getRequestMethod() + " action=" + request.get("action") + " -> " + answer.length + " bytes");
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The query parameters, decoded as the MIDlet's UrlEncoder encodes them (ISO-8859-1). */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(key, URLDecoder.decode(value, "ISO-8859-1"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                params.put(key, value);
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return body.toByteArray();
    }

    /** Header and body of the answer to one request. */
    byte[] answer(Map<String, String> request) {
        String action = request.get("action");
        Map<String, byte[]> files = files(request);
        WireWriter out = new WireWriter();
        if ("register".equals(action)) {
            header(out, request, null, files);
            // One string: the registration id made for this device, or the [server] section's
            // registration row when it has one ("0" refuses the device).
            out.i32(1);
            out.str(data.setting("registration", registrationId(request)));
        } else if ("void".equals(action)) {
            header(out, request, null, files);
        } else if ("crclist".equals(action)) {
            header(out, request, null, files);
            out.i32(files.size());
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                out.sstr(file.getKey());
                out.i32(version(file.getValue()));
            }
        } else if ("file".equals(action) && files.containsKey(request.get("name"))) {
            byte[] content = files.get(request.get("name"));
            header(out, request, null, files);
            out.i32(version(content));
            out.i32(content.length);
            out.bytes(content);
        } else if (PoiAnswers.ACTIONS.contains(action)) {
            PoiAnswers poi = new PoiAnswers(data, request);
            header(out, request, poi.error, files);
            out.bytes(poi.body);
        } else if ("file".equals(action)) {
            header(out, request, "Unknown file: " + request.get("name"), files);
        } else if ("routecorridor".equals(action) || "reroutecorridor".equals(action)) {
            RouteAnswers.Route route = new RouteAnswers(data).route(request);
            header(out, request, route == null ? RouteAnswers.NO_ROAD : null, files);
            if (route != null) {
                route.write(out);
            }
        } else if ("routeupdate".equals(action)) {
            header(out, request, null, files);
            out.bytes(TrafficUpdates.answer(data, request.get("body")));
        } else if ("rectangularmap".equals(action) || "mapdownload".equals(action)) {
            mapAnswer(out, request, files);
        } else if ("geo".equals(action)) {
            header(out, request, null, files);
            new GeoAnswers(data).geo(request, out);
        } else if ("pos".equals(action)) {
            header(out, request, null, files);
            new GeoAnswers(data).pos(request, out);
        } else {
            header(out, request, action == null ? "No action in the request" : "This server does not offer the action " + action, files);
        }
        return out.toByteArray();
    }

    /**
     * The common header (QueryRecord.readHeader): the label flag and label (negative: a fatal
     * error that the MIDlet shows), the session id, the ttl, the file revision, the flags, the popup
     * message and, from version 1.4.1 on, the extra string.
     */
    private void header(WireWriter out, Map<String, String> request, String errorLabel, Map<String, byte[]> files) {
        if (errorLabel == null) {
            out.i16(0);
        } else {
            out.i16(-1);
            out.str(errorLabel);
        }
        out.str(sessionId(request));
        out.i32(Integer.parseInt(data.setting("ttl", "3600")));
        out.i32(revision(files));
        out.u8(0);
        // The popup message that the MIDlet shows as a warning: the [server] section's message row.
        byte[] message = data.setting("message", "").getBytes(StandardCharsets.UTF_8);
        out.i16(message.length);
        out.bytes(message);
        String version = request.get("version") != null ? request.get("version") : "1.4.1";
        if (version.compareTo("1.4.1") >= 0) {
            out.str("");
        }
    }

    private synchronized String sessionId(Map<String, String> request) {
        return "S" + hex(crc(request.get("id") + "|" + request.get("mid"))) + "-" + (++sessionCount);
    }

    /** The registration id made from the request's user id and device id. */
    static String registrationId(Map<String, String> request) {
        String mid = request.get("mid") != null ? request.get("mid") : "";
        return "R" + hex(crc(request.get("id") + "|" + mid));
    }

    /** The files for this request, by name: the category tree and the two My account pages. */
    private Map<String, byte[]> files(Map<String, String> request) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put(CATEGORY_TREE, categoryTree().getBytes(StandardCharsets.UTF_8));
        files.put(SUBSCRIPTION, subscriptionPage(request).getBytes(StandardCharsets.UTF_8));
        files.put(OFFERS, offersPage().getBytes(StandardCharsets.UTF_8));
        files.put(CATEGORY_INDEX, data.text("categories").getBytes(StandardCharsets.UTF_8));
        return files;
    }

    /** A file's version: a checksum of its content, so a changed file gets a new version. */
    static int version(byte[] content) {
        CRC32 crc = new CRC32();
        crc.update(content);
        return Math.max(1, (int) (crc.getValue() & 0x7fffffff));
    }

    /** The revision of the whole file set; the MIDlet syncs the files when it changes. */
    static int revision(Map<String, byte[]> files) {
        StringBuilder versions = new StringBuilder();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            versions.append(file.getKey()).append('=').append(version(file.getValue())).append(';');
        }
        return Math.max(1, (int) (crc(versions.toString()) & 0x7fffffff));
    }

    /**
     * rectangularmap answers the download url of the box and layers asked for, and the size of
     * that map; mapdownload answers the url's map: its size, then the WCF stream of the edges,
     * polylines and surfaces of the asked layers that lie in the box. A row "maps|0" in the
     * [server] section makes both answer an error label instead.
     */
    private void mapAnswer(WireWriter out, Map<String, String> request, Map<String, byte[]> files) {
        if (data.setting("maps", "1").equals("0")) {
            header(out, request, "The map service is not available", files);
            return;
        }
        boolean download = "mapdownload".equals(request.get("action"));
        // The url: map/<min lat,lon>/<max lat,lon>/<surface layers>/<polyline layers>
        String url = download ? request.get("url") : "map/" + corner(request.get("minlatlon")) + "/"
                + corner(request.get("maxlatlon")) + "/" + request.get("surfacelayers") + "/" + request.get("polylinelayers");
        String[] parts = url.split("/");
        String[] min = parts[1].split(",");
        String[] max = parts[2].split(",");
        int[] box = {Integer.parseInt(min[1]), Integer.parseInt(max[1]), Integer.parseInt(min[0]), Integer.parseInt(max[0])};
        byte[] map = map(box, parts[3], parts[4]);
        header(out, request, null, files);
        if (download) {
            out.i32(map.length);
            out.bytes(map);
        } else {
            out.str(url);
            out.i32(map.length);
        }
    }

    /** "51.40000|-1.30300" (latitude|longitude in degrees) as "5140000,-130300" (1e-5 degrees). */
    private static String corner(String latlon) {
        String[] degrees = latlon.split("\\|");
        return Math.round(Double.parseDouble(degrees[0]) * 1e5) + "," + Math.round(Double.parseDouble(degrees[1]) * 1e5);
    }

    /**
     * The WCF map of a box (min lon, max lon, min lat, max lat): the edges that reach into it,
     * with their road class, names and points, and the polylines and surfaces of the layers asked
     * for ("0-37", "18|37") that reach into it.
     */
    byte[] map(int[] box, String surfaceLayers, String polylineLayers) {
        List<WcfEncoder.Edge> edges = new ArrayList<>();
        for (String[] row : data.rows("edges")) {
            String[] from = data.find("nodes", row[1]);
            String[] to = data.find("nodes", row[2]);
            WcfEncoder.Edge edge = new WcfEncoder.Edge();
            edge.id = number(row[0]);
            edge.roadClass = Integer.parseInt(row[4]) - 1;
            edge.names = new String[] {row[3], "", row[3]};
            edge.lats = new int[] {Integer.parseInt(from[1]), Integer.parseInt(to[1])};
            edge.lons = new int[] {Integer.parseInt(from[2]), Integer.parseInt(to[2])};
            if (reaches(box, edge.lons, edge.lats)) {
                edges.add(edge);
            }
        }
        WcfEncoder wcf = new WcfEncoder(data.setting("country", "GB"), WcfEncoder.EDGE_BOUNDS, WcfEncoder.EDGE_ID,
                WcfEncoder.EDGE_NAMES, WcfEncoder.EDGE_CLASS, WcfEncoder.EDGE_GEOMETRY, WcfEncoder.POLYLINE_BOUNDS,
                WcfEncoder.POLYLINE_ID, WcfEncoder.POLYLINE_GEOMETRY, WcfEncoder.SURFACE_BOUNDS, WcfEncoder.SURFACE_ID,
                WcfEncoder.SURFACE_GEOMETRY);
        wcf.edges(edges, 0);
        wcf.polylines(shapes("polylines", box, polylineLayers));
        wcf.surfaces(shapes("surfaces", box, surfaceLayers));
        return wcf.toByteArray();
    }

    /** The rows of a section of shapes (id|layer|name|points) of the layers that reach into the box. */
    private List<WcfEncoder.Shape> shapes(String section, int[] box, String layers) {
        List<WcfEncoder.Shape> shapes = new ArrayList<>();
        for (String[] row : data.rows(section)) {
            WcfEncoder.Shape shape = new WcfEncoder.Shape();
            shape.id = number(row[0]);
            shape.layer = Integer.parseInt(row[1]);
            String[] parts = row[3].split(";");
            String[] points = row[3].replace(';', ' ').trim().split("\\s+");
            shape.parts = new int[parts.length];
            for (int i = 1; i < parts.length; i++) {
                shape.parts[i] = shape.parts[i - 1] + parts[i - 1].trim().split("\\s+").length;
            }
            shape.lats = new int[points.length];
            shape.lons = new int[points.length];
            for (int i = 0; i < points.length; i++) {
                String[] point = points[i].split(",");
                shape.lats[i] = Integer.parseInt(point[0]);
                shape.lons[i] = Integer.parseInt(point[1]);
            }
            boolean asked = false;
            for (String range : layers.split("\\|")) {
                String[] ends = range.split("-");
                asked |= shape.layer >= Integer.parseInt(ends[0]) && shape.layer <= Integer.parseInt(ends[ends.length - 1]);
            }
            if (asked && reaches(box, shape.lons, shape.lats)) {
                shapes.add(shape);
            }
        }
        return shapes;
    }

    /** Whether the bounding box of the points meets the box (min lon, max lon, min lat, max lat). */
    private static boolean reaches(int[] box, int[] lons, int[] lats) {
        int[] own = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
        WcfEncoder.extend(own, lons, lats);
        return own[0] <= box[1] && own[1] >= box[0] && own[2] <= box[3] && own[3] >= box[2];
    }

    /** The number in an id such as "E12". */
    private static long number(String id) {
        return Long.parseLong(id.replaceAll("\\D", ""));
    }

    /** The category tree in the XML that the MIDlet's CategoryXmlHandler reads. */
    String categoryTree() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<category-tree-list>\n");
        xml.append("<category-tree provider=\"").append(data.setting("provider", "LOCAL"))
           .append("\" directory=\"").append(data.setting("directory", "local"))
           .append("\" version=\"").append(Math.max(1, crc(data.text("categories") + data.text("attributes")) & 0x7fffffff))
           .append("\" country=\"").append(data.setting("country", "GB")).append("\">\n");
        xml.append("<category id=\"root\">\n");
        appendChildren(xml, "root");
        xml.append("</category>\n</category-tree>\n</category-tree-list>\n");
        return xml.toString();
    }

    private void appendChildren(StringBuilder xml, String parent) {
        List<String[]> children = new ArrayList<>();
        for (String[] row : data.rows("categories")) {
            if (row[1].equals(parent)) {
                children.add(row);
            }
        }
        if (children.isEmpty()) {
            return;
        }
        xml.append("<children>\n");
        for (String[] category : children) {
            xml.append("<category id=\"").append(category[0]).append("\" iconId=\"").append(category[3]).append("\">")
               .append("<cat-syn display-name=\"").append(category[2]).append("\"/>\n");
            appendAttributes(xml, category[0]);
            appendChildren(xml, category[0]);
            xml.append("</category>\n");
        }
        xml.append("</children>\n");
    }

    private void appendAttributes(StringBuilder xml, String category) {
        StringBuilder attributes = new StringBuilder();
        for (String[] row : data.rows("attributes")) {
            if (!row[0].equals(category)) {
                continue;
            }
            attributes.append("<attribute id=\"").append(row[1]).append("\" class=\"").append(row[2]).append("\">")
                      .append("<attr-syn display-name=\"").append(row[3]).append("\"/>");
            if (!row[4].isEmpty()) {
                attributes.append("<values>");
                for (String value : row[4].split(";")) {
                    int eq = value.indexOf('=');
                    attributes.append("<value code=\"").append(value.substring(0, eq)).append("\">")
                              .append(value.substring(eq + 1)).append("</value>");
                }
                attributes.append("</values>");
            }
            attributes.append("</attribute>\n");
        }
        if (attributes.length() > 0) {
            xml.append("<attributes>\n").append(attributes).append("</attributes>\n");
        }
    }

    /**
     * My account: the user's account and registration, then the plan and its services, or, while the
     * account is unpaid, that there is no active subscription and the offers.
     */
    String subscriptionPage(Map<String, String> request) {
        StringBuilder page = new StringBuilder();
        page.append("<p align=\"center\"><b>").append(paid ? data.setting("plan", "") : "No active subscription").append("</b></p>\n<hr>\n");
        page.append("<p>Account: ").append(request.get("id")).append("<br>\n");
        page.append("Registration: ").append(registrationId(request)).append("</p>\n");
        if (!paid) {
            return page.append(offersPage()).toString();
        }
        page.append("<p><b>Services</b><br>\n");
        for (String[] service : data.rows("subscription")) {
            page.append(service[0]).append("<br>\n");
        }
        page.append("</p>\n");
        return page.toString();
    }

    /** The offers list: one paragraph an offer. */
    String offersPage() {
        StringBuilder page = new StringBuilder("<p align=\"center\"><b>Offers</b></p>\n<hr>\n");
        for (String[] offer : data.rows("offers")) {
            page.append("<p><b>").append(offer[1]).append("</b> ").append(offer[2]).append("<br>\n")
                .append(offer[3]).append("</p>\n");
        }
        return page.toString();
    }

    static long crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    static String hex(long value) {
        String hex = Long.toHexString(value).toUpperCase();
        return "00000000".substring(hex.length()) + hex;
    }
}
