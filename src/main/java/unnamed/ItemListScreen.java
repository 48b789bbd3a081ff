/*
 * Shows a list built from the text of Section.TextItem entries and, on the action or select
 * command, passes the chosen string to the platform, prefixed with "tel:" in mode 1 and unchanged
 * in mode 2. The constructor fills the list, remembers the displayable that was current before it,
 * and registers itself as its own command listener. The back command returns to that remembered
 * screen. A failed platform request shows an error alert that then leads back to the same
 * remembered screen.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ItemListScreen extends Screen implements CommandListener
    {
	  private final MIDlet midlet;
	  /**
	   * Mode 1 dials the chosen entry and mode 2 passes it on as is. Any other value gets the call
	   * label but does nothing when an entry is selected.
	   */
	  private final byte mode;
	  
    private final Command actionCommand;
    /**
     * Static, so every instance shares it, and its label is looked up once, when the class loads.
     */
    private static final Command backCommand = new Command((String)MainMidlet.labels.get("LBL_BACK") , Command.BACK, 1);
    private final Displayable previous;
    /**
     * Stays null when the constructor gets a null list, which turns selection into a no-op.
     */
    private Vector items;

    public ItemListScreen(byte mode, MIDlet midlet, String title, Vector linkList)
    {
		super(Display.getDisplay(midlet), new Integer(251618816));

		this.mode = mode;

		//=== Links ===
		if (this.mode == 2)
		{
            actionCommand = new Command("Browse" , Command.OK, 1);
			if (linkList != null)
        	{
	            // Each entry's text is kept here so that selectedIndex can map back to it, and the
	            // screen row is appended from the same string.
	            items = new Vector();
    	        for (int i=0; i<linkList.size(); ++i)
        	    {
					items.addElement(((Section.TextItem)linkList.elementAt(i)).text);
            	    this.append(((String)items.lastElement()));
	            }
        	}
		}
		//=== Call ===
		else
		{
			actionCommand = new Command((String)MainMidlet.labels.get("LBL_CALL"), Command.OK, 1);
	        if (linkList != null)
    	    {
        	    items = new Vector();
	            for (int i=0; i<linkList.size(); ++i)
    	        {
    	            items.addElement(((Section.TextItem)linkList.elementAt(i)).text);
            	    this.append((String)items.lastElement());
            	}
        	}
        }

		this.midlet = midlet;
		// Captured before this screen is shown, so back and the error alert return to the caller's
		// screen. It needs midlet to be assigned first.
		this.previous = Display.getDisplay(this.midlet).getCurrent();

        this.setTitle(title);
        this.addCommand(backCommand);
		this.addCommand(actionCommand);
        this.setCommandListener(this);
	}
    
    public final void commandAction(Command cmd, Displayable disp)
    {
        if (disp == this)
        {
            if (cmd == actionCommand || cmd == Screen.selectCommand)
			{
            	// Guards against a null list and an index past the end, e.g. selectedIndex 3 when
            	// only 3 items exist.
            	if ( items == null || super.selectedIndex >= items.size() )
                	return;
                String number = (String) items.elementAt(super.selectedIndex);
                
              try	
                {
                	if(mode == 1)
                	{
						midlet.platformRequest("tel:" + number);
						return;
                	}
                	if(mode == 2)
                	{
						midlet.platformRequest(number);
                	}
                	return;
                }
                catch (ConnectionNotFoundException cnfe)
                {
                    Alert errAlert = new Alert("Error", "Unable to contact " + number, null, AlertType.ERROR);
                    errAlert.setTimeout(Alert.FOREVER);
                    // The alert stays until it is dismissed, after which the display moves to the
                    // previous screen, not back to this list.
                    this.display.setCurrent(errAlert, previous);
                }
            }
            else if (cmd == backCommand)
            {
            	this.display.setCurrent(previous);
            }
            else
            {
            	// Unknown commands leave before the gc call below.
            	return;
            }
            // Reached only after back or a failed request, because successful requests return
            // inside the try.
            System.gc();
        }
    }
}
