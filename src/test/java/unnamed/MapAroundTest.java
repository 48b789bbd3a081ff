package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.webraska.nav.midlet.MainMidlet;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import navserver.NavServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Map around, in MainMidlet started in MicroEmulator against the replacement server:
 * the map of the box around the fix of the location stand-in (walking slowly from the west end of
 * High Street), read by the program's own decoders into the stores and drawn; the map of a POI
 * with its pin; a refused download ending in one alert over a map the user can leave; the stores'
 * codec and the import's gate.
 */
public class MapAroundTest {
   private static NavServer server;
   private static MainMidlet midlet;

   @BeforeClass
   public static void start() throws Exception {
      System.setProperty("gps.speed", "1");
      server = NavServer.start(0, "stubs/navserver/navdata.txt");
      midlet = Emulator.start("Service-URL: http://127.0.0.1:" + server.getPort() + "/nav", "GPS-Source: 0");
      Emulator.waitFor(AutoRegScreen.class, 10000);
      for (long end = System.currentTimeMillis() + 5000; midlet.gpsManager.state != 0 && System.currentTimeMillis() < end; ) {
         Thread.sleep(50);
      }
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   @Test(timeout = 40000)
   public void mapAroundTheFixDownloadsItsBoxDrawsItAndLoadsTheStripPastIt() throws Exception {
      GpsManager.MapCanvas map = openFromMainMenu();
      LayerRegistry data = midlet.getMapData();
      GeodesicBoundingBox box = midlet.loadedArea;
      // The edges that reach into the box of 600 units around the fix, not those of the village.
      assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 12]", ids(data.bitmapCache).toString());
      assertEquals("High Street", data.bitmapCache.getName(0));
      assertEquals(5, data.bitmapCache.getLanes(2)); // Church Lane, a local street
      assertEquals(1, data.tileCache.findIndices(box, 18).length); // the river
      assertEquals(1, data.labelCache.surfacesIn(box, 5).length); // the park
      assertNotEquals("the category files' revision is kept", 0, PreferenceStore.loadGlobalValue());

      zoomOut(map);
      Thread.sleep(1200); // a fix places the pointer
      Set<Integer> colours = colours(map);
      assertTrue("High Street", colours.contains(0xFFF080));
      assertTrue("the river", colours.contains(0x8090A0));
      assertTrue("the pointer", colours.contains(0x1040C0));

      // East, past the loaded area: the strip beyond it is downloaded.
      int east = box.max.longitude;
      for (long end = System.currentTimeMillis() + 10000; midlet.loadedArea.max.longitude <= east && System.currentTimeMillis() < end; ) {
         map.keyPressed('6');
         Thread.sleep(300);
      }
      assertTrue(midlet.loadedArea.max.longitude > east);

      StartTest.press(map, "stopCommand"); // Main menu
      Emulator.waitFor(MenuItem.class, 2000);
   }

   @Test(timeout = 30000)
   public void mapAroundAPoiShowsItsPin() throws Exception {
      midlet.cleanup();
      Displayable poiMenu = midlet.getPoiMenu();
      // As PoiScreen's Map around: The Plough, in Little Ashbury.
      MainMidlet.setNavigationMode((byte) 4);
      new GpsManager.MapCanvas(new GeoPoint(-127000, 5142150), "The Plough", midlet, poiMenu);
      GpsManager.MapCanvas map = Emulator.waitFor(GpsManager.MapCanvas.class, 10000);
      // A different box, a different answer: the village's edges.
      assertEquals("[9, 10, 11]", ids(midlet.getMapData().bitmapCache).toString());

      Image image = paint(map);
      int[] pin = new int[1];
      image.getRGB(pin, 0, 1, map.getWidth() / 2, map.getHeight() / 2 - 11, 1, 1);
      assertEquals(0xD00000, pin[0] & 0xFFFFFF);

      StartTest.press(map, "backCommand");
      assertSame(poiMenu, Emulator.waitFor(MenuItem.class, 2000));
   }

