/*
 * Checks that the GPS info screen's Bluetooth search finds emulated devices and acts on the one
 * chosen. startAir runs once for both tests: it starts BlueCove's in-process emulator server and
 * gives the phone its stack. It then starts two emulated devices on daemon threads and the MIDlet.
 * search drives the menus to the search screen, waits until the wanted name is listed and moves
 * the selection onto it. Each test then presses FIRE and checks the outcome: a stored btspp URL
 * with state 0, or an alert with the URL left as it was.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.webraska.nav.midlet.MainMidlet;

import java.lang.reflect.Field;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.gps.BluetoothGpsReceiver;

/**
 * The Bluetooth device search of GPS info, on BlueCove's emulated air inside this JVM: the phone
 * (the MIDlet's threads), the stand-in GPS receiver and a device with no serial port, each with
 * its own emulated stack.
 */
public class BluetoothSearchTest {

   /**
    * Shared by both tests; set once in startAir.
    */
   private static MainMidlet midlet;

   private interface Device {
      void run() throws Exception;
   }

   /** Starts a device with its own Bluetooth stack on its own thread. */
   private static void startDevice(String address, Device device) {
      Thread thread = new Thread(() -> {
         try {
            // Each device gets its own emulated stack at its address before it runs, so its
            // Bluetooth calls never go through the phone's stack.
            EmulatorTestsHelper.useThreadLocalEmulator(null, address);
            device.run();
         } catch (Exception e) {
            // A failing device only prints its trace; the test then fails when search does not
            // list it within 5 s.
            e.printStackTrace();
         }
      });
      // Devices never return on their own, so daemon threads keep them from holding the JVM open
      // after the tests.
      thread.setDaemon(true);
      thread.start();
   }

   @BeforeClass
   public static void startAir() throws Exception {
      System.setProperty("bluecove.stack", "emulator");
      System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
      EmulatorTestsHelper.startInProcessServer();
      EmulatorTestsHelper.useThreadLocalEmulator(); // the phone: the stack of every thread without one
      // The MIDlet's threads start later without a stack of their own; making this thread's stack
      // the default puts them all on the phone's stack.
      BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
      startDevice("0B10000000A1", () -> BluetoothGpsReceiver.main(new String[0]));
      startDevice("0B10000000A2", () -> {
         LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
         Thread.sleep(Long.MAX_VALUE);
      });
      midlet = Emulator.start("GPS-Source: 1");
      Emulator.waitFor(AutoRegScreen.class, 10000); // the splash is over
   }

   /** Main menu, GPS info, "Search for GPS device"; returns the search once it lists name. */
   private static BluetoothDeviceScreen search(String name) throws Exception {
      midlet.showMainMenu();
      MenuItem menu = Emulator.waitFor(MenuItem.class, 2000);
      // One key per step toward row 5: DOWN while below it, UP while above it.
      while (menu.selectedIndex != 5) { // GPS info
         menu.keyPressed(menu.getKeyCode(menu.selectedIndex < 5 ? Canvas.DOWN : Canvas.UP));
      }
      menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
      GpsInfoForm info = Emulator.waitFor(GpsInfoForm.class, 2000);
      // The command is a private field, read by reflection and fired as if the user had chosen it.
      Field searchCommand = GpsInfoForm.class.getDeclaredField("gpsSearchCommand");
      searchCommand.setAccessible(true);
      info.commandAction((Command) searchCommand.get(info), info);
      BluetoothDeviceScreen search = Emulator.waitFor(BluetoothDeviceScreen.class, 2000);
      assertEquals("no device found yet", 0, search.size());
      // Pressed while the list is empty so that a row is selected once devices arrive, which the
      // assertion below checks.
      search.keyPressed(search.getKeyCode(Canvas.DOWN));
      long end = System.currentTimeMillis() + 5000;
      while (System.currentTimeMillis() < end) {
         for (int i = 0; i < search.size(); i++) {
            if (search.getItemText(i).equals(name)) {
               assertTrue("a row is selected after DOWN on the empty list", search.selectedIndex >= 0);
               // For example, with the name at row 2 and row 0 selected, two DOWN presses.
               while (search.selectedIndex < i) {
                  search.keyPressed(search.getKeyCode(Canvas.DOWN));
               }
               return search;
            }
         }
         Thread.sleep(50);
      }
      throw new AssertionError(name + " not found");
   }

   @Test
   public void searchFindsTheReceiverAndConnects() throws Exception {
      BluetoothDeviceScreen search = search("GPS receiver");
      search.keyPressed(search.getKeyCode(Canvas.FIRE));

      Emulator.waitFor(GpsInfoForm.class, 5000);
      String url = AppSettings.gpsUrl;
      assertTrue(url, url.startsWith("btspp://0B10000000A1:"));
      long end = System.currentTimeMillis() + 5000;
      while (midlet.gpsManager.state != 0 && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      assertEquals("fixes from the receiver", 0, midlet.gpsManager.state);
      // Clearing the field before reloading proves the URL comes from the saved settings, not from
      // memory.
      AppSettings.gpsUrl = "";
      AppSettings.getInstance().loadConfiguration();
      assertEquals("the URL is in the saved settings", url, AppSettings.gpsUrl);
   }

   @Test
   public void aDeviceWithoutSerialPortGivesTheScreensError() throws Exception {
      // Taken before the search so the failed connection can be shown to store nothing.
      String url = AppSettings.gpsUrl;
      BluetoothDeviceScreen search = search("EmuDevice0B10000000A2");
      search.keyPressed(search.getKeyCode(Canvas.FIRE));

      Alert error = Emulator.waitFor(Alert.class, 5000);
      assertEquals("Could not connect to the device.", error.getString());
      assertEquals("nothing stored", url, AppSettings.gpsUrl);
   }
}
