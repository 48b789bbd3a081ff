/*
 * Shows a point of interest's title under a localized details heading, and swaps the display on
 * Back and Help. Back returns to the midlet's main menu. Help opens a text page built from the
 * bundled "/help_poi_details.htm" resource.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class PoiDetailScreen extends TextPage implements CommandListener {
	private final Command helpCommand = new Command((String) MainMidlet.labels.get("LBL_HELP"), Command.OK, 10);

	public PoiDetailScreen(MainMidlet midlet, String parentTitle, Section poi) {
		super(midlet, parentTitle, (String) MainMidlet.labels.get("LBL_DETAILS"), poi.title);
		addCommand(helpCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		Display display;
		Displayable nextScreen;
		if (c == super.backCommand) {
			display = super.midlet.getDisplay();
			nextScreen = super.midlet.getMainMenu();
		} else if (c == helpCommand) {
			display = super.midlet.getDisplay();
			nextScreen = new TextPage(super.midlet, getTitle(), getClass()
					.getResourceAsStream("/help_poi_details.htm"));
		} else {
			// Any other command leaves the current screen as it is, so setCurrent is never reached
			// with an unset target.
			return;
		}
		display.setCurrent(nextScreen);
	}
}
