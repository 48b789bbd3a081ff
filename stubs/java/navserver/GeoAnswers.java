package navserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The replacement server's address answers (part of the stand-in server, not of the MIDlet), in
 * the layout that ChartItemReader reads: an i16 count, then per address its position, an unread
 * string, country code, state, county, city, postcode, a flag, district, street, a flag, house
 * number, phone, fax and e-mail.
 *
 * geo: the streets of the data file found by name in a town (fields street, city, country) or by
 * the words of a free-text line (freeForm, country), each with its house number placed along the
 * street's edges between the street's first and last numbers. pos: the address of the street
 * point nearest to latitude/longitude.
 */
final class GeoAnswers {
    private final NavData data;

    GeoAnswers(NavData data) {
        this.data = data;
    }

    /** action=geo: the matching streets; none gives a count of 0. */
    void geo(Map<String, String> request, WireWriter out) {
        String free = request.get("freeForm");
        String text = words(free);
        String country = value(request, "country");
        List<String[]> found = new ArrayList<>();
        for (String[] street : data.rows("streets")) {
            String[] town = data.find("towns", street[1]);
            if (country.length() > 0 && !country.equalsIgnoreCase(town[2])) {
                continue;
            }
            boolean match;
            if (free != null) {
                // The street's name among the words, in the town named there (any town when none is).
                match = text.contains(words(street[2])) && (text.contains(words(town[1])) || !namesATown(text));
            } else {
                String city = words(value(request, "city"));
                match = words(street[2]).contains(words(value(request, "street"))) && (city.equals(" ") || city.equals(words(town[1])));
            }
            if (match) {
                found.add(street);
            }
        }
        out.i16(found.size());
        for (String[] street : found) {
            String number = free != null ? firstNumber(free) : value(request, "number").trim();
            double along = 0;
            if (number.matches("[0-9]+")) {
                int first = Integer.parseInt(street[3]);
                int last = Integer.parseInt(street[4]);
                along = last == first ? 0 : Math.max(0, Math.min(1, (Integer.parseInt(number) - first) / (double) (last - first)));
            }
            List<int[]> line = line(street);
            address(out, street, number, pointAt(line, along * length(line)));
        }
    }

    /** action=pos: the address of the street point nearest to the position, its number by where it lies. */
    void pos(Map<String, String> request, WireWriter out) {
        int[] at = {fixed(value(request, "latitude")), fixed(value(request, "longitude"))};
        String[] nearest = null;
        int[] point = null;
        double best = Double.MAX_VALUE;
        double along = 0;
        for (String[] street : data.rows("streets")) {
            List<int[]> line = line(street);
            double done = 0;
            for (int i = 1; i < line.size(); i++) {
                int[] a = line.get(i - 1);
                int[] b = line.get(i);
                double span = distance(a, b);
                double t = span == 0 ? 0 : Math.max(0, Math.min(1, ((at[0] - a[0]) * (double) (b[0] - a[0])
                      + (at[1] - a[1]) * scale(a) * scale(a) * (b[1] - a[1])) / (span * span)));
                int[] p = {(int) Math.round(a[0] + t * (b[0] - a[0])), (int) Math.round(a[1] + t * (b[1] - a[1]))};
                if (distance(at, p) < best) {
                    best = distance(at, p);
                    nearest = street;
                    point = p;
                    along = (done + t * span) / length(line);
                }
                done += span;
            }
        }
        out.i16(nearest == null ? 0 : 1);
        if (nearest != null) {
            int first = Integer.parseInt(nearest[3]);
            address(out, nearest, String.valueOf(Math.round(first + along * (Integer.parseInt(nearest[4]) - first))), point);
        }
    }

    private void address(WireWriter out, String[] street, String number, int[] point) {
        String[] town = data.find("towns", street[1]);
        out.dbl(point[0]);
        out.dbl(point[1]);
        out.str("");
        out.address(town, street[5], street[2], number, "");
    }

    /** The street's nodes (lat, lon) in order along its edges, each edge joined at the node it shares. */
    private List<int[]> line(String[] street) {
        List<String> nodes = new ArrayList<>();
        List<String[]> edges = new ArrayList<>();
        for (String id : street[6].trim().split(" +")) {
            edges.add(data.find("edges", id));
        }
        nodes.add(edges.get(0)[1]);
        nodes.add(edges.get(0)[2]);
        edges.remove(0);
        for (int pass = 0; pass <= edges.size() && !edges.isEmpty(); pass++) {
            for (int i = edges.size() - 1; i >= 0; i--) {
                String[] edge = edges.get(i);
                String first = nodes.get(0);
                String last = nodes.get(nodes.size() - 1);
                if (edge[1].equals(last) || edge[2].equals(last)) {
                    nodes.add(edge[1].equals(last) ? edge[2] : edge[1]);
                } else if (edge[1].equals(first) || edge[2].equals(first)) {
                    nodes.add(0, edge[1].equals(first) ? edge[2] : edge[1]);
                } else {
                    continue;
                }
                edges.remove(i);
            }
        }
        List<int[]> line = new ArrayList<>();
        for (String id : nodes) {
            String[] node = data.find("nodes", id);
            line.add(new int[] {Integer.parseInt(node[1]), Integer.parseInt(node[2])});
        }
        return line;
    }

    private static int[] pointAt(List<int[]> line, double distance) {
        for (int i = 1; i < line.size(); i++) {
            int[] a = line.get(i - 1);
            int[] b = line.get(i);
            double span = distance(a, b);
            if (distance <= span || i == line.size() - 1) {
                double t = span == 0 ? 0 : Math.min(1, distance / span);
                return new int[] {(int) Math.round(a[0] + t * (b[0] - a[0])), (int) Math.round(a[1] + t * (b[1] - a[1]))};
            }
            distance -= span;
        }
        return line.get(0);
    }

    private static double length(List<int[]> line) {
        double length = 0;
        for (int i = 1; i < line.size(); i++) {
            length += distance(line.get(i - 1), line.get(i));
        }
        return length;
    }

    /** In 1e-5 degrees of latitude; a degree of longitude shrinks with the latitude's cosine. */
    private static double distance(int[] a, int[] b) {
        return Math.hypot(b[0] - a[0], (b[1] - a[1]) * scale(a));
    }

    private static double scale(int[] point) {
        return Math.cos(Math.toRadians(point[0] / 1e5));
    }

    private boolean namesATown(String text) {
        for (String[] town : data.rows("towns")) {
            if (text.contains(words(town[1]))) {
                return true;
            }
        }
        return false;
    }

    /** Lower-case words between single spaces, with a space at each end: " 12 high street ". */
    private static String words(String text) {
        return text == null ? " " : (" " + text.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim() + " ").replaceAll(" +", " ");
    }

    private static String firstNumber(String text) {
        for (String word : words(text).trim().split(" ")) {
            if (word.matches("[0-9]+")) {
                return word;
            }
        }
        return "";
    }

    private static String value(Map<String, String> request, String key) {
        return request.get(key) != null ? request.get(key) : "";
    }

    private static int fixed(String degrees) {
        try {
            return (int) Math.round(Double.parseDouble(degrees) * 1e5);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
