package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import javax.microedition.lcdui.Display;

/**
 * A menu: a list canvas of rows with an icon, on the MIDlet's display.
 */
public class MenuItem extends Screen {

    public MenuItem() {
        // Uses MainMidlet.instance, so the MIDlet must be running before a menu is built.
        super(Display.getDisplay(MainMidlet.instance), 0xff6600, (byte) 0);
    }
}
