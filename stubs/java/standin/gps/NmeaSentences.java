package standin.gps;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in GPS receiver output: formats one position as the $GPGGA and $GPRMC sentences a
 * receiver sends each second (UTC time with hundredths, 8 satellites, HDOP 0.9, altitude 95 m),
 * each with its "*hh" checksum and a CR LF ending.
 */
public final class NmeaSentences {

    public static final int SATELLITES = 8;
    public static final double ALTITUDE = 95.0;

    private NmeaSentences() {
    }

    /** Both sentences for the walker's position at the given time, GGA first. */
    public static String both(TrackWalker walker, long millis) {
        double[] p = walker.positionAt(millis);
        return gga(p[0], p[1], millis) + rmc(p[0], p[1], walker.getSpeed(), p[2], millis);
    }

    public static String gga(double lat, double lon, long millis) {
        Calendar c = utc(millis);
        String body = "GPGGA," + time(c) + "," + latitude(lat) + "," + longitude(lon) + ",1,"
                + two(SATELLITES) + ",0.9," + String.format(Locale.ROOT, "%.1f", ALTITUDE) + ",M,47.0,M,,";
        return sentence(body);
    }

    /**
     * @param speed metres per second
     * @param course degrees from north
     */
    public static String rmc(double lat, double lon, double speed, double course, long millis) {
        Calendar c = utc(millis);
        String date = two(c.get(Calendar.DAY_OF_MONTH)) + two(c.get(Calendar.MONTH) + 1) + two(c.get(Calendar.YEAR) % 100);
        String body = "GPRMC," + time(c) + ",A," + latitude(lat) + "," + longitude(lon) + ","
                + String.format(Locale.ROOT, "%.1f", speed * 3.6 / 1.852) + ","
                + String.format(Locale.ROOT, "%.1f", course) + "," + date + ",,,A";
        return sentence(body);
    }

    /** Adds '$', the checksum of the body and CR LF. */
    public static String sentence(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        String hex = Integer.toHexString(sum).toUpperCase(Locale.ROOT);
        return "$" + body + "*" + (hex.length() < 2 ? "0" + hex : hex) + "\r\n";
    }

    private static Calendar utc(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        return c;
    }

    private static String time(Calendar c) {
        return two(c.get(Calendar.HOUR_OF_DAY)) + two(c.get(Calendar.MINUTE)) + two(c.get(Calendar.SECOND))
                + "." + two(c.get(Calendar.MILLISECOND) / 10);
    }

    private static String latitude(double lat) {
        double a = Math.abs(lat);
        int deg = (int) a;
        return String.format(Locale.ROOT, "%02d%07.4f", deg, minutes(a - deg)) + "," + (lat < 0 ? "S" : "N");
    }

    private static String longitude(double lon) {
        double a = Math.abs(lon);
        int deg = (int) a;
        return String.format(Locale.ROOT, "%03d%07.4f", deg, minutes(a - deg)) + "," + (lon < 0 ? "W" : "E");
    }

    /** Minutes of a fraction of a degree, kept below 60 once rounded to 4 decimals. */
    private static double minutes(double fraction) {
        return Math.min(fraction * 60, 59.9999);
    }

    private static String two(int v) {
        return v < 10 ? "0" + v : String.valueOf(v);
    }
}
