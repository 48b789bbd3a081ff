/*
 * Shows the offers page kept in the record store as a text page, adding a Help command. Back
 * returns to the screen passed in, and Help opens the bundled help page in a new text page with
 * the same title.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class OffersScreen extends TextPage implements CommandListener {
	
	private Displayable returnScreen;
	
	private Command helpCommand = new Command((String) MainMidlet.labels.get("LBL_HELP"), Command.HELP, 2);
	
	public OffersScreen(MainMidlet midlet, String title, Displayable returnScreen) {
		// The stream comes from a static helper because an instance method cannot run before the
		// superclass constructor returns. It is null if reading fails.
		super(midlet, title, OffersScreen.openHelpResource());
		
		this.returnScreen = returnScreen;
		
		super.setCommandListener(this);
		super.addCommand(helpCommand);
	}
	
	/**
	 * Opens the stored offers page; returns null if it cannot be read.
	 */
	private static InputStream openHelpResource() {
		CompressedDataInput input = null;
		
		try {
			input = RecordStoreManager.readData(RecordStoreManager.OFFERS_INFORMATION_KEY);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
		
		return input;
	}
	
	public final void commandAction(Command c, Displayable d) {
		
		// Commands are matched by identity against the inherited back command and this screen's
		// help command.
		if (c == super.backCommand) {
			midlet.getDisplay().setCurrent(returnScreen);
		} else if (c == helpCommand) {
			midlet.getDisplay().setCurrent(new TextPage(midlet, this.getTitle(), this.getClass().getResourceAsStream("/help_offers_list.htm")));
		}
	}
}
