/*
 * Shows a warning text page whose back command is replaced by an OK command; pressing OK clears
 * the alert flag in MainMidlet and returns to the screen that was current when the dialog was
 * built.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class WarningDialog extends TextPage implements CommandListener {

	/**
	 * Static, so all dialogs share it: the newest dialog, or any later setReturnDisplay call,
	 * decides where OK returns.
	 */
	private static Displayable returnDisplay;
	private final Command okCommand;

	public WarningDialog(MainMidlet midlet, String message, String details) {
		super(midlet, message, (String) MainMidlet.labels.get("LBL_WARNING"), details);
		this.removeCommand(super.backCommand);
		this.okCommand = new Command((String) MainMidlet.labels.get("LBL_OK"), 4, 1);
		this.addCommand(this.okCommand);
		this.setCommandListener(this);
		setReturnDisplay(midlet.getDisplay().getCurrent());
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.okCommand) {
			MainMidlet.setAlertVisible(false);
			super.midlet.getDisplay().setCurrent(returnDisplay);
		}
	}

	public static void setReturnDisplay(Displayable dsp) {
		returnDisplay = dsp;
	}
}
