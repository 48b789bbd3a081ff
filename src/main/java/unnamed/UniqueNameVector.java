/*
 * Vector of Attribute whose addUnique appends only when no element has an equal name, returning
 * the new index or -1; inherited add methods skip this check.
 */
package unnamed;

import java.util.Vector;

public final class UniqueNameVector extends Vector {
    public final int addUnique(Attribute attribute) {
        if (containsName(attribute.name))
            return -1;
        addElement(attribute);
        return size() - 1;
    }

    private boolean containsName(String s) {
        for (int i = 0; i < size(); i++) {
            Attribute attribute = (Attribute) elementAt(i);
            if (attribute.name.equals(s))
                return true;
        }

        return false;
    }

    public UniqueNameVector() {
    }
}
