/*
 * A popup ChoiceGroup with an empty title whose first choice is a blank entry; setChoices then
 * appends each pair's value as a choice and stores the pair's name in keys.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;

public final class NamedChoiceGroup extends ChoiceGroup
{
    public Vector keys = new Vector();

    public NamedChoiceGroup()
    {
        super("", 4);
    }

    public final void setChoices(PairVector pairs)
    {
        pairs.size();
        append("", null);
        for (int i = 0; i < pairs.size(); i++)
        {
            NamedPair pair = (NamedPair) pairs.elementAt(i);
            append(pair.value, null);
            keys.addElement(pair.name);
        }
    }

    /**
     * keys has no entry for the blank choice, so keys index i holds the name of the pair shown as
     * choice i + 1; i at or past keys.size() gives null.
     */
    public final String getValue(int i)
    {
        if (i >= keys.size())
        {
            return null;
        }
        return (String) keys.elementAt(i);
    }
}
