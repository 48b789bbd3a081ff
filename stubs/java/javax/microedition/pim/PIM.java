/*
 * Reads contacts from a text file into a new read-only list each time the contact list is opened.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Stand-in for JSR-75 PIM, which no registry serves: a read-only contact list taken from a text
 * file, one contact a line "Given;Family;Phone;Phone..." (UTF-8, '#' starts a comment; an empty name
 * part is a value the contact lacks, null as the JSR gives it). The file is the
 * system property pim.contacts, else stubs/contacts.txt in the working directory, else the
 * resource /contacts.txt; with none of them the list is empty.
 */
public abstract class PIM {

    public static final int CONTACT_LIST = 1;

    public static final int READ_ONLY = 1;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new FilePIM();
        }
        return instance;
    }

    public abstract PIMList openPIMList(int type, int mode) throws PIMException;

    /** The stand-in's implementation. */
    static final class FilePIM extends PIM {

        /**
         * The mode is ignored here, while JSR-75 throws IllegalArgumentException for an invalid
         * mode; any type but CONTACT_LIST fails here, even one a JSR-75 device supports.
         */
        public PIMList openPIMList(int type, int mode) throws PIMException {
            if (type != CONTACT_LIST) {
                throw new PIMException("Only the contact list is available");
            }
            return new FileContactList(read());
        }

        private static Vector read() throws PIMException {
            Vector contacts = new Vector();
            try {
                InputStream in = open();
                if (in == null) {
                    return contacts;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    String[] fields = (line + ";;").split(";", -1);
                    Vector phones = new Vector();
                    for (int i = 2; i < fields.length; i++) {
                        if (fields[i].trim().length() > 0) {
                            phones.addElement(fields[i].trim());
                        }
                    }
                    contacts.addElement(new FileContact(fields[0].trim(), fields[1].trim(), phones));
                }
                reader.close();
            } catch (java.io.IOException e) {
                throw new PIMException(e.toString());
            }
            return contacts;
        }

        private static InputStream open() throws java.io.IOException {
            String path = System.getProperty("pim.contacts");
            if (path == null && new java.io.File("stubs/contacts.txt").exists()) {
                path = "stubs/contacts.txt";
            }
            if (path != null) {
                return new FileInputStream(path);
            }
            return PIM.class.getResourceAsStream("/contacts.txt");
        }
    }

    static final class FileContactList implements ContactList {
        private final Vector contacts;

        FileContactList(Vector contacts) {
            this.contacts = contacts;
        }

        public java.util.Enumeration items() {
            return this.contacts.elements();
        }

        /**
         * Empty here: in JSR-75, later calls on a closed list throw PIMException, but this list
         * stays usable.
         */
        public void close() {
        }

        public boolean isSupportedField(int field) {
            return field == Contact.NAME || field == Contact.TEL;
        }

        public boolean isSupportedArrayElement(int field, int element) {
            return field == Contact.NAME && (element == Contact.NAME_FAMILY || element == Contact.NAME_GIVEN);
        }
    }

    static final class FileContact implements Contact {
        private final String[] name;
        private final Vector phones;

        FileContact(String given, String family, Vector phones) {
            this.name = new String[] {family.length() > 0 ? family : null, given.length() > 0 ? given : null};
            this.phones = phones;
        }

        public int countValues(int field) {
            if (field == NAME) {
                // Gives one name value even when both parts are null, while JSR-75 counts only the
                // values an item holds.
                return 1;
            }
            return field == TEL ? this.phones.size() : 0;
        }

        public String[] getStringArray(int field, int index) {
            if (field != NAME || index != 0) {
                throw new IndexOutOfBoundsException("No value " + index + " of field " + field);
            }
            return this.name;
        }

        public String getString(int field, int index) {
            if (field != TEL || index < 0 || index >= this.phones.size()) {
                throw new IndexOutOfBoundsException("No value " + index + " of field " + field);
            }
            return (String) this.phones.elementAt(index);
        }
    }
}
