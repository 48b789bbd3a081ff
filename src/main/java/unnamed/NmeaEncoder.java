/*
 * Runs on its own thread, walking a route and emitting simulated GPS fixes as NMEA GPGGA and GPRMC
 * sentences. start() launches run(), which calls processNext repeatedly; processNext picks the
 * RoutePosition for the current route item and hands it to processSegment, which moves a GeoPoint
 * along it, formats sentences with writeGga and writeRmc and advances a simulated clock one second
 * per fix. Each sentence goes character by character into a LineParser whose handler is
 * outputBuffer, and outputBuffer is added to the RingBuffer whenever feed returns true. stop()
 * sets the volatile stopped flag and clears the output; run exits at its next loop check.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;

public final class NmeaEncoder implements Runnable {
    private Thread thread = null;

    private PagedSequence route;
    /**
     * Values of 10 or less skip sleeping, so fixes come back to back.
     */
    private int sleepMillis;
    /**
     * DDMMYY taken once at construction, so it keeps the starting date while secondsOfDay wraps.
     */
    private int dateStamp;
    private int secondsOfDay;
    /**
     * The initial 400 is above 360, marking that no previous bearing exists, which turns off
     * smoothing for the first fix.
     */
    private int lastBearing;
    private int pointIndex;
    private RoutePosition segment;
    /**
     * Counts false results from processSegment on the final route item; the index moves past it on
     * the fifth.
     */
    private int failCount;
    /**
     * Written on the caller's thread and read in run on the encoder thread; volatile makes the
     * write visible there.
     */
    private volatile boolean stopped;
    private boolean lowPrecision;
    /**
     * km/h by segment layer: layer 1 gives 130, layer 5 and above give 50.
     */
    private static final int[] speedBands = { 130, 110, 90, 70, 50 };
    private static final Distance threshold = new Distance(2);
    private boolean sentencesEnabled = true;
    private LineParser filter;
    private OutputBuffer outputBuffer;
    private RingBuffer output;
    private GeoPoint position;
    private RoutePath pathModel;


    public NmeaEncoder(PagedSequence route, RingBuffer resultBuffer, int sleepMillis, boolean lowPrecis) {
        filter = new LineParser();
        outputBuffer = new OutputBuffer();
        stopped = true;
        this.route = route;
        this.sleepMillis = sleepMillis;

        this.lastBearing = 400;
        this.output = resultBuffer;
        this.lowPrecision = lowPrecis;
        filter.handler = outputBuffer;

        Calendar calendar = Calendar.getInstance();
        // Fields 5, 2 and 1 are day of month, month and year, giving DDMMYY; Calendar.MONTH counts
        // from 0, hence the + 1.
        this.dateStamp = 10000 * (calendar.get(5)) + 100 * (calendar.get(2 /* Calendar.MONTH */) + 1)
                + (calendar.get(1 /* Calendar.YEAR */) % 100);
        this.secondsOfDay = calendar.get(Calendar.SECOND) + 60 * calendar.get(Calendar.MINUTE)
                + 3600 * calendar.get(Calendar.HOUR_OF_DAY);
        resetState();
    }

    private void resetState() {
        pointIndex = 0;
        segment = new RoutePosition();
        failCount = 0;
    }

    public final void start() {
        thread = new Thread(this, "NMEAEncoder");
        // Cleared before thread.start so run's first loop check already sees false.
        stopped = false;
        thread.start();
    }

    public final void stop() {
        stopped = true;
        output.clear();
    }

    public final void run() {
        // A restart travels the route again from its first item.
        resetState();
        while (!stopped) {
            try {
                if (!processNext())
                    return;
            } catch (Exception e) {
                return;
            }

            if (sleepMillis > 10) {
                try {
                    Thread.sleep(sleepMillis);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * XOR of the bytes between '$' and '*' as two upper-case hex digits: body "A" gives 41, and
     * results below 16 get a leading zero.
     */
    private static String checksum(String sentence) {
        int res = 0;
        byte[] sentenceBytes = sentence.getBytes();
        for (int i = 0; i < sentence.length(); i++) {
            res ^= sentenceBytes[i];
        }
        String s = Integer.toHexString(res).toUpperCase();
        if (s.length() < 2) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * padLeft(7, 3) gives 007; longer numbers come back unchanged.
     */
    private static String padLeft(int number, int minLength) {
        String s = Integer.toString(number);
        if (minLength > s.length()) {
            final String zeroes = "00000000000000000000000";
            s = zeroes.substring(0, minLength - s.length()) + s;
        }
        return s;
    }

    /**
     * offset3 is where the segment must end, or negative for no limit. Returns true while more
     * fixes remain here, false when the segment is used up.
     */
    private boolean processSegment(RoutePosition segment, int offset3) throws IOException {
        int speed = lowPrecision ? 5 : speedBands[(segment.getLayer() <= speedBands.length
                                                                        ?
                                                                   segment.getLayer() : speedBands.length) - 1];
        // One second of travel at speed km/h: 130 * 10 / 36 gives 36, the low-precision 5 gives 1.
        int moveDistance = speed * 10 / 36;


        // At the start of a segment, step past the threshold distance first
        if(segment.getOffset2() == 0){
            segment.advanceBy(threshold);
        }

        boolean lastSegmentOfRoute = false;
        // On the final segment a position already past the limit is pulled back to it and this fix
        // becomes the segment's last.
        if (offset3 >= 0 && segment.getOffset2() > offset3 ) {
            segment.setDistanceMeters(offset3);
            lastSegmentOfRoute = true;
        }

        if(! segment.getRemainder().isAtLeast(threshold) && (offset3 < 0 || segment.getOffset2() > offset3)){
            return false;
        }

        if (pathModel == null) {
            pathModel = new RoutePath();
        }
        if (position == null) {
            position = new GeoPoint();
        }
        int bearing = segment.tryMoveAlong(position, pathModel);
        // A change of more than 90 degrees is replaced by the average of the two bearings.
        if (lastBearing <= 360 && Math.abs(bearing - lastBearing) > 90) {
            bearing = Angle.averageAngle(bearing, lastBearing);
        }
        lastBearing = bearing;
        segment.moveAlong(position, pathModel);
        // 90 is written as 270; 0 stays 0.
        bearing = -bearing;
        if (bearing < 0) {
            bearing += 360;
        }
        int longitude = position.longitude;
        int latitude = position.latitude;
        writeGga(latitude, longitude);
        if (sentencesEnabled) {
            writeRmc(latitude, longitude, speed, bearing);
        }
        // advance the simulated clock by one second, wrapping at midnight
        secondsOfDay++;
        if (secondsOfDay >= 86400) {
            secondsOfDay -= 86400;
        }

        // Either the end of the segment or the final-segment mark makes this fix the segment's
        // last.
        boolean segmentFinished = segment.advanceBy(new Distance(moveDistance));
        if (segmentFinished || lastSegmentOfRoute) {
            return false;
        }
        return true;
    }

    private void writeGga(int latitude, int longitude) throws IOException {
        // Coordinates are integers in 1e-5 degrees. Latitude 5150750: 51 degrees, 50750 * 60 =
        // 3045000 gives 30 whole minutes with 45000 left, scaled to 4500, written 5130.4500,N.
        // Truncating division and Math.abs give the same digits for negative values, marked S or
        // W.
        int absLatDegrees = Math.abs(latitude / 100000);
        int absLonDegrees = Math.abs(longitude / 100000);
        int latMinutes = Math.abs(latitude % 100000 * 60);
        int lonMinutes = Math.abs(longitude % 100000 * 60);
        int latMinutesDegrees = latMinutes / 100000;
        int lonMinutesDegrees = lonMinutes / 100000;
        latMinutes = (latMinutes % 100000 * 10000) / 100000;
        lonMinutes = (lonMinutes % 100000 * 10000) / 100000;
        StringBuffer sb = new StringBuffer();
        sb.append("GPGGA,");
        sb.append(padLeft(secondsOfDay / 3600, 2));
        sb.append(padLeft(secondsOfDay % 3600 / 60, 2));
        sb.append(padLeft(secondsOfDay % 3600 % 60, 2));
        sb.append(".000,");
        sb.append(padLeft(absLatDegrees, 2));
        sb.append(padLeft(latMinutesDegrees, 2));
        sb.append('.');
        sb.append(padLeft(latMinutes, 4));
        sb.append(',');
        sb.append(latitude >= 0 ? 'N' : 'S');
        sb.append(',');
        sb.append(padLeft(absLonDegrees, 3));
        sb.append(padLeft(lonMinutesDegrees, 2));
        sb.append('.');
        sb.append(padLeft(lonMinutes, 4));
        sb.append(',');
        sb.append(longitude >= 0 ? 'E' : 'W');
        sb.append(',');
        // Fix quality 1, six satellites, HDOP 0.9, altitude 1.0 m, geoid separation 50 m.
        sb.append("1,06,0.9,1.0,M,50,M,,");
        String body = sb.toString();
        String parsed = new StringBuffer().append('$').append(body).append('*').append(checksum(body)).append("\r\n").toString();
        for (char c : parsed.toCharArray()) {
            if (filter.feed(c)) {
                output.add(outputBuffer);
            }
        }
    }

    private void writeRmc(int latitude, int longitude, int speedKm, int bearing) throws IOException {
        int absLatDegrees = Math.abs(latitude / 100000);
        int absLonDegrees = Math.abs(longitude / 100000);
        int absLatMinutes = Math.abs(latitude % 100000 * 60);
        int absLonMinutes = Math.abs(longitude % 100000 * 60);
        int absLatMinutesDegrees = absLatMinutes / 100000;
        int absLonMinutesDegrees = absLonMinutes / 100000;
        absLatMinutes = (absLatMinutes % 100000 * 10000) / 100000;
        int absLonMinutesNew = (absLonMinutes % 100000 * 10000) / 100000;
        StringBuffer sb = new StringBuffer();
        sb.append("GPRMC,");
        sb.append(padLeft(secondsOfDay / 3600, 2));
        sb.append(padLeft(secondsOfDay % 3600 / 60, 2));
        sb.append(padLeft(secondsOfDay % 3600 % 60, 2));
        sb.append(".000,");
        sb.append("A,");
        sb.append(padLeft(absLatDegrees, 2));
        sb.append(padLeft(absLatMinutesDegrees, 2));
        sb.append('.');
        sb.append(padLeft(absLatMinutes, 4));
        sb.append(',');
        sb.append(latitude >= 0 ? 'N' : 'S');
        sb.append(',');
        sb.append(padLeft(absLonDegrees, 3));
        sb.append(padLeft(absLonMinutesDegrees, 2));
        sb.append('.');
        sb.append(padLeft(absLonMinutesNew, 4));
        sb.append(',');
        sb.append(longitude >= 0 ? 'E' : 'W');
        sb.append(',');
        // Dividing by 1.852 gives knots: 130 km/h becomes 070.0.
        sb.append(padLeft(speedKm * 1000 / 1852, 3));
        sb.append(".0,");
        sb.append(padLeft(bearing, 3));
        sb.append(".0,");
        // Six digits keep the leading zero of a day below 10.
        sb.append(padLeft(dateStamp, 6));
        sb.append(",,");
        String body = sb.toString();
        final String s = new StringBuffer().append('$').append(body).append('*').append(checksum(body)).append("\r\n").toString();
        for (char c : s.toCharArray()) {
            if (filter.feed(c)) {
                output.add(outputBuffer);
            }
        }
    }

    /**
     * Returns false only once the index reaches getMaxSize(); otherwise run keeps polling, even
     * while the route is empty or size() is below getMaxSize().
     */
    private boolean processNext() throws IOException {
        int routeLength = route.size();
        int maxSize = route.getMaxSize();
        if (routeLength == 0) {
            return true;
        }
        if (pointIndex < routeLength) {
            // Rebuilt only when the route item changes, so progress along a segment carries over
            // between calls; the first item starts at the route's first offset.
            if (route.getItem(pointIndex) != segment.getLeftIndex()) {
                segment = new RoutePosition(route.source, route.getItem(pointIndex));
                if (pointIndex == 0) {
                    segment.setDistance(route.getFirstOffset());
                }
            }
            // The final item stops lastOffset short of its length, clamped to 0.
            if (pointIndex == maxSize - 1) {
                int segmentLength = segment.getLength() - route.lastOffset;
                if (segmentLength < 0) {
                    segmentLength = 0;
                }
                if (!processSegment(segment, segmentLength)) {
                    failCount++;
                    if (failCount == 5) {
                        pointIndex++;
                    } 
                } 
            }  else if (!processSegment(segment, -1)) {
                pointIndex++;

            }
        } else {
            if (pointIndex == maxSize) {
                return false;
            }
        }
        return true;
    }
}
