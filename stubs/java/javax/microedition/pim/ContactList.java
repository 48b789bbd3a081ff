package javax.microedition.pim;

/**
 * Stand-in for JSR-75 PIM (no registry serves it): the list of contacts.
 */
public interface ContactList extends PIMList {
}
