package navserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's data file (stubs/navserver/navdata.txt): named sections of rows whose fields are
 * split by '|'. Towns, streets, road nodes and edges, POI categories and attributes, POIs,
 * traffic, radars, the subscription services and the offers. A file changed while the server runs
 * is read again, so an edited row (a traffic row, say) shows in the next answers.
 */
final class NavData {
    private final File file;
    private volatile long readAt;
    private volatile Map<String, List<String[]>> sections;

    NavData(String path) throws IOException {
        file = new File(path);
        read();
    }

    private synchronized void read() throws IOException {
        Map<String, List<String[]>> sections = new LinkedHashMap<>();
        readAt = file.lastModified();
        List<String[]> current = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    current = new ArrayList<>();
                    sections.put(line.substring(1, line.length() - 1), current);
                } else if (current != null) {
                    current.add(line.split("\\|", -1));
                }
            }
        }
        this.sections = sections;
    }

    /** The rows of a section; empty when the file has no such section. */
    List<String[]> rows(String section) {
        if (file.lastModified() != readAt) {
            try {
                read();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        List<String[]> rows = sections.get(section);
        return rows != null ? rows : new ArrayList<String[]>();
    }

    /** A section's rows as text, one line a row. */
    String text(String section) {
        StringBuilder text = new StringBuilder();
        for (String[] row : rows(section)) {
            text.append(String.join("|", row)).append('\n');
        }
        return text.toString();
    }

    /** A value of the [server] section, or the default. */
    String setting(String key, String def) {
        for (String[] row : rows("server")) {
            if (row[0].equals(key) && row.length > 1) {
                return row[1];
            }
        }
        return def;
    }

    /** The first row of a section whose first field is the id, or null. */
    String[] find(String section, String id) {
        for (String[] row : rows(section)) {
            if (row[0].equals(id)) {
                return row;
            }
        }
        return null;
    }
}
