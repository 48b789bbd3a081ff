package javax.microedition.pim;

/**
 * Stand-in for JSR-75 PIM (no registry serves it): one contact, with the JSR's field numbers.
 */
public interface Contact {

    int NAME = 106;

    int TEL = 115;

    int NAME_FAMILY = 0;

    int NAME_GIVEN = 1;

    int countValues(int field);

    String[] getStringArray(int field, int index);

    String getString(int field, int index);
}
