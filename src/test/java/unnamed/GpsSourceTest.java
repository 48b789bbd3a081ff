package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.webraska.nav.midlet.MainMidlet;

import org.junit.Test;

/**
 * The GPS sources other than a stream URL, in MainMidlet started in MicroEmulator: the phone's
 * location API (source 0) and the serial port comm:AT5 (source 2), both fed by the stand-ins
 * walking stubs/track.txt, whose first leg runs east along latitude 51.4 from longitude -1.303.
 */
public class GpsSourceTest {

   @Test
   public void eachSourceGivesFixesOfTheTrack() throws Exception {
      MainMidlet midlet = Emulator.start("GPS-Source: 0"); // the source is read at start
      assertFixOnFirstLeg(midlet.gpsManager);

      // The setting is changed before this second manager starts. Its URL is empty because source
      // 2 reads the serial port instead.
      AppSettings.getInstance().gpsSource = 2;
      GpsManager serial = new GpsManager("");
      serial.startReader();
      assertFixOnFirstLeg(serial);
   }

   private static void assertFixOnFirstLeg(GpsManager gps) throws InterruptedException {
      long end = System.currentTimeMillis() + 5000;
      while (gps.state != 0 && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      assertEquals(0, gps.state);
      GpsFix fix = gps.getPosition();
      // Positions are in 1e-5 degrees: 51.4 is 5140000. Longitude may have walked from -1.303
      // (-130300) east to -1.3 (-130000).
      assertEquals(5140000, fix.latitude);
      assertTrue(fix.toString(), -130300 <= fix.longitude && fix.longitude <= -130000);
   }
}
