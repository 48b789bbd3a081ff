/*
 * Shows the stored subscription page as a TextPage with buy or offers, help and main-menu
 * commands. onStart reloads the page from the record store and then shows the screen. The
 * remaining Listener callbacks do nothing.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class SubscriptionScreen extends TextPage implements CommandListener, Listener {

    /**
     * In MIDP, command type 4 is Command.OK and type 5 is Command.HELP; the last argument is the
     * priority.
     */
    private Command buyCommand = new Command((String) MainMidlet.labels.get("LBL_BUY"), 4, 1);
    private Command unsubscribeCommand = new Command((String) MainMidlet.labels.get("LBL_UNSUBSCRIBE"), 4, 1);
    private Command mainMenuCommand = new Command((String) MainMidlet.labels.get("LBL_MAIN_MENU"), 4, 2);
    private Command helpCommand = new Command((String) MainMidlet.labels.get("LBL_HELP"), 5, 2);

    public SubscriptionScreen(MainMidlet midlet, String title, boolean showOffers) {
        // The page is read in onStart, once the query has synced it with the server.
        super(midlet, title, null);

        // The offers label replaces the buy command before it is added. When only showOffers is
        // true, the command is added with the LBL_BUY label.
        if (AppSettings.offersEnabled) {
            this.buyCommand = new Command((String) MainMidlet.labels.get("LBL_OFFERS"), 4, 1);
        }

        if (AppSettings.offersEnabled || showOffers) {
            this.addCommand(this.buyCommand);
        }

        this.addCommand(this.helpCommand);
        this.addCommand(this.mainMenuCommand);
        this.setCommandListener(this);
    }

    /**
     * Returns null when reading fails, after printing the error, and the caller then skips
     * rendering.
     */
    private static InputStream loadStream() {
        CompressedDataInput stream = null;
        try {
            stream = RecordStoreManager.readData(RecordStoreManager.SUBSCRIPTION_INFO_KEY);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(ex.getMessage());
        }

        return stream;
    }

    public final void commandAction(Command cmd, Displayable d) {
        // Commands are matched by identity, and backCommand is the one TextPage defines.
        if (cmd == super.backCommand) {
            super.midlet.showMainMenu();
        } else {
            Display display;
            TextPage screen;
            if (cmd == this.buyCommand) {
                display = super.midlet.getDisplay();
                screen = new OffersScreen(super.midlet, (String) MainMidlet.labels.get("LBL_OFFERS"), this);
            } else {
                if (cmd == this.mainMenuCommand) {
                    super.midlet.showMainMenu();
                    return;
                }
                // Any other command is ignored.
                if (cmd != this.helpCommand) {
                    return;
                }

                display = super.midlet.getDisplay();
                // The help page is read from the bundled /help_my_account.htm and uses this
                // screen's title.
                screen = new TextPage(super.midlet, this.getTitle(), this.getClass().getResourceAsStream("/help_my_account.htm"));
            }

            display.setCurrent(screen);
        }
    }

    public final void onStart() {
        try {
            // Exceptions from the removal are ignored.
            this.removeCommand(this.unsubscribeCommand);
        } catch (Exception e) {
        }

        InputStream page = loadStream();
        // With nothing stored, the page keeps its previous content but is still shown.
        if (page != null) {
            TextPage.renderFrom(this, page);
        }
        super.midlet.showScreen(this);
    }

    public final void onStop() {
    }

    public final void onReset() {
    }

    public final void onUpdate(int a, int b) {
    }
}
