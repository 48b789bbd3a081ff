package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.webraska.nav.midlet.MainMidlet;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * The start: splash, registration notice, main menu, About, Exit, and a restart that
 * finds the registration in the Configuration record. The second test needs the registration
 * made by the first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
   private static navserver.NavServer server;

   @BeforeClass
   public static void startServer() throws Exception {
      server = navserver.NavServer.start(0, "stubs/navserver/navdata.txt");
      // One emulator serves both tests, and they share its MIDlet and record stores.
      Emulator.start("Service-URL: http://127.0.0.1:" + server.getPort() + "/nav");
   }

   @AfterClass
   public static void stopServer() {
      server.stop();
   }

   @Test
   public void a_firstStartRegistersThenMenuAboutExit_restartSkipsTheNotice() throws Exception {
      skipSplash();
      AutoRegScreen notice = Emulator.waitFor(AutoRegScreen.class, 5000);
      assertEquals("Important notice", notice.getTitle());
      press(notice, "acceptCommand");

      MenuItem menu = Emulator.waitFor(MenuItem.class, 10000);
      String[] items = new String[menu.size()];
      for (int i = 0; i < items.length; i++) {
         items[i] = menu.getItemText(i);
      }
      assertEquals(Arrays.asList("Navigation", "Map around", "POI search", "Contacts", "My files", "GPS info",
            "My account", "About", "Help", "Exit"), Arrays.asList(items));

      // Index 7 is "About" in the list above.
      choose(menu, 7);
      AboutForm about = Emulator.waitFor(AboutForm.class, 5000);
      assertEquals("Version 1.2.40\n", ((StringItem) about.get(1)).getText());
      about.commandAction(field(about, "backCommand"), about);
      assertEquals(menu, Emulator.waitFor(MenuItem.class, 5000));

      String id = AppSettings.getInstance().registrationId;
      // The id the server gives is "R" and eight hex digits.
      assertTrue("the server's id: " + id, id.matches("R[0-9A-F]{8}"));
      MainMidlet first = MainMidlet.instance;
      // Index 9 is "Exit"; the end is checked straight after, without waiting.
      choose(menu, 9);
      assertFalse("Exit ends the MIDlet", MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);

      restart(first);
      skipSplash();
      // A new menu instance shows that the restart passed the notice and went straight to the main
      // menu.
      assertNotSame(menu, Emulator.waitFor(MenuItem.class, 5000));
      assertEquals(id, AppSettings.getInstance().registrationId);
   }

   /**
    * The Configuration record is guarded by its checksum: changed behind the program's back, it is
    * dropped at the next start, and with it the registration.
    */
   @Test
   public void b_alteredConfigurationIsResetAndTheNoticeShowsAgain() throws Exception {
      // This test starts from the main menu that test a leaves running.
      MainMidlet running = MainMidlet.instance;
      choose(Emulator.waitFor(MenuItem.class, 5000), 9);

      RecordStore store = RecordStore.openRecordStore("Configuration", false);
      int id = store.enumerateRecords(null, null, false).nextRecordId();
      byte[] record = store.getRecord(id);
      // Flipping the lowest bit of the first byte changes the record but not its length, so only
      // the checksum can reveal it.
      record[0] ^= 1;
      store.setRecord(id, record, 0, record.length);
      // Closed before the restart, so the new run reads the changed record.
      store.closeRecordStore();

      restart(running);
      skipSplash();
      Emulator.waitFor(AutoRegScreen.class, 5000);
   }

   /** Presses a key on the splash, which goes on at once to the next screen. */
   static void skipSplash() {
      SplashCanvas splash = Emulator.waitFor(SplashCanvas.class, 5000);
      splash.keyPressed(splash.getKeyCode(Canvas.FIRE));
   }

   /** From the splash of a first start, Accept on the registration notice: the main menu. */
   static MenuItem register() throws Exception {
      skipSplash();
      press(Emulator.waitFor(AutoRegScreen.class, 5000), "acceptCommand");
      return Emulator.waitFor(MenuItem.class, 10000);
   }

   /** Starts the MIDlet again as the emulator's launcher does, after the last one exited. */
   static void restart(MainMidlet previous) throws Exception {
      // A phone starts the MIDlet in a fresh VM: drop the settings the last run held in memory.
      Field settings = AppSettings.class.getDeclaredField("instance");
      settings.setAccessible(true);
      settings.set(null, null);
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      long end = System.currentTimeMillis() + 5000;
      // Polled until initMIDlet has set a different instance, for up to 5 s.
      while (MainMidlet.instance == previous && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      assertNotSame("restarted", previous, MainMidlet.instance);
   }

   /** Moves the selection to index with the arrow keys, then presses fire. */
   static void choose(Screen list, int index) {
      // One UP press per item, so that index counts from the first item rather than from the
      // current selection.
      for (int i = 0; i < list.size(); i++) {
         list.keyPressed(list.getKeyCode(Canvas.UP));
      }
      for (int i = 0; i < index; i++) {
         list.keyPressed(list.getKeyCode(Canvas.DOWN));
      }
      list.keyPressed(list.getKeyCode(Canvas.FIRE));
   }

   /** Fires the screen's own command held in a private field. */
   static void press(Object screen, String command) throws Exception {
      ((javax.microedition.lcdui.CommandListener) screen).commandAction(field(screen, command),
            (javax.microedition.lcdui.Displayable) screen);
   }

   static Command field(Object screen, String name) throws Exception {
      // getDeclaredField looks only at the object's own class, so a command declared in a
      // superclass is not found.
      Field f = screen.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return (Command) f.get(screen);
   }

   /** A copy of the server's data file with rows added to its [server] section. */
   static File dataFile(String... serverRows) throws Exception {
      String data = new String(Files.readAllBytes(new File("stubs/navserver/navdata.txt").toPath()), StandardCharsets.UTF_8);
      File file = File.createTempFile("navdata", ".txt");
      // The copy is removed when the test VM exits.
      file.deleteOnExit();
      // Rows are added only where "[server]" is followed by LF; otherwise the copy is the same as
      // the original file.
      Files.write(file.toPath(), data.replace("[server]\n", "[server]\n" + String.join("\n", serverRows) + "\n")
            .getBytes(StandardCharsets.UTF_8));
      return file;
   }
}
