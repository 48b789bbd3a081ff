/*
 * Loads country data once from bundled semicolon-separated text resources. /ccpn.txt fills
 * regionPrefixes and codes, giving each code a NamedVector that holds field 1 as its title and
 * fields 2 onward as its items. /ccen-u8.txt and /ccfr-u8.txt map lower-case aliases back to
 * codes, and the first of those files also supplies the English names. getCountryCode resolves a
 * code or an alias. matchCountry strips the formatting from a phone number, drops one of the
 * region's prefixes and looks for a region whose title starts the number.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CountryTable {

    /**
     * Keys are lower-cased, trimmed aliases; values are field 0 exactly as written in the alias
     * files, and a later file overwrites an equal alias.
     */
    private Hashtable aliasToCode;
    /**
     * Keys are upper-cased codes; each value is a NamedVector(code, field 1, fields 2 onward).
     */
    private Hashtable regionPrefixes;
    /** Country codes in the order of /ccpn.txt. */
    private final Vector codes = new Vector();
    /** Code to English name: the first alias of each code in /ccen-u8.txt. */
    private final Hashtable names = new Hashtable();
    private static CountryTable instance;
    /**
     * Filled on first use by loadClass and then reused to open every resource.
     */
    public static Class loaderClass;

    public CountryTable() {

        Vector names = new Vector();
        names.addElement("/ccpn.txt");
        this.loadCountries(names);
        names.removeAllElements();
        names.addElement("/ccen-u8.txt");
        names.addElement("/ccfr-u8.txt");
        this.loadAliases(names);
        // Any direct construction also replaces the instance that getInstance returns.
        instance = this;
    }


    public static CountryTable getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new CountryTable();
        return instance;
    }

    /**
     * A line ends at CR or at end of stream. LF bytes are skipped, so the LF of a CRLF pair is
     * dropped at the start of the next read. Each byte becomes one char with no multi-byte
     * decoding. An empty result, from end of stream or from a blank line, is what the callers take
     * as the end of the data.
     */
    private static String readLine(InputStream is) {
        char buffer = ' ';
        String output = "";

        while (buffer != '\r') {
            try {
                int temp = is.read();
                if (temp != '\n' && temp != -1 && temp != '\r') {
                    buffer = (char) temp;
                    output += buffer;
                }

                if (temp == -1) {
                    break;
                }

                if (temp == '\r') {
                    buffer = (char) temp;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        return output;
    }

    /**
     * Same rules as the byte version, but the chars come already decoded by the reader (UTF-8 in
     * loadAliases).
     */
    private static String readLine(InputStreamReader isr) {
        char buffer = ' ';
        String output = "";

        while (buffer != '\r') {
            try {
                int temp = isr.read();
                if (temp != '\n' && temp != -1 && temp != '\r') {
                    buffer = (char) temp;
                    output += buffer;
                }

                if (temp == -1) {
                    break;
                }

                if (temp == '\r') {
                    buffer = (char) temp;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        return output;
    }

    private static int countChar(String line, char ch) {
        char[] chars = line.toCharArray();
        // Starting at 1 makes the result a field count rather than a delimiter count: "FR;X;Y" has
        // 2 delimiters and gives 3.
        int count = 1;

        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == ch) {
                ++count;
            }
        }

        return count;
    }


    /**
     * Example: "FR;X;33" gives {"FR", "X", "33"}, and a trailing delimiter gives a final empty
     * field. Lines from readLine never contain CR or LF.
     */
    private String[] splitFields(String line, char delim) {
        String[] lineArray = new String[countChar(line, delim)];
        int current = 0;
        char[] chars = line.toCharArray();
        int startPos = 0;
        int index = 0;

        while (current < chars.length) {
            if (chars[current] == delim || chars[current] == 10 || chars[current] == 0 || chars[current] == 13) {
                lineArray[index] = line.substring(startPos, current);
                startPos = current + 1;
                ++index;
            }
            ++current;
        }

        // Stores the text after the last break, which the loop never reaches on its own.
        lineArray[index] = line.substring(startPos, current);
        return lineArray;
    }

    /**
     * Any exception while reading a file is printed, and the loop moves on to the next file.
     */
    private void loadAliases(Vector files) {
        this.aliasToCode = new Hashtable();

        for (int fileIdx = 0; fileIdx < files.size(); ++fileIdx) {
            String filePath = (String) files.elementAt(fileIdx);
            Class loader;
            try {
                loader = loaderClass == null ? (loaderClass = loadClass("unnamed.CountryTable")) : loaderClass;
                InputStream stream = loader.getResourceAsStream(filePath.toString());
                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                String line = "NONE";
                while (!line.equalsIgnoreCase("")) {
                    line = readLine(reader);
                    if (!line.equalsIgnoreCase("")) {
                        String[] elements = splitFields(line, ';');
                        // Only the first file supplies names, and only the first line seen for a
                        // code counts.
                        if (fileIdx == 0 && elements.length > 1 && !names.containsKey(elements[0])) {
                            names.put(elements[0], elements[1].trim());
                        }
                        // Field 0 is the code itself, so aliases start at index 1.
                        for (int i = 1; i < elements.length; ++i) {
                            aliasToCode.put(elements[i].toLowerCase().trim(), elements[0]);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The return on the first empty line ends the whole method, not just the current file.
     */
    private void loadCountries(Vector files) {
        this.regionPrefixes = new Hashtable();

        for (int fileIdx = 0; fileIdx < files.size(); ++fileIdx) {
            String resourceName = (String) files.elementAt(fileIdx);
            Class loader;
            InputStream stream;
            try {
                loader = loaderClass == null ? (loaderClass = loadClass("unnamed.CountryTable")) : loaderClass;
                stream = loader.getResourceAsStream(resourceName.toString());
                String text = "NONE";

                while (!text.equalsIgnoreCase("")) {
                    text = readLine(stream);

                    if (text.equalsIgnoreCase("")) {
                        return;
                    }

                    String[] fields = splitFields(text, ';');
                    Vector data = new Vector();

                    for (int fieldIdx = 2; fieldIdx < fields.length; ++fieldIdx) {
                        data.addElement(fields[fieldIdx]);
                    }

                    // The map key and codes use the upper-cased code, while the NamedVector gets
                    // field 0 as written.
                    regionPrefixes.put(fields[0].toUpperCase(), new NamedVector(fields[0], fields[1], data));
                    codes.addElement(fields[0].toUpperCase());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any two-character input is upper-cased and returned without checking it against the table.
     * Longer input is looked up as an alias and gives "" when unknown. A null argument reaches
     * code.toLowerCase() and throws NullPointerException.
     */
    public final String getCountryCode(String code) {
        if (code != null && code.length() == 2) {
            return code.toUpperCase();
        } else {
            return aliasToCode.containsKey(code.toLowerCase()) ? (String) aliasToCode.get(code.toLowerCase()) : "";
        }
    }

    /**
     * Each match shifts the chars left by one and pads the end with '\0', so the length never
     * changes. Example: "+33 1" with "+" gives "33 1\0". The i-- rechecks the same slot after a
     * shift, and the rebuilt String sees the shifted content.
     */
    private static String removeAllIgnoreCase(String source, String target) {
        char[] chars = source.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            if (String.valueOf(chars).regionMatches(true, i, target, 0, target.length())) {
                for (int j = i; j < source.length() - 1; ++j) {
                    chars[j] = chars[j + 1];
                }
                chars[chars.length - 1] = 0;
                --i;
            }
        }

        return String.valueOf(chars);
    }

    /**
     * Matches against the unchanged source, removes one char at the first match and pads the end
     * with '\0'.
     */
    private static String removeFirstIgnoreCase(String source, String target) {
        char[] chars = source.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            if (source.regionMatches(true, i, target, 0, target.length())) {
                for (int j = i; j < source.length() - 1; ++j) {
                    chars[j] = chars[j + 1];
                }
                chars[chars.length - 1] = 0;
                return String.valueOf(chars);
            }
        }

        return String.valueOf(chars);
    }

    public final String matchCountry(String regionCode, String rawPhone) {
        if (regionCode != null && regionPrefixes.containsKey(regionCode.toUpperCase())) {
            NamedVector matchingVector = (NamedVector) regionPrefixes.get(regionCode.toUpperCase());
            // Removes the characters "+", " ", "(" and ")", leaving '\0' padding at the end.
            String cleanedPhone = removeAllIgnoreCase(rawPhone, "+");
            cleanedPhone = removeAllIgnoreCase(cleanedPhone, " ");
            cleanedPhone = removeAllIgnoreCase(cleanedPhone, "(");
            cleanedPhone = removeAllIgnoreCase(cleanedPhone, ")");
            Vector items = matchingVector.items;

            int i;
            String tempPrefix;
            // Prefixes are tried in file order, and the first one that starts the number wins.
            // Removing one char and then taking substring(prefix.length() - 1) drops
            // prefix.length() chars in total. Example: prefix "00" on "0033..." gives "033..." and
            // then "33...".
            for (i = 0; i < items.size(); ++i) {
                tempPrefix = (String) items.elementAt(i);
                if (cleanedPhone.startsWith(tempPrefix)) {
                    cleanedPhone = removeFirstIgnoreCase(cleanedPhone, tempPrefix);
                    cleanedPhone = cleanedPhone.substring(tempPrefix.length() - 1);
                    break;
                }
            }

            // Hashtable enumeration order is unspecified, so when two titles both start the
            // number, which key comes back is not fixed.
            Enumeration keys = regionPrefixes.keys();
            while (keys.hasMoreElements()) {
                String currentKey = (String) keys.nextElement();
                NamedVector entry = (NamedVector) regionPrefixes.get(currentKey);
                tempPrefix = entry.title;
                if (cleanedPhone.startsWith(tempPrefix)) {
                    return currentKey;
                }
            }

            // With no title match, the region is returned as the caller passed it, not
            // upper-cased.
            return regionCode;
        } else {
            return "";
        }
    }

    /**
     * The country codes, in the order of the country table.
     */
    public final Vector getCodes() {
        return codes;
    }

    /**
     * The English name of a code, or null when the table has none.
     */
    public final String getCountryName(String code) {
        return (String) names.get(code.toUpperCase());
    }

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, an Error that the catch (Exception)
     * blocks in the loaders do not catch.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
