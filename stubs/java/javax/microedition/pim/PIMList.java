package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Stand-in for JSR-75 PIM (no registry serves it): a list of PIM items, with only the members the
 * program calls.
 */
public interface PIMList {

    Enumeration items() throws PIMException;

    void close() throws PIMException;

    boolean isSupportedField(int field);

    boolean isSupportedArrayElement(int field, int element);
}
