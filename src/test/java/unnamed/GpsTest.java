package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.webraska.nav.midlet.MainMidlet;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.gps.NmeaSentences;

/**
 * The GPS jobs of a receiver read as the NMEA stream of a URL (source 1), in MainMidlet started
 * in MicroEmulator: GPS info showing the live fix, the waiting screen giving way on the first fix,
 * and a state change playing its sound and reaching a GpsStateListener. The receiver is a local
 * socket that sends a GGA and an RMC sentence every 200 ms.
 */
public class GpsTest {

   private static MainMidlet midlet;

   @BeforeClass
   public static void startMidlet() throws IOException {
      midlet = Emulator.start("GPS-Source: 1");
      Emulator.waitFor(AutoRegScreen.class, 10000); // the splash is over
   }

   /** A receiver on 127.0.0.1 that walks nowhere: 51.4 N 1.303 W at 10 m/s heading east. */
   private static final class Receiver extends Thread {
      final ServerSocket server;
      /** What the receiver sends: fixes, sentences without a fix, or nothing. */
      volatile String sends = "fix";

      Receiver() throws IOException {
         // Port 0 takes any free port. The backlog of 1 and loopback only are enough for the one
         // MIDlet client.
         server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
         setDaemon(true);
         start();
      }

      String url() {
         return "socket://127.0.0.1:" + server.getLocalPort();
      }

      public void run() {
         // Only one client is served. When the stream fails, for example because it is closed, the
         // loop ends.
         try (Socket client = server.accept(); OutputStream out = client.getOutputStream()) {
            while (true) {
               long now = System.currentTimeMillis();
               if (sends.equals("fix")) {
                  out.write((NmeaSentences.gga(51.4, -1.303, now) + NmeaSentences.rmc(51.4, -1.303, 10, 90, now))
                        .getBytes("US-ASCII"));
               } else if (sends.equals("no fix")) {
                  // Status V in an RMC sentence means no valid fix, yet the link keeps sending.
                  out.write(NmeaSentences.sentence("GPRMC,120000.00,V,,,,,,,010124,,,N").getBytes("US-ASCII"));
               }
               out.flush();
               Thread.sleep(200);
            }
         } catch (Exception e) {
            // the test is over
         }
      }
   }

   private static void openMainMenuItem(int item) {
      midlet.showMainMenu();
      MenuItem menu = Emulator.waitFor(MenuItem.class, 2000);
      while (menu.selectedIndex != item) {
         menu.keyPressed(menu.getKeyCode(menu.selectedIndex < item ? Canvas.DOWN : Canvas.UP));
      }
      menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
   }

   private static String text(GpsInfoForm form, int line) {
      // String.valueOf turns a null text into "null", so the startsWith polls never throw.
      return String.valueOf(((StringItem) form.get(line)).getText());
   }

   @Test
   public void gpsInfoShowsTheLiveFix() throws Exception {
      midlet.connectGps(new Receiver().url());
      openMainMenuItem(5); // GPS info
      GpsInfoForm info = Emulator.waitFor(GpsInfoForm.class, 2000);

      long end = System.currentTimeMillis() + 6000;
      // The status line changes once the first fix is in. The wait for it lasts up to 6 s.
      while (!text(info, 0).startsWith("Receiving\nGPS data") && System.currentTimeMillis() < end) {
         Thread.sleep(100);
      }
      Thread.sleep(1100); // one more refresh with the fix
      assertTrue(text(info, 0), text(info, 0).startsWith("Receiving\nGPS data"));
      assertEquals("Latitude: N 51°24'0''", text(info, 1));
      // 1.303 degrees is 1°18'10.8'', shown as 10 seconds.
      assertEquals("Longitude: W 1°18'10''", text(info, 2));
      assertEquals("Altitude: 95", text(info, 3));
      assertEquals("Satellites: 8", text(info, 4));
      // 19.4 knots is about 35.9 km/h.
      assertEquals("Speed: 35", text(info, 5)); // 19.4 knots
      assertEquals("Direction: E", text(info, 6));
   }

   @Test
   public void stateChangePlaysItsSoundAndReachesTheListeners() throws Exception {
      // The player is private. It is read inside the listener to see which sound is loaded as each
      // state is announced.
      Field playerField = AudioPlayer.class.getDeclaredField("player");
      playerField.setAccessible(true);
      AudioPlayer sound = AppSettings.getInstance().audioPlayer;
      List<Byte> states = new ArrayList<>();
      List<Player> players = new ArrayList<>();
      List<Integer> playing = new ArrayList<>();

      Receiver receiver = new Receiver();
      GpsManager gps = new GpsManager(receiver.url());
      gps.addMainListener(state -> {
         states.add(state);
         try {
            Player player = (Player) playerField.get(sound);
            players.add(player);
            // The player's state is taken at the moment the listener runs, before the sound can
            // end.
            playing.add(player.getState());
         } catch (IllegalAccessException e) {
            throw new AssertionError(e);
         }
      });
      gps.startReader();
      waitForState(gps, 0, 5000);
      receiver.sends = "no fix"; // the receiver loses the sky but keeps talking: 3 s later, state 1
      waitForState(gps, 1, 6000);
      receiver.sends = "nothing"; // the link goes silent: 3 s later it is closed, state 2
      waitForState(gps, 2, 6000);

      // Each state reaches the listener once, in the order the receiver caused them.
      assertEquals("[0, 1, 2]", states.toString());
      assertEquals("a sound plays as the listeners hear of 0 and of 1", Player.STARTED, (int) playing.get(0));
      assertEquals(Player.STARTED, (int) playing.get(1));
      assertNotSame("GPSback, then GPSlost", players.get(0), players.get(1));
      assertSame("no sound from 1 to 2", players.get(1), players.get(2));
   }

   @Test
   public void theWaitingScreenGivesWayToPoiSearchOnTheFirstFix() throws Exception {
      Receiver receiver = new Receiver();
      // Without a fix the POI search has to wait, so its waiting screen stays up until the fix is
      // sent.
      receiver.sends = "no fix";
      midlet.connectGps(receiver.url());
      openMainMenuItem(2); // POI search, around the GPS position
      Emulator.waitFor(GpsWaitingScreen.class, 2000);
      receiver.sends = "fix";

      long end = System.currentTimeMillis() + 5000;
      while (!"POI categories".equals(Emulator.current().getTitle()) && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      assertEquals("POI categories", Emulator.current().getTitle());
      // These are the receiver's 51.4 and -1.303, in 1e-5 degrees.
      assertEquals("the search is around the fix", 5140000, PoiSearchScreen.currentPoi.location.latitude);
      assertEquals(-130300, PoiSearchScreen.currentPoi.location.longitude);
   }

   private static void waitForState(GpsManager gps, int state, long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      while (gps.state != state && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      assertEquals(state, gps.state);
   }
}
