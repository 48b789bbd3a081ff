/*
 * Lists the given names of the device's contacts and lets the user jump through them by typing on
 * the keypad. A thread started in the constructor reads up to 50 contacts and inserts each name in
 * order. Digit keys build a pending letter, which a 600 ms timer adds to the query. Each added or
 * deleted letter scrolls to the first name starting with the query and arms a timer that clears
 * it. keyPressed, commitLetter and clearQuery are synchronized because timer threads call the
 * latter two.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class ContactSearchScreen extends Screen implements CommandListener {
    private final Command selectCommand;
    private final Command backCommand;
    private final Command helpCommand;
    private final Command mainMenuCommand;
    private final MainMidlet midlet;
    /**
     * Screen current when this one was built; Back and the no-contacts case return to it.
     */
    private Displayable previousDisplayable;
    private Enumeration contactItems;
    public Timer letterTimer;
    public Timer resetTimer;
    /**
     * Index into keyLetters of the key whose letter is pending, or -1 when no letter is pending.
     */
    public int keyGroupIndex = -1;
    /**
     * Position of the pending letter within that key's letters.
     */
    public int letterIndex;
    private String[] keyLetters = new String[8];

    /**
     * Letters committed so far; the first one is upper-cased.
     */
    public String query = "";

    /**
     * When set, drawQuery paints the query bar over the list.
     */
    private boolean overlayVisible;

    /**
     * Set once the pending letter has been committed or matched, so the bar shows only the query.
     */
    private boolean hideLetter;

    private char pendingLetter;

    public ContactList contactList = null;

    public ContactSearchScreen(MainMidlet midlet) {
        super(midlet.getDisplay(), new Integer(251618816), false);
        this.keyLetters[0] = "abc";
        this.keyLetters[1] = "def";
        this.keyLetters[2] = "ghi";
        this.keyLetters[3] = "jkl";
        this.keyLetters[4] = "mno";
        this.keyLetters[5] = "pqrs";
        this.keyLetters[6] = "tuv";
        this.keyLetters[7] = "wxyz";
        this.midlet = midlet;
        this.previousDisplayable = midlet.getDisplay().getCurrent();
        // Command type 4 is Command.OK and 2 is Command.BACK; the last argument is the priority.
        this.selectCommand = new Command((String) MainMidlet.labels.get("LBL_SELECT"), 4, 0);
        this.backCommand = new Command((String) MainMidlet.labels.get("LBL_BACK"), 2, 1);
        this.helpCommand = new Command((String) MainMidlet.labels.get("LBL_HELP"), 4, 10);
        this.mainMenuCommand = new Command((String) MainMidlet.labels.get("LBL_MAIN_MENU"), 4, 1);
        this.addCommand(this.selectCommand);
        this.addCommand(this.backCommand);
        this.addCommand(this.helpCommand);
        this.addCommand(this.mainMenuCommand);
        this.setCommandListener(this);
        // Loads the contacts on a background thread started by the runnable itself
        new Runnable() {
            private final ContactSearchScreen screen;

            {
                this.screen = ContactSearchScreen.this;
                (new Thread(this)).start();
            }

            public final void run() {
                try {
                    // A PIMException ends the load silently, after loadContacts' finally block has
                    // run.
                    ContactSearchScreen.startLoad(this.screen);
                    return;
                } catch (PIMException e) {
                    return;
                }
            }
        };
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        this.drawQuery(graphics);
    }

    private void drawQuery(Graphics graphics) {
        if(this.overlayVisible) {
            graphics.setColor(0);
            // The bar is 25 pixels high across the full width; font style 1 and size 16 are
            // Font.STYLE_BOLD and Font.SIZE_LARGE, and anchor 20 is TOP|LEFT.
            graphics.fillRect(0, 0, this.getWidth(), 25);
            graphics.setColor(16777215);
            graphics.setFont(Font.getFont(graphics.getFont().getFace(), 1, 16));
            Graphics target;
            String text;
            if(!this.hideLetter) {
                target = graphics;
                text = this.query + this.pendingLetter;
            } else {
                target = graphics;
                text = this.query;
            }

            target.drawString(text, 0, 0, 20);
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        // -8 is the clear key: removes the last letter of the query
        if(keyCode == -8) {
            if(this.query.length() <= 0) {
                return;
            }

            // Deleting reopens the bar without a pending letter; a query emptied this way leaves
            // the selection where it is.
            this.query = this.query.substring(0, this.query.length() - 1);
            this.hideLetter = true;
            this.overlayVisible = true;
            this.repaint();
            if(this.query.length() != 0) {
                this.filterContacts(this.query);
            }

            // The bar clears 8 s after a deletion.
            this.resetTimer = new Timer();
            this.resetTimer.schedule(new TimerTask() {
                public ContactSearchScreen screen;

                {
                    this.screen = ContactSearchScreen.this;
                }

                public final void run() {
                    this.screen.clearQuery();
                }
            }, 8000L);
            return;
        }

        // FIRE (game action 8) opens the selected contact only while the bar is hidden; key code
        // 53, the '5' key, is always treated as a letter key, even where it maps to FIRE.
        if(this.overlayVisible || this.getGameAction(keyCode) != 8 || keyCode == 53) {
            int group;
            // UP, LEFT, RIGHT and DOWN also go to the base class, so the list can still be moved
            // while typing.
            if(this.getGameAction(keyCode) == 6 || this.getGameAction(keyCode) == 1 || this.getGameAction(keyCode) == 2 || this.getGameAction(keyCode) == 5) {
                super.keyPressed(keyCode);
            }

            if(this.letterTimer != null) {
                // Cancelling stops the earlier letter from being committed by its timer.
                this.letterTimer.cancel();
            }

            this.hideLetter = false;
            // Keys '2' to '9' select a letter group, repeated presses cycle through it
            if((group = keyCode - 50) < 0 || group >= this.keyLetters.length) {
                // Any other key discards the pending letter: its timer is already cancelled, and
                // -1 makes commitLetter do nothing.
                this.keyGroupIndex = -1;
                return;
            }

            if(group != this.keyGroupIndex) {
                // A letter still pending from another key is committed before the new one starts.
                if(this.keyGroupIndex != -1) {
                    this.commitLetter();
                    this.hideLetter = false;
                }

                this.letterIndex = 0;
                this.keyGroupIndex = group;
            } else {
                // Example: '7' maps to "pqrs"; four presses show p, q, r, s, and a fifth wraps
                // back to p.
                ++this.letterIndex;
                if(this.letterIndex >= this.keyLetters[this.keyGroupIndex].length()) {
                    this.letterIndex = 0;
                }
            }

            this.pendingLetter = this.keyLetters[this.keyGroupIndex].charAt(this.letterIndex);
            this.overlayVisible = true;
            this.repaint();
            // After 600 ms without another key, the shown letter is committed.
            this.letterTimer = new Timer();
            this.letterTimer.schedule(new TimerTask() {
                public ContactSearchScreen screen;

                {
                    this.screen = ContactSearchScreen.this;
                }

                public final void run() {
                    this.screen.commitLetter();
                }
            }, 600L);
        } else {
            int selected;
            if((selected = this.selectedIndex) >= 0) {
                this.midlet.showContact(this.getItemText(selected));
            }

        }
    }

    public final synchronized void commitLetter() {
        if(this.keyGroupIndex != -1) {
            this.query = this.query + this.keyLetters[this.keyGroupIndex].charAt(this.letterIndex);
            if(this.query.length() == 1) {
                // Example: one press of '2' commits "A", so the prefix matches a capitalised name;
                // later letters stay lower case.
                this.query = this.query.toUpperCase();
            }

            this.filterContacts(this.query);
            // Resetting the group makes a second call, from a key or a timer, add nothing.
            this.keyGroupIndex = -1;
            this.resetTimer = new Timer();
            // The query and bar clear 10 s after a letter is committed.
            this.resetTimer.schedule(new TimerTask() {
                public ContactSearchScreen screen;

                {
                    this.screen = ContactSearchScreen.this;
                }

                public final void run() {
                    this.screen.clearQuery();
                }
            }, 10000L);
        }
    }

    public final synchronized void clearQuery() {
        // Only the query and the bar are reset; the selection stays.
        this.overlayVisible = false;
        this.query = "";
        this.repaint();
    }

    public final void keyRepeated(int keyCode) {
        if(this.hasRepeatEvents()) {
            super.keyRepeated(keyCode);
        }

    }

    /**
     * Selects the first name with the prefix.
     */
    private void filterContacts(String prefix) {
        // The scan is linear and case-sensitive; when nothing matches, the selection is unchanged
        // and the pending letter stays on show.
        for(int index = 0; index < super.items.size; ++index) {
            if(this.getItemText(index).startsWith(prefix)) {
                this.scrollToItem(index);
                this.hideLetter = true;
                this.repaint();
                break;
            }
        }

    }

    public final void commandAction(Command command, Displayable displayable) {
        // The base class's shared select command acts like this screen's own.
        if(command == this.selectCommand || command == Screen.selectCommand) {
            int selected;
            if((selected = this.selectedIndex) >= 0) {
                this.midlet.showContact(this.getItemText(selected));
            }

        } else {
            Display display;
            Displayable next;
            if(command == this.backCommand) {
                display = this.midlet.getDisplay();
                next = this.previousDisplayable;
            } else {
                if(command == this.mainMenuCommand) {
                    this.midlet.showMainMenu();
                    return;
                }

                if(command != this.helpCommand) {
                    return;
                }

                display = this.midlet.getDisplay();
                // Help opens a text page read from the bundled help resource, titled like the
                // current displayable.
                next = new TextPage(this.midlet, displayable.getTitle(), this.getClass().getResourceAsStream("/help_contact_details.htm"));
            }

            display.setCurrent(next);
        }
    }

    private void loadContacts() throws PIMException, SecurityException {
        boolean inserted = false;
        int count = 0;

        try {
            // Opens the contact list read-only. A list that does not support the given-name
            // element of NAME, or the TEL field, loads nothing, and the finally block then reports
            // no contacts.
            this.contactList = (ContactList) PIM.getInstance().openPIMList(1, 1);
            if(!this.contactList.isSupportedArrayElement(106, 1) || !this.contactList.isSupportedField(115)) {
                return;
            }

            this.setTitle((String) MainMidlet.labels.get("LBL_CONTACT"));
            this.contactItems = this.contactList.items();
            String first = "";

            // Reads at most 50 contacts and keeps the list sorted by name
            while(this.contactItems.hasMoreElements() && count < 50) {
                // count also grows for skipped contacts, so 50 limits the contacts read, not the
                // names shown.
                ++count;
                Contact contact;
                int valueCount;
                // A contact without a given name is left out.
                if((valueCount = (contact = (Contact) this.contactItems.nextElement()).countValues(106)) > 0 && contact.getStringArray(106, 0)[1] != null) {
                    String[] nameParts;
                    String name = (nameParts = contact.getStringArray(106, 0))[1];
                    // Example: with items [Ann, Carl], "Bob" is not below "Ann", so the loop finds
                    // "Carl" at 1 and inserts before it; "Aaron" is below "Ann" and goes to 0.
                    // compareTo orders by character code, so case matters.
                    if(first == "" || first.compareTo(name) <= 0) {
                        for(int index = 1; index < super.items.size; ++index) {
                            if(this.getItemText(index).compareTo(name) > 0) {
                                this.insert(name, index);
                                inserted = true;
                                break;
                            }
                        }

                        if(!inserted) {
                            this.append(name);
                        }

                        inserted = false;
                    } else {
                        this.insert(name, 0);
                    }

                    // first holds the smallest name for the next comparison.
                    first = this.getItemText(0);
                    this.repaint();
                }
            }
        } finally {
            // With no names, the list is closed, the previous screen is restored and an info alert
            // is shown over it; this also runs when an exception leaves the load.
            if(this.size() == 0) {
                if(this.contactList != null) {
                    this.contactList.close();
                }
                this.midlet.getDisplay().setCurrent(this.previousDisplayable);
                this.midlet.getDisplay().setCurrent(new Alert(null, (String) MainMidlet.labels.get("MSG_ERROR_NO_CONTACTS_FOUND"), null, AlertType.INFO), this.previousDisplayable);
            }

        }
    }

    /**
     * Static entry point called by the loader thread.
     */
    public static void startLoad(ContactSearchScreen screen) throws PIMException, SecurityException {
        screen.loadContacts();
    }
}
