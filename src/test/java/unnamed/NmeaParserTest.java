package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The NMEA rules that every fix rests on, through the reader's own chain: bytes fed to LineParser
 * fill an OutputBuffer, which NmeaParser turns into a GpsFix (parse: 0 a fix, 1 wait for more,
 * 2 dropped).
 */
public class NmeaParserTest {

   /** Feeds each line as the reader thread does and returns what parse said of each. */
   private static byte[] parse(NmeaParser parser, String... lines) {
      LineParser decoder = new LineParser();
      decoder.handler = new OutputBuffer();
      byte[] results = new byte[lines.length];
      for (int i = 0; i < lines.length; i++) {
         // -1 marks a line for which feed never completed a sentence; parse itself only returns 0,
         // 1 or 2.
         results[i] = -1;
         // The CR LF ends each line as a receiver sends it, so the decoder can complete the
         // sentence.
         for (char c : (lines[i] + "\r\n").toCharArray()) {
            if (decoder.feed(c)) {
               results[i] = parser.parse(decoder.handler);
            }
         }
      }
      return results;
   }

   @Test
   public void aGgaRmcPairWithFractionalTimesMergesIntoOneFix() {
      NmeaParser parser = new NmeaParser();
      byte[] results = parse(parser,
            "$GPGGA,123519.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*69",
            "$GPRMC,123519.00,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*44",
            "$GPGGA,123520.00,4807.040,N,01131.010,E,1,08,0.9,545.4,M,46.9,M,,*6D",
            "$GPRMC,123520.00,A,4807.040,N,01131.010,E,022.4,084.4,230394,003.1,W*40");
      assertArrayEquals(new byte[] {0, 1, 1, 0}, results);
      GpsFix fix = parser.currentFix;
      assertTrue(fix.isValid());
      // 12 * 3600 + 35 * 60 + 20 = 45320, from the second pair's 123520.00.
      assertEquals("seconds of the day, fraction dropped", 12 * 3600 + 35 * 60 + 20, fix.utcTime);
      // 48 + 7.040 / 60 = 48.117333 degrees, which is 4811733 in 1e-5 degrees.
      assertEquals(4811733, fix.latitude); // 48 deg 7.040 min, in 1e-5 degrees
      // 11 + 31.010 / 60 = 11.516833 degrees, which gives 1151683.
      assertEquals(1151683, fix.longitude);
      assertEquals("GGA: satellites", 8, fix.satelliteCount);
      assertEquals("GGA: altitude", 545, fix.getAltitude());
      // 22 knots * 1.852 = 40.74 km/h, truncated to 40.
      assertEquals("RMC: 22 knots in km/h", 40, fix.getSpeed());
      assertEquals("RMC: course", 84, fix.getHeading());
      assertEquals("RMC: date", 230394, fix.utcDate);
   }

   @Test
   public void brokenSentencesAreDropped() {
      assertArrayEquals(new byte[] {0, 2, 2, 2}, parse(new NmeaParser(),
            "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W", // no checksum: taken
            "$GPRMC,123520,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6B", // checksum of another body
            "$GPGGA,123520,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M", // 13 fields, not 15
            "$GPRMC,123520,A,9107.038,N,01131.000,E,022.4,084.4,230394,003.1,W")); // latitude past 90
   }

   @Test
   public void aReceiverWithoutFixGivesInvalidFixes() {
      String[] noFix = {
            "$GPRMC,123519,V,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*7D", // status void
            "$GPGGA,123519,4807.038,N,01131.000,E,0,03,,,M,,M,,*51", // quality 0 with 3 satellites seen
            "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W,N", // mode: not valid
      };
      for (String line : noFix) {
         // A new parser for each line, so that no earlier fix carries over: each line on its own
         // must give 0 and an invalid fix.
         NmeaParser fresh = new NmeaParser();
         assertArrayEquals(line, new byte[] {0}, parse(fresh, line));
         assertFalse(line, fresh.currentFix.isValid());
      }
   }
}
