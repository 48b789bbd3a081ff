package standin.gps;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in GPS motion shared by the GPS stand-ins: walks the points of a track file at a steady
 * speed, from the first point to the last, then again from the first. The file is named by the
 * system property gps.track (default stubs/track.txt): one "latitude,longitude" point a line in
 * decimal degrees, '#' comments, and an optional "speed=<km/h>" line (default 50, overridden by
 * the system property gps.speed). Positions are computed from the time elapsed since the walker
 * was made, so every stand-in that makes one starts at the first point.
 */
public final class TrackWalker {

    private static final double EARTH_RADIUS = 6371000.0;

    private final double[] lats;
    private final double[] lons;
    /** Distance from the first point to point i, in metres. */
    private final double[] cumulative;
    private final double speed;
    private final long startMillis;

    public TrackWalker() throws IOException {
        this(System.getProperty("gps.track", "stubs/track.txt"));
    }

    public TrackWalker(String path) throws IOException {
        List<double[]> points = new ArrayList<double[]>();
        double kmh = 50;
        BufferedReader in = new BufferedReader(new FileReader(path));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("speed=")) {
                    kmh = Double.parseDouble(line.substring(6).trim());
                    continue;
                }
                int comma = line.indexOf(',');
                if (comma < 0) {
                    throw new IOException("bad track line: " + line);
                }
                points.add(new double[] { Double.parseDouble(line.substring(0, comma).trim()),
                        Double.parseDouble(line.substring(comma + 1).trim()) });
            }
        } finally {
            in.close();
        }
        if (points.isEmpty()) {
            throw new IOException("no points in track " + path);
        }
        String speedProperty = System.getProperty("gps.speed");
        if (speedProperty != null) {
            kmh = Double.parseDouble(speedProperty);
        }
        int n = points.size();
        lats = new double[n];
        lons = new double[n];
        cumulative = new double[n];
        for (int i = 0; i < n; i++) {
            lats[i] = points.get(i)[0];
            lons[i] = points.get(i)[1];
            if (i > 0) {
                cumulative[i] = cumulative[i - 1] + distance(lats[i - 1], lons[i - 1], lats[i], lons[i]);
            }
        }
        speed = kmh / 3.6;
        startMillis = System.currentTimeMillis();
    }

    /** The walking speed in metres per second. */
    public double getSpeed() {
        return speed;
    }

    /**
     * The position at the given time: {latitude, longitude, course in degrees from north}.
     */
    public double[] positionAt(long millis) {
        int n = lats.length;
        double total = cumulative[n - 1];
        // A one-point track stays put with course 0, yet RMC still reports the walking speed,
        // unlike a receiver at rest.
        if (n == 1 || total <= 0) {
            return new double[] { lats[0], lons[0], 0 };
        }
        // After the last point the position jumps straight back to the first, with no leg between
        // them; a real receiver moves continuously.
        double walked = (millis - startMillis) / 1000.0 * speed % total;
        int i = 1;
        while (i < n - 1 && cumulative[i] < walked) {
            i++;
        }
        double legLength = cumulative[i] - cumulative[i - 1];
        double f = legLength <= 0 ? 0 : (walked - cumulative[i - 1]) / legLength;
        double lat = lats[i - 1] + (lats[i] - lats[i - 1]) * f;
        double lon = lons[i - 1] + (lons[i] - lons[i - 1]) * f;
        return new double[] { lat, lon, course(lats[i - 1], lons[i - 1], lats[i], lons[i]) };
    }

    /** The position now. */
    public double[] position() {
        return positionAt(System.currentTimeMillis());
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double course(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        double deg = Math.toDegrees(Math.atan2(y, x));
        return deg < 0 ? deg + 360 : deg;
    }
}
