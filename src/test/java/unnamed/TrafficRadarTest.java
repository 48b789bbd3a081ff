package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.webraska.nav.midlet.MainMidlet;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import navserver.NavServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Traffic and speed-camera alerts along the route, in MainMidlet started headless
 * against the replacement server on a copy of its data file: guidance from Mill Road to The
 * Plough runs through the roadworks on Ashbury Road and past its camera. The traffic summary
 * lists the roadworks with their distance, which shrinks as the receiver drives on; an edited
 * traffic row reaches it, the map and the directions list through Update traffic info. The
 * second test drives on past the camera, the third back towards it, off the route. The fourth
 * draws a summary row's notice.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrafficRadarTest {
   /**
    * On Mill Road 200 m before Ashbury Road, 100 m and 150 m on, the corner, 100 m past the camera
    * (600 m up Ashbury Road, 800 m from the start: beyond its 30 s warning when the guidance starts).
    */
   private static final double[] START = {51.4007, -1.297}, ON = {51.4016, -1.297}, ON_50 = {51.40205, -1.297},
         CORNER = {51.4025, -1.297},
         PAST_CAMERA = {51.40695, -1.28988}, PLOUGH = {51.4215, -1.27};

   private static NavServer server;
   private static File data;
   private static NavigationTest.Receiver receiver;
   private static NavigationSession session;
   /** Each alert: where its camera stands, whether the radar sound was playing and the map warned. */
   private static final List<String> alerts = new ArrayList<>();

   @BeforeClass
   public static void start() throws Exception {
      data = StartTest.dataFile();
      server = NavServer.start(0, data.getPath());
      MainMidlet midlet = Emulator.start("Service-URL: http://127.0.0.1:" + server.getPort() + "/nav", "GPS-Source: 1");
      StartTest.register();
      receiver = new NavigationTest.Receiver();
      receiver.at = START;
      receiver.course = 0; // up Mill Road
      midlet.connectGps(receiver.url());
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   @Test
   public void a_roadworksAreSummedUpAndAnUpdateChangesThem() throws Exception {
      NavigationTest.navigateTo(PLOUGH);
      session = NavigationTest.waitForGuidance();
      receiver.drive(ON);
      session.radars.addListener(new RouteListener() {
         boolean on;

         public void onInstruction(RadarRoute radar, int rank) {
            if (!on) {
               Player sound = (Player) value(AppSettings.getInstance().audioPlayer, "player");
               alerts.add(radar.latitude + "," + radar.longitude + (sound != null && sound.getState() == Player.STARTED)
                     + value(session.mapScreen, "radarOn"));
            }
            on = true;
         }

         public void onFinish() {
            on = false;
         }
      });
      GpsManager.MapCanvas map = session.mapScreen;
      waitUntil(() -> !receiver.moving());
      NavigationTrafficSummaryScreen summary = openSummary(map, "trafficCommand");
      assertEquals(1, summary.size());
      TrafficItem roadworks = summary.trafficItems.itemAt(0);
      assertEquals("Roadworks on Ashbury Road", roadworks.label);
      assertEquals(100, roadworks.distance, 10);
      assertEquals("over its length", 1180, roadworks.time, 10);
      receiver.drive(ON_50);
      waitUntil(() -> !receiver.moving() && roadworks.distance < 60);
      assertEquals(50, roadworks.distance, 10);
      StartTest.press(summary, "backCommand");
      waitUntil(() -> Emulator.current() == map);

      session.showDirections();
      StartTest.press(openSummary(NavigationSession.directionsScreen, "trafficCommand"), "backCommand");
      waitUntil(() -> Emulator.current() == NavigationSession.directionsScreen);
      StartTest.press(NavigationSession.directionsScreen, "backCommand");

      // The roadworks move on to The Green; Update traffic info brings them.
      assertEquals("icons of the rows: Mill Road, Ashbury Road (turn, congestion, traffic), The Green", "[1, 3, 1]", listIcons());
      Files.write(data.toPath(), new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)
            .replace("TR1|E8|0|300|Roadworks on Ashbury Road", "TR1|E10|0|300|Lane closed on The Green")
            .getBytes(StandardCharsets.UTF_8));
      PoiStore before = MainMidlet.instance.getMapData().getPoiStore();
      StartTest.press(map, "refreshCommand");
      StartTest.choose(Emulator.waitFor(RefreshScreen.class, 2000), 1);
      waitUntil(() -> MainMidlet.instance.getMapData().getPoiStore() != before);
      Thread.sleep(500);
      Renderer drawn = (Renderer) value(map, "renderer");
      assertEquals("Lane closed on The Green",
            NavigationTrafficSummaryScreen.toStringFromBytes(null, ((RouteSegment) drawn.trafficInfo.get(0)).flags));
      assertEquals("[1, 2, 2]", listIcons());
      TrafficItem closed = openSummary(map, "trafficCommand").trafficItems.itemAt(0);
      assertEquals("Lane closed on The Green", closed.label);
      assertEquals("Ashbury Road lies between", 50 + 1180 + 1523, closed.distance, 10);
      assertEquals("up to The Plough", 167, closed.time, 10);
      assertEquals("no other route asked for", 1, session.calculator.count);
   }

   @Test
   public void b_passingTheCameraRaisesOneAlertWithItsSound() throws Exception {
      receiver.drive(CORNER, PAST_CAMERA);
      waitUntil(() -> !receiver.moving());
      Thread.sleep(1000);
      assertEquals("[5140631,-129090truetrue]", alerts.toString());
      assertEquals("the alert is over", false, value(session.mapScreen, "radarOn"));
   }

   @Test
   public void c_offTheRouteACameraAheadAlerts() throws Exception {
      int routes = session.calculator.count;
      receiver.drive(CORNER); // back down Ashbury Road, the wrong way: off the route, the camera ahead
      waitUntil(() -> Boolean.TRUE.equals(value(session.mapScreen, "radarOn")) || session.calculator.count > routes);
      assertEquals("alerted before a new route is asked for", routes, session.calculator.count);
   }

   @Test
   public void d_aSummaryRowsNoticeIsDrawnInTheFontThatItIsWrappedBy() {
      Image icon = Image.createImage(20, 20);
      Image drawn = new TextImageItem("Roadworks", 150, true, "In 100 m", icon).getImage();
      Image expected = Image.createImage(drawn.getWidth(), drawn.getHeight());
      Graphics g = expected.getGraphics();
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      g.drawString("In 100 m", 24, 2, Graphics.TOP | Graphics.LEFT);
      int width = drawn.getWidth() - 24, height = g.getFont().getHeight();
      int[] row = new int[width * height], want = new int[width * height];
      drawn.getRGB(row, 0, width, 24, 2, width, height);
      expected.getRGB(want, 0, width, 24, 2, width, height);
      assertArrayEquals(want, row);
   }

   /** Opens the traffic summary with a command of the map or the directions list. */
   private static NavigationTrafficSummaryScreen openSummary(Object screen, String command) throws Exception {
      StartTest.press(screen, command);
      waitUntil(() -> Emulator.current() == NavigationSession.trafficSummaryScreen);
      return NavigationSession.trafficSummaryScreen;
   }

   /** The number of icons on each row of the directions list. */
   private static String listIcons() {
      List<Integer> icons = new ArrayList<>();
      for (int i = 0; i < NavigationSession.directionsScreen.items.size; i++) {
         icons.add(((PVector) value(NavigationSession.directionsScreen.items.get(i), "images")).size);
      }
      return icons.toString();
   }

   private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
      long end = System.currentTimeMillis() + 40000;
      while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      assertEquals(true, condition.getAsBoolean());
   }

   static Object value(Object owner, String name) {
      try {
         Field field = owner.getClass().getDeclaredField(name);
         field.setAccessible(true);
         return field.get(owner);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }
}
