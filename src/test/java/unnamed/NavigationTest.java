package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.webraska.nav.midlet.MainMidlet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import navserver.NavServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.gps.NmeaSentences;

/**
 * Navigation in MainMidlet started in MicroEmulator, against the replacement server:
 * Navigation → Go asks for the route from the GPS position, the answer is decoded, the guidance
 * follows a receiver driving it to arrival; leaving the route asks once for a new route from
 * there, which the guidance then follows; an arrival far from any road gets the server's error;
 * a route begun the wrong way shows that state on the map.
 * The receiver is a local NMEA socket that drives to the waypoints it is given; each test starts
 * where the one before ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NavigationTest {
   /**
    * Places of the data file's town (lat, lon in degrees): the west end and the crossroads of High
    * Street, a house 80 m up Church Lane and the pharmacy near the east end of High Street.
    */
   private static final double[] N1 = {51.4, -1.303}, N2 = {51.4, -1.3}, HOUSE = {51.40072, -1.3}, PHARMACY = {51.40005, -1.2976};

   private static NavServer server;
   private static MainMidlet midlet;
   private static Receiver receiver;

   @BeforeClass
   public static void start() throws Exception {
      server = NavServer.start(0, "stubs/navserver/navdata.txt");
      midlet = Emulator.start("Service-URL: http://127.0.0.1:" + server.getPort() + "/nav", "GPS-Source: 1");
      StartTest.register();
      receiver = new Receiver();
      midlet.connectGps(receiver.url());
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   /** Drives at 25 m/s to each waypoint in turn, one GGA and RMC sentence every 200 ms. */
   static final class Receiver extends Thread {
      final ServerSocket socket;
      final LinkedList<double[]> waypoints = new LinkedList<>();
      /**
       * The receiver starts at the west end of High Street, heading east.
       */
      double[] at = N1.clone();
      double course = 90;

      Receiver() throws IOException {
         socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
         setDaemon(true);
         start();
      }

      String url() {
         return "socket://127.0.0.1:" + socket.getLocalPort();
      }

      /** From where it is, to these points in turn. */
      synchronized void drive(double[]... points) {
         waypoints.clear();
         for (double[] p : points) {
            waypoints.add(p);
         }
      }

      synchronized boolean moving() {
         return !waypoints.isEmpty();
      }

      private synchronized void advance(double metres) {
         while (!waypoints.isEmpty() && metres > 0) {
            double[] to = waypoints.getFirst();
            // 111319 m per degree of latitude, with longitude scaled by cos(latitude). At 51.4°,
            // the 0.003° from N1 to N2 is 0.003 × 111319 × 0.6239 ≈ 208 m.
            double north = (to[0] - at[0]) * 111319, east = (to[1] - at[1]) * 111319 * Math.cos(Math.toRadians(at[0]));
            double left = Math.hypot(north, east);
            // At the waypoint itself atan2 has no direction, so the last course is kept.
            if (left > 0) {
               course = (Math.toDegrees(Math.atan2(east, north)) + 360) % 360;
            }
            // This is the share of the leg covered, capped at 1. The max() avoids dividing by zero
            // on a leg of length 0.
            double f = Math.min(1, metres / Math.max(left, 1e-9));
            at = new double[] {at[0] + (to[0] - at[0]) * f, at[1] + (to[1] - at[1]) * f};
            // A negative remainder means the leg is unfinished and ends the loop. A positive one
            // carries on to the next waypoint in the same step.
            metres -= left;
            if (f >= 1) {
               waypoints.removeFirst();
            }
         }
      }

      public void run() {
         try (Socket client = socket.accept(); OutputStream out = client.getOutputStream()) {
            while (true) {
               long now = System.currentTimeMillis();
               // 5 m every 200 ms is 25 m/s.
               advance(5);
               out.write((NmeaSentences.gga(at[0], at[1], now) + NmeaSentences.rmc(at[0], at[1], 25, course, now))
                     .getBytes("US-ASCII"));
               out.flush();
               Thread.sleep(200);
            }
         } catch (Exception e) {
            // the test is over
         }
      }
   }

   /** Navigation → Go: the destination chosen, the route settings' Go command. */
   static void navigateTo(double[] destination) throws Exception {
      GeoPoint point = new GeoPoint();
      // Degrees become 1e-5 degree integers: 51.40072 gives 5140072.
      point.latitude = (int) Math.round(destination[0] * 1e5);
      point.longitude = (int) Math.round(destination[1] * 1e5);
      MainMidlet.state.destination = point;
      MainMidlet.instance.showMainMenu();
      // Row 0 of the main menu is Navigation. Its route settings form then takes the Go command.
      StartTest.choose(Emulator.waitFor(MenuItem.class, 2000), 0);
      Form settings = Emulator.waitFor(Form.class, 2000);
      MainMidlet.instance.commandAction(StartTest.field(MainMidlet.instance, "goCommand"), settings);
   }

   static NavigationSession waitForGuidance() throws InterruptedException {
      long end = System.currentTimeMillis() + 10000;
      // The session exists before its driving info does. Guidance counts as started only once both
      // are set.
      while ((RouteCalculator.session == null || RouteCalculator.session.drivingInfo == null) && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      assertTrue("guidance started", RouteCalculator.session != null && RouteCalculator.session.drivingInfo != null);
      return RouteCalculator.session;
   }

   /** Waits for arrival, noting each step the driver was on. */
   private static List<Integer> driveToArrival(NavigationSession session, long millis) throws InterruptedException {
      List<Integer> steps = new ArrayList<>();
      long end = System.currentTimeMillis() + millis;
      while (!session.arrived && System.currentTimeMillis() < end) {
         // A step is recorded only when the index changes, so each step appears once, in order.
         if (steps.isEmpty() || steps.get(steps.size() - 1) != session.instructionIndex) {
            steps.add(session.instructionIndex);
         }
         Thread.sleep(20);
      }
      assertTrue("arrived", session.arrived);
      return steps;
   }

   @Test
   public void a_routeFromThePositionIsFollowedToArrival() throws Exception {
      navigateTo(HOUSE);
      NavigationSession session = waitForGuidance();

      // High Street east, then left into Church Lane to the house.
      assertEquals(2, session.instructions.size);
      ProgressSnapshot first = (ProgressSnapshot) session.instructions.get(0);
      assertEquals("High Street", first.title);
      // 208 m, the length of High Street from N1 to the crossroads at 51.4 N.
      assertEquals(208, first.capacity);
      TurnInstruction turn = first.getConfig();
      assertEquals("a left turn", 0, turn.direction);
      assertEquals("Turn", 3, turn.modifier);
      assertEquals("destination", 2, ((ProgressSnapshot) session.instructions.get(1)).getConfig().instructionType);
      assertTrue("the map shows the route", Emulator.current() instanceof GpsManager.MapCanvas);

      // The voice prompts the guidance asks for, each a sound file of the program.
      List<String> prompts = new ArrayList<>();
      session.source.addListener(new PlaybackListener() {
         public void handle(RecordingSource source, SearchNode node) {
            Vector names = new Vector();
            // Only flagged nodes give prompts.
            if (node.flag) {
               source.promptBuilder.collectInstructions(names, node);
            }
            prompts.addAll(names);
         }

         public void finish() {
         }

         public void reset() {
         }

         public void accept(SearchNode node) {
         }
      });
      // The route is east to the crossroads, then north up Church Lane.
      receiver.drive(N2, HOUSE);
      assertEquals("[0, 1]", driveToArrival(session, 20000).toString());
      GeoPoint onMap = new GeoPoint(); // where the map draws the driver: on Church Lane by the fix
      session.drivingInfo.state.moveAlong(onMap, new RoutePath());
      assertEquals(-130000, onMap.longitude);
      // Within 10 units of 1e-5 degrees of latitude, about 1.1 m.
      assertEquals(session.drivingInfo.heuristic.latitude, onMap.latitude, 10);
      session.stop();
      assertTrue(prompts.toString(), prompts.contains("-T-Turn-Left"));
      assertTrue("50 m to the house: " + prompts, prompts.contains("-D-00050"));
      for (String prompt : prompts) {
         // Each prompt must name a resource: "-T-Turn-Left" is /EI-T-Turn-Left.amr.
         assertTrue(prompt, getClass().getResource("/EI" + prompt + ".amr") != null);
      }
   }

   @Test
   public void b_leavingTheRouteAsksOnceForANewRouteThatGuidanceFollows() throws Exception {
      // This waits for the last test's drive to end, so the trip starts at the house.
      while (receiver.moving()) {
         Thread.sleep(50);
      }
      navigateTo(PHARMACY); // from Church Lane: left into High Street at the crossroads
      NavigationSession session = waitForGuidance();
      RouteCalculator first = session.calculator;

      receiver.drive(N2, N1); // right instead
      long end = System.currentTimeMillis() + 15000;
      // A new calculator object is the sign that a new route was asked for.
      while (session.calculator == first && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      assertEquals("the trip's second route", 2, session.calculator.count);
      receiver.drive(N2, PHARMACY); // back along the new route
      driveToArrival(session, 20000);
      assertEquals("no other route asked for", 2, session.calculator.count);
      session.stop();
   }

   @Test
   public void c_anArrivalFarFromAnyRoadGetsTheServersError() throws Exception {
      // This arrival is far from the data file's town.
      navigateTo(new double[] {48.85, 2.35});
      Alert alert = Emulator.waitFor(Alert.class, 10000);
      assertEquals("No road near the departure or the arrival", alert.getString());
      // A refused route leaves no session behind.
      assertEquals(null, RouteCalculator.session);
   }

   @Test
   public void d_aRouteBegunTheWrongWayShowsOnTheMap() throws Exception {
      receiver.drive(N1); // west along High Street
      // One second of driving is five steps of 5 m: 25 m west, with a course of about 270.
      Thread.sleep(1000);
      navigateTo(PHARMACY); // behind: the route runs east
      NavigationSession session = waitForGuidance();
      long end = System.currentTimeMillis() + 5000;
      while (session.drivingInfo.depth != RecordingSource.WRONG_WAY && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      // Two more fixes, so the state is shown to stay wrong way rather than passing.
      Thread.sleep(400);
      assertEquals(RecordingSource.WRONG_WAY, session.drivingInfo.depth);
      // The receiver's course of 270 is held by the pointer as -90.
      assertEquals("the driver's pointer turns west", -90, ((Angle) TrafficRadarTest.value(session.mapScreen, "headingAngle")).degrees);
      // The deadline runs 5 s past the first one.
      while (session.calculator.count < 2 && System.currentTimeMillis() < end + 5000) {
         Thread.sleep(50); // the new route that the wrong way asks for, before the server stops
      }
      session.stop();
   }

   /** The map matching measures a fix 2 km north of the last position as 2 km away, not 0. */
   @Test
   public void e_aFixFarNorthOfTheLastIsFarForTheMatching() {
      GeoPoint last = new GeoPoint(-129000, 5140000);
      // 0.02 degrees of latitude × 111319 m ≈ 2226 m.
      assertEquals(2226, FixedMath.roundToInt(last.fixedDistanceTo(new GeoPoint(-129000, 5142000))));
   }
}
