package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import navserver.NavServer;

import org.junit.Test;

/**
 * The request path without the UI: ExprFactory → DownloadTask → HttpTransfer → a QueryRecord
 * reader, against the replacement server, and the primitive decodings the readers rest on.
 */
public class RequestPathTest {
   /** A factory built as RouteQuerier builds it: server, user, version, language, IMEI, os... */
   static ExprFactory factory(String serviceUrl) {
      return new ExprFactory(serviceUrl, "3841-1234-00000", "1.4.1", "en", "350000000000001", "J2ME",
            "MIDP-2.0%3Bnull", "MicroEmulator", "1.2.40", "en_GB", null, null, null);
   }

   /** Records the callbacks a task sends to its listeners (what RouteQuerier and the screens get). */
   static class Events implements QuerierListener {
      final List<String> seen = new ArrayList<>();

      public void onResult(DownloadTask query, int ttl) { seen.add("result " + ttl); }
      public void onProgress(DownloadTask query, int phase, int total) { }
      public boolean shouldRetry(DownloadTask query, int timeout) { seen.add("retry?"); return false; }
      public void onDownloading(DownloadTask query) { }
      public void onConnected(DownloadTask query) { }
      public void onStart(DownloadTask query) { seen.add("start"); }
      public void onFinished(DownloadTask query, int result) { seen.add("finished " + result); }
      public void onTreeLoaded(DownloadTask query, String message) { seen.add("message " + message); }
   }

   @Test
   public void registrationRoundTrip() throws Exception {
      NavServer server = NavServer.start(0, "stubs/navserver/navdata.txt");
      try {
         StringBuffer registrationId = new StringBuffer();
         DownloadTask task = factory("http://127.0.0.1:" + server.getPort() + "/nav").buildFromBuffer(registrationId);
         Events events = new Events();
         task.addListener(events);

         // execute returns 0 and the status is 0 on success.
         assertEquals(0, task.execute());
         assertEquals(0, task.listener.getStatus());
         // AutoRegScreen stores any answer but "0" as the registration id.
         assertTrue(registrationId.length() > 0);
         assertNotEquals("0", registrationId.toString());
         assertTrue(task.listener.getName().length() > 0);
         assertEquals("start", events.seen.get(0));
         // The second callback is onResult, with a positive ttl.
         assertTrue(events.seen.get(1).matches("result [1-9][0-9]*"));
         assertEquals("finished 0", events.seen.get(events.seen.size() - 1));
      } finally {
         server.stop();
      }
   }

   @Test
   public void queryWithoutServerAddressEndsWithFailure() {
      // RouteQuerier's wait form closes only on onFinished, so a URL that can't be built must
      // end the task the same way as a failed connection.
      Events events = new Events();
      DownloadTask task = factory(null).buildFromBuffer(new StringBuffer());
      task.addListener(events);

      // With no URL there is no onStart, only onFinished(-1), so a wait form still gets its
      // closing callback.
      assertEquals(-1, task.execute());
      assertEquals(1, task.listener.getStatus());
      assertEquals("[finished -1]", events.seen.toString());
   }

   @Test
   public void readersDecodeTheWireForms() throws Exception {
      // cint: one byte for -110..110, two for up to ±4206, then 16-, 32- and 64-bit forms.
      CompressedDataInput in = input(bytes(110, 111, 220, 0xE0, 0, 0xEF, 0xFF, 0xF0, 0, 0xFF, 0xFF,
            221, 0xFF, 0xFE, 222, 0, 1, 0, 0, 223, 0, 0, 0, 1, 0, 0, 0, 5));
      // 221 leads a 16-bit form (0xFF,0xFE is -2) and 222 a 32-bit form (0,1,0,0 is 65536): both
      // big-endian, unlike readShortLE and readIntLE.
      long[] signed = {110, -1, -110, 111, 4206, -111, -4206, -2, 65536};
      for (long expected : signed) {
         assertEquals(expected, in.readCompressedInt());
      }
      assertEquals((1L << 32) + 5, in.readCompressedLong());

      // cuint: one byte up to 236, two up to 4332, then 16- and 32-bit forms.
      in = input(bytes(236, 0xF0, 0, 0xFF, 0xFF, 237, 0xFF, 0xFF, 238, 0, 1, 0, 0));
      for (int expected : new int[] {236, 237, 4332, 65535, 65536}) {
         assertEquals(expected, in.readCompressedUnsignedInt());
      }

      // i16, i32 little-endian and signed; str: i16 length and UTF-8.
      ByteArrayOutputStream wire = new ByteArrayOutputStream();
      wire.write(bytes(0xFE, 0xFF, 0x78, 0x56, 0x34, 0x12, 0xFF, 0xFF, 0xFF, 0xFF));
      // ’ and é take several bytes in UTF-8, so the prefix counts 14 bytes, not 11 characters.
      byte[] text = "Gino’s café".getBytes(StandardCharsets.UTF_8);
      // The i16 length is little-endian; a high byte of 0 holds only for texts under 256 bytes.
      wire.write(bytes(text.length, 0));
      wire.write(text);
      in = input(wire.toByteArray());
      // 0xFE,0xFF little-endian is 0xFFFE, which is -2 as a signed 16-bit value.
      assertEquals(-2, in.readShortLE());
      assertEquals(0x12345678, in.readIntLE());
      assertEquals(-1, in.readIntLE());
      assertEquals("Gino’s café", in.readUtf8String());

      // dbl: coordinates as 1e-5 degree integers (the server adds 1e-9 against truncation).
      double[] degrees = {51.4 + 1e-9, -1.3 - 1e-9, 3.5, 51.0, -0.25, 179.99999 + 1e-9};
      int[] fixed = {5140000, -130000, 350000, 5100000, -25000, 17999999};
      ByteBuffer doubles = ByteBuffer.allocate(8 * degrees.length).order(ByteOrder.LITTLE_ENDIAN);
      for (double d : degrees) {
         doubles.putDouble(d);
      }
      in = input(doubles.array());
      for (int expected : fixed) {
         assertEquals(expected, in.readDecimal().value);
      }
   }

   private static CompressedDataInput input(byte[] data) {
      return new CompressedDataInput(new ByteArrayInputStream(data));
   }

   private static byte[] bytes(int... values) {
      byte[] data = new byte[values.length];
      for (int i = 0; i < values.length; i++) {
         data[i] = (byte) values[i];
      }
      return data;
   }
}
