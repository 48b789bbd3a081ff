package standin.device;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Stand-in for a phone's soft keys, for MicroEmulator (the host) only; not part of the MIDlet.
 * A phone gives the commands of a full-screen canvas (the map and route views) to its soft keys;
 * MicroEmulator hands those keys to the canvas as key presses, so the commands could not be
 * reached. This device (stubs/device/.../softkeys.xml: MicroEmulator's default device otherwise) runs
 * the soft key's command instead, as MicroEmulator does for a canvas that is not full-screen.
 */
public class SoftKeyDevice extends J2SEDevice {
    private final InputMethod input = new SoftKeyInput();

    public InputMethod getInputMethod() {
        return input;
    }

    static final class SoftKeyInput extends J2SEInputMethod {
        public void buttonPressed(J2SEButton button, char keyChar) {
            Command command = button instanceof SoftButton && DeviceFactory.getDevice().getDeviceDisplay().isFullScreenMode()
                    ? ((SoftButton) button).getCommand() : null;
            MIDletAccess midlet = MIDletBridge.getMIDletAccess();
            DisplayAccess display = midlet == null ? null : midlet.getDisplayAccess();
            if (command == null || display == null) {
                super.buttonPressed(button, keyChar);
            } else if (command.equals(CommandManager.CMD_MENU)) {
                CommandManager.getInstance().commandAction(command);
            } else {
                display.commandAction(command, display.getCurrent());
            }
        }
    }
}
