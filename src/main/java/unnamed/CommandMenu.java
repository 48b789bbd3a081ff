/*
 * A Screen that registers the given select, cancel and help commands and sends their events to the
 * caller's CommandListener. fire reports the current selection index to an optional
 * ItemSelectionListener.
 */
package unnamed;

import com.webraska.nav.midlet.ItemSelectionListener;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class CommandMenu extends Screen
{
  public Displayable screen = null;

  // Callback fired by fire(), if set
  public ItemSelectionListener callback = null;

  public String text = "";

  public CommandMenu(Display display,
                 Command select,
                 Command cancel,
                 Command help,
                 CommandListener listener)
  {
    // The second argument and the false flag go to Screen unchanged; their meaning is defined
    // there.
    super(display, new Integer(251618816), false);

    this.addCommand(select);
    this.addCommand(cancel);
    this.addCommand(help);

    this.setCommandListener(listener);
  }

  /*
   * Fires the provided callback, if any.
   */
  public final synchronized void fire()
  {
    // Reads selectedIndex inherited from Screen, so the reported index is whatever the base class
    // last recorded; with no callback assigned the call does nothing.
    if(callback != null)
      callback.onItemSelected(super.selectedIndex);
  }
}
