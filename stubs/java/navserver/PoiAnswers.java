package navserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The POI answers of the replacement navigation server (NavServer), computed from the [pois] rows
 * of its data file with their streets, towns, categories and attributes.
 *
 * nearby: the POIs around the request's centre (latitude, longitude), nearest first, at most
 * maxresults, filtered by type (the category and its sub-categories), name (text in the POI's
 * name, any case) and attribute/value ('|'-separated lists: each attribute has that value; a
 * Boolean one given as 0 asks for nothing).
 * poidetails: the POI whose id is poiid, with its details text.
 *
 * A POI is written in the layout that ChartDataReader and SingleItemReader read, with the fields
 * as the program's screens use them: name holds the house number, fax the POI's name, title the
 * details text (in nearby only when poidetails=1), the first key/value list the web links, the
 * second the phone numbers, then the POI id.
 */
final class PoiAnswers {
    static final List<String> ACTIONS = Arrays.asList("nearby", "poidetails");

    private static final double EARTH_RADIUS = 6371000.0;

    private final NavData data;
    private final Map<String, String> request;
    /** The header's error label, null when the request is answered. */
    final String error;
    final byte[] body;

    PoiAnswers(NavData data, Map<String, String> request) {
        this.data = data;
        this.request = request;
        WireWriter out = new WireWriter();
        String[] poi = data.find("pois", String.valueOf(request.get("poiid")));
        if ("nearby".equals(request.get("action"))) {
            nearby(out);
            error = null;
        } else if (poi != null) {
            writePoi(out, poi, true);
            error = null;
        } else {
            error = "Unknown POI: " + request.get("poiid");
        }
        body = out.toByteArray();
    }

    /** i16 count, the POIs, then for each an i32 distance in metres and its rank (i32). */
    private void nearby(WireWriter out) {
        double lat = Double.parseDouble(request.get("latitude"));
        double lon = Double.parseDouble(request.get("longitude"));
        List<String[]> found = new ArrayList<>();
        Map<String[], Integer> distance = new HashMap<>();
        for (String[] poi : data.rows("pois")) {
            if (matches(poi)) {
                found.add(poi);
                distance.put(poi, distance(lat, lon, Integer.parseInt(poi[3]) / 1e5, Integer.parseInt(poi[4]) / 1e5));
            }
        }
        found.sort((a, b) -> distance.get(a) - distance.get(b));
        int max = request.get("maxresults") != null ? Integer.parseInt(request.get("maxresults")) : 50;
        found = found.subList(0, Math.min(max, found.size()));
        out.i16(found.size());
        for (String[] poi : found) {
            writePoi(out, poi, "1".equals(request.get("poidetails")));
        }
        for (int i = 0; i < found.size(); i++) {
            out.i32(distance.get(found.get(i)));
            out.i32(i);
        }
    }

    private boolean matches(String[] poi) {
        String type = request.get("type");
        if (type != null && !type.isEmpty() && !inCategory(poi[1], type)) {
            return false;
        }
        String name = request.get("name");
        if (name != null && !poi[2].toLowerCase().contains(name.toLowerCase())) {
            return false;
        }
        if (request.get("attribute") != null) {
            String[] ids = request.get("attribute").split("\\|", -1);
            String[] values = request.get("value") != null ? request.get("value").split("\\|", -1) : new String[0];
            Map<String, String> attributes = attributes(poi);
            for (int i = 0; i < ids.length; i++) {
                String value = attributes.get(ids[i]);
                String wanted = i < values.length ? values[i] : "";
                if (!(value != null ? value : "").equals(wanted) && !(wanted.equals("0") && isBoolean(ids[i]))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The form sends an unchecked Boolean box as 0: it asks for nothing. */
    private boolean isBoolean(String attribute) {
        for (String[] row : data.rows("attributes")) {
            if (row[1].equals(attribute)) {
                return row[2].equals("Boolean");
            }
        }
        return false;
    }

    /** Whether category is type or one of its sub-categories, at any depth. */
    private boolean inCategory(String category, String type) {
        for (String c = category; c != null; ) {
            if (c.equals(type)) {
                return true;
            }
            String[] row = data.find("categories", c);
            c = row != null ? row[1] : null;
        }
        return false;
    }

    private static Map<String, String> attributes(String[] poi) {
        Map<String, String> attributes = new HashMap<>();
        for (String pair : poi[9].split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                attributes.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return attributes;
    }

    private static int distance(double lat1, double lon1, double lat2, double lon2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return (int) Math.round(Math.sqrt(x * x + y * y) * EARTH_RADIUS);
    }

    /** One POI: position, address, house number, name, details, web links, phones and id. */
    private void writePoi(WireWriter out, String[] poi, boolean details) {
        String[] street = data.find("streets", poi[5]);
        String[] town = data.find("towns", street[1]);
        out.dbl(Integer.parseInt(poi[3]));
        out.dbl(Integer.parseInt(poi[4]));
        out.str(poi[1]);
        out.address(town, street[5], street[2], poi[6], poi[2]);
        out.str(details ? details(poi, street, town) : "");
        out.u8(poi[8].isEmpty() ? 0 : 1);
        if (!poi[8].isEmpty()) {
            out.str("url");
            out.str(poi[8]);
        }
        out.u8(poi[7].isEmpty() ? 0 : 1);
        if (!poi[7].isEmpty()) {
            out.str("tel");
            out.str(poi[7]);
        }
        String version = request.get("version") != null ? request.get("version") : "1.4.1";
        if (version.compareTo("1.4.1") >= 0) {
            out.str(poi[0]);
        }
    }

    /** The details page: name and category, address, phone and web link, the attributes. */
    private String details(String[] poi, String[] street, String[] town) {
        StringBuilder page = new StringBuilder();
        page.append("<p><b>").append(poi[2]).append("</b><br>\n").append(data.find("categories", poi[1])[2]).append("</p>\n");
        page.append("<p>").append(poi[6]).append(' ').append(street[2]).append("<br>\n")
            .append(street[5]).append(' ').append(town[1]).append("</p>\n<p>");
        if (!poi[7].isEmpty()) {
            page.append("Phone: ").append(poi[7]).append("<br>\n");
        }
        if (!poi[8].isEmpty()) {
            page.append("Web: ").append(poi[8]).append("<br>\n");
        }
        Map<String, String> attributes = attributes(poi);
        for (String[] attribute : data.rows("attributes")) {
            String value = attributes.get(attribute[1]);
            if (value == null || !inCategory(poi[1], attribute[0])) {
                continue;
            }
            if (attribute[2].equals("Boolean")) {
                value = value.equals("1") ? "yes" : "no";
            }
            for (String code : attribute[4].split(";")) {
                if (code.startsWith(value + "=")) {
                    value = code.substring(value.length() + 1);
                }
            }
            page.append(attribute[3]).append(": ").append(value).append("<br>\n");
        }
        return page.append("</p>\n").toString();
    }
}
