package navserver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The replacement server's routeupdate answer (not part of the MIDlet): the traffic now on the
 * road edges whose ids the request's body lists, from the data file's [traffic] rows, in the
 * layout that TrafficUpdateReader reads. The body (TrafficUpdateRequest) is a flag byte, then
 * DataImporter's records in DataWriter's numbers: 1, 1, the count, 0, 0 and the ids as deltas.
 * The answer: the traffic revision (a checksum of the rows), a WCF edge update that changes no
 * edge (the corridor carries no times for speeds to scale), then the rows on those edges as
 * traffic segments, as a route answer's traffic block carries them (RouteAnswers.trafficSegments).
 */
final class TrafficUpdates {
    private TrafficUpdates() {
    }

    static byte[] answer(NavData data, String body) {
        List<Long> ids = ids(body.getBytes(StandardCharsets.ISO_8859_1));
        WireWriter out = new WireWriter();
        out.i32((int) (NavServer.crc(data.text("traffic")) & 0x7fffffff));
        WcfEncoder wcf = new WcfEncoder(data.setting("country", "GB"), WcfEncoder.EDGE_ID);
        wcf.edges(Collections.<WcfEncoder.Edge>emptyList(), 0);
        out.bytes(wcf.toByteArray());
        List<String[]> rows = new ArrayList<>();
        for (String[] row : data.rows("traffic")) {
            if (ids.contains(RouteAnswers.id(row[1]))) {
                rows.add(row);
            }
        }
        new RouteAnswers(data).trafficSegments(out, rows);
        return out.toByteArray();
    }

    /** The edge ids that the body lists. */
    private static List<Long> ids(byte[] body) {
        List<Long> ids = new ArrayList<>();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            in.readByte();
            number(in, 223);
            number(in, 223);
            long count = number(in, 238);
            number(in, 223);
            number(in, 223);
            for (long id = 0; ids.size() < count; ) {
                id += number(in, 223);
                ids.add(id);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ids;
    }

    /**
     * A DataWriter number: a long up to 110 or an int up to 236 is one byte, anything else its tag
     * (223 a long, 238 an int) and the big-endian bytes.
     */
    private static long number(DataInputStream in, int tag) throws IOException {
        int b = in.readUnsignedByte();
        return b != tag ? b : tag == 223 ? in.readLong() : in.readInt();
    }
}
