/*
 * Builds an About screen from localized labels and app settings: a centered, large, bold italic
 * app name, a fixed version line and the about text. A Back command returns the display to the
 * main menu.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class AboutForm extends Form implements CommandListener {
   private final MainMidlet midlet;
   private Command backCommand;

   public AboutForm(MainMidlet midlet) {
      super((String)MainMidlet.labels.get("LBL_ABOUT"));
      // Command type 2 is Command.BACK with priority 1, so the device can map it to its back key.
      this.backCommand = new Command((String)MainMidlet.labels.get("LBL_BACK"), 2, 1);
      this.midlet = midlet;
      this.setCommandListener(this);
      this.addCommand(this.backCommand);
      StringItem titleItem = new StringItem("", AppSettings.appName);
      // Layout 3 is Item.LAYOUT_CENTER. Font face 0 is system, style 3 is bold plus italic, and
      // size 16 is large.
      titleItem.setLayout(3);
      titleItem.setFont(Font.getFont(0, 3, 16));
      StringItem versionItem = new StringItem("", "Version 1.2.40\n");
      StringItem infoItem = new StringItem("", AppSettings.aboutText);
      versionItem.setLayout(3);
      infoItem.setLayout(3);
      this.append(titleItem);
      this.append(versionItem);
      this.append(infoItem);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.backCommand) {
         this.midlet.getDisplay().setCurrent(this.midlet.getMainMenu());
      }

   }
}