   @Test(timeout = 30000)
   public void aRefusedStripEndsInOneAlertOverAMapTheUserCanLeave() throws Exception {
      GpsManager.MapCanvas map = openFromMainMenu();
      NavServer refusing = NavServer.start(0, StartTest.dataFile("maps|0").getPath());
      String url = AppSettings.serviceUrl;
      AppSettings.serviceUrl = "http://127.0.0.1:" + refusing.getPort() + "/nav";
      try {
         zoomOut(map);
         while (!(Emulator.current() instanceof Alert)) {
            map.keyPressed('6');
            Thread.sleep(300);
         }
         // Fixes come every second: over four of them, still the one alert.
         Set<Displayable> alerts = new HashSet<>();
         for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (Emulator.current() instanceof Alert) {
               alerts.add(Emulator.current());
            }
         }
         assertEquals(1, alerts.size());
         Alert alert = (Alert) alerts.iterator().next();
         assertEquals("The map service is not available", alert.getString());

         Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
         listener.setAccessible(true);
         ((CommandListener) listener.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
         assertSame(map, Emulator.waitFor(GpsManager.MapCanvas.class, 2000));
         StartTest.press(map, "backCommand");
         Emulator.waitFor(MenuItem.class, 2000);
      } finally {
         AppSettings.serviceUrl = url;
         refusing.stop();
      }
   }

   @Test
   public void theStoresCodecReadsBackAnUnsignedValueAboveAShort() {
      CompressedIntVector codec = new CompressedIntVector(4);
      codec.writeUnsigned(40000);
      assertEquals(40000, codec.readUnsigned(new IntKey(0)));
   }

   @Test(timeout = 10000)
   public void theImportsGateKeepsAnInterruptedWaiterWaitingForItsTurn() throws Exception {
      ThreadGate gate = new ThreadGate();
      gate.acquireExclusive();
      Thread reader = new Thread(gate::acquireShared), writer = new Thread(gate::acquireExclusive);
      reader.start();
      Thread.sleep(200);
      writer.start();
      Thread.sleep(200);
      reader.interrupt();
      writer.interrupt();
      Thread.sleep(200);
      assertTrue("the reader waits for the writer", reader.isAlive());
      assertTrue("the queued writer waits", writer.isAlive());
      gate.releaseExclusive();
      reader.join(2000);
      assertFalse("the waiting reader goes first", reader.isAlive());
      assertTrue("the writer waits for the reader", writer.isAlive());
      gate.releaseShared();
      writer.join(2000);
      assertFalse(writer.isAlive());
   }

   /** Main menu, Map around, with an empty map store: the map shown once its box is loaded. */
   private static GpsManager.MapCanvas openFromMainMenu() throws InterruptedException {
      midlet.cleanup();
      midlet.showMainMenu();
      while (Emulator.current() != midlet.getMainMenu()) {
         Thread.sleep(20);
      }
      StartTest.choose(midlet.getMainMenu(), 1);
      return Emulator.waitFor(GpsManager.MapCanvas.class, 10000);
   }

   private static void zoomOut(GpsManager.MapCanvas map) {
      while (map.zoomRadius < map.maxZoomLimit) {
         map.keyPressed(map.getKeyCode(Canvas.DOWN));
      }
   }

   private static TreeSet<Long> ids(EdgeStore edges) {
      TreeSet<Long> ids = new TreeSet<>();
      for (int i = 0; i < edges.getEdgeCount(); i++) {
         ids.add(edges.getEdgeId(i));
      }
      return ids;
   }

   private static Image paint(GpsManager.MapCanvas map) {
      Image image = Image.createImage(map.getWidth(), map.getHeight());
      map.paint(image.getGraphics());
      return image;
   }

   private static Set<Integer> colours(GpsManager.MapCanvas map) {
      Image image = paint(map);
      int[] rgb = new int[image.getWidth() * image.getHeight()];
      image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      Set<Integer> colours = new HashSet<>();
      for (int pixel : rgb) {
         colours.add(pixel & 0xFFFFFF);
      }
      return colours;
   }
}
