/*
 * Shows a notice with accept and decline commands. Declining exits the midlet. Accepting builds a
 * download from inputBuffer through RouteQuerier.getInstance and starts it, with this screen
 * registered as its listener. Of the listener callbacks only onFinished acts, and only on a zero
 * result. It then reads inputBuffer: if the buffer holds exactly "0", it saves a cleared
 * autoRegistered flag and exits. Otherwise it saves the buffer as registrationId, sets
 * autoRegistered and moves to the main menu. Any other result leaves the screen in place, and
 * shouldRetry always declines a retry.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AutoRegScreen extends Screen implements CommandListener, QuerierListener {
    private Command acceptCommand;
    private Command declineCommand;
    private final MainMidlet midlet;
    /**
     * The same buffer goes to buildFromBuffer and is read in onFinished; nothing else in this
     * class writes to it.
     */
    private StringBuffer inputBuffer;
    private DownloadTask pendingJob;
    private String message;

    public AutoRegScreen(final MainMidlet midlet) {
        super(midlet.getDisplay(), new Integer(16777215));
        this.message = (String) MainMidlet.labels.get("MSG_AUTOREG");
        // MIDP command types 4 and 7 are Command.OK and Command.EXIT.
        this.acceptCommand = new Command((String) MainMidlet.labels.get("LBL_ACCEPT"), 4, 1);
        this.declineCommand = new Command((String) MainMidlet.labels.get("LBL_DECLINE"), 7, 1);
        this.inputBuffer = new StringBuffer();
        this.setTitle((String) MainMidlet.labels.get("LBL_IMPORTANT_NOTICE"));
        this.midlet = midlet;
        super.commandsEnabled = true;
        this.append(this.message);
        this.addCommand(this.acceptCommand);
        this.addCommand(this.declineCommand);
        this.setCommandListener(this);
    }

    private void proceedToMenu() {
        this.midlet.showScreen(this.midlet.getMainMenu());
        // With the commands nulled after leaving, any later commandAction call matches neither
        // branch and does nothing.
        this.message = null;
        this.acceptCommand = null;
        this.declineCommand = null;
        System.gc();
    }

    public final void onStart(final DownloadTask downloadTask) {
    }

    public final void onTreeLoaded(final DownloadTask downloadTask, final String s) {
    }

    public final void onDownloading(final DownloadTask downloadTask) {
    }

    public final void onProgress(final DownloadTask downloadTask, final int n, final int n2) {
    }

    public final void onResult(final DownloadTask downloadTask, final int n) {
    }

    public final boolean shouldRetry(final DownloadTask downloadTask, final int n) {
        return false;
    }

    public final void onFinished(final DownloadTask downloadTask, final int n) {
        if (n == 0) {
            // compareTo returns 0 only for the exact string "0"; "00" or "0 " would be stored as a
            // registration id instead.
            if (this.inputBuffer.toString().compareTo("0") == 0) {
                AppSettings.getInstance().autoRegistered = false;
                AppSettings.getInstance().save();
                this.midlet.exit();
            }
            else {
                AppSettings.getInstance().registrationId = this.inputBuffer.toString();
                AppSettings.getInstance().autoRegistered = true;
                AppSettings.getInstance().save();
                this.proceedToMenu();
            }
        }
    }

    public final void onConnected(final DownloadTask downloadTask) {
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.acceptCommand) {
            final RouteQuerier instance = RouteQuerier.getInstance(this.midlet.getDisplay(), false);
            (this.pendingJob = instance.getQueryFactory().buildFromBuffer(this.inputBuffer)).addListener(this);
            instance.startQuery(this.pendingJob);
        }
        else if (command == this.declineCommand) {
            this.midlet.exit();
        }
    }
}
