package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.webraska.nav.midlet.MainMidlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import navserver.NavServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries run as the program runs them: RouteQuerier (wait form, retries, alerts, file sync) in
 * MainMidlet started headless, its server address from the Service-URL property.
 */
public class QuerierTest {
   private static NavServer server;
   private static Display display;
   private static Displayable notice;

   @BeforeClass
   public static void start() throws Exception {
      server = NavServer.start(0, "stubs/navserver/navdata.txt");
      // The MIDlet's server address comes from Service-URL, here the replacement server.
      Emulator.start("Service-URL: http://127.0.0.1:" + server.getPort() + "/nav");
      display = MainMidlet.instance.getDisplay();
      // The notice is kept so that each test can put it back on the display, and a later alert is
      // then the one found current.
      notice = Emulator.waitFor(AutoRegScreen.class, 10000);
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   @Test(timeout = 20000)
   public void failuresEndInTheCodesErrorAlert() throws Exception {
      // A header error label: fatal, not retried, its text shown in an alert over the wait form.
      RouteQuerier querier = RouteQuerier.getInstance(display, false);
      // The "_nosuchfile" affix asks for a file the server lacks, and the server answers with an
      // error label in the header.
      DownloadTask unsupported = querier.getQueryFactory().buildWithAffixes("CategoryTree.xml", "_nosuchfile", "3.1.9", false);
      int[] asked = run(querier, unsupported);
      // Status 2 is fatal; asked[0] == 0 shows shouldRetry was never called.
      assertEquals(2, unsupported.listener.getStatus());
      assertEquals(0, asked[0]);
      String shown = shownAlert();
      assertEquals(unsupported.listener.getLabel(), shown);
      assertTrue(shown.length() > 0);

      // A server that can't be reached: three retries, then the code's own error message.
      ServerSocket closed = new ServerSocket(0);
      closed.close();
      DownloadTask unreachable = RequestPathTest.factory("http://127.0.0.1:" + closed.getLocalPort() + "/nav")
            .buildFromBuffer(new StringBuffer());
      asked = run(RouteQuerier.getInstance(display, false), unreachable);
      assertEquals(1, unreachable.listener.getStatus());
      assertEquals(4, asked[0]);
      shown = shownAlert();
      boolean codeMessage = false;
      // Any MSG_URLQUERY_ERROR_ label may match; the test does not fix which error code is shown.
      for (Object key : MainMidlet.labels.keySet()) {
         codeMessage |= ((String) key).startsWith("MSG_URLQUERY_ERROR_") && MainMidlet.labels.get(key).equals(shown);
      }
      assertTrue(shown, codeMessage);
   }

   @Test(timeout = 20000)
   public void successfulQuerySyncsTheFilesMyAccountReads() throws Exception {
      RouteQuerier querier = RouteQuerier.getInstance(display, false);
      StringBuffer registrationId = new StringBuffer();
      DownloadTask register = querier.getQueryFactory().buildFromBuffer(registrationId);
      run(querier, register);
      // The notice goes back on the display so that the next test's shownAlert does not find this
      // one's screen.
      display.setCurrent(notice);
      // The revision returned in flagsExtra must be the one stored as the global value.
      int revision = register.listener.flagsExtra;

      assertNotEquals(0, revision);
      assertEquals(revision, PreferenceStore.loadGlobalValue());
      Hashtable versions = PreferenceStore.loadList();
      // Each synced file's version in the list must be other than "0".
      assertNotEquals("0", versions.get(RecordStoreManager.SUBSCRIPTION_INFO_KEY));
      assertNotEquals("0", versions.get("_categorytree"));
      // My account shows the stored subscription page, and POI search the parsed category tree.
      String page = text(RecordStoreManager.readData(RecordStoreManager.SUBSCRIPTION_INFO_KEY));
      assertTrue(page, registrationId.length() > 0 && page.contains(registrationId.toString()));
      assertTrue(MainMidlet.categoryTree.size() > 0);
   }

   /**
    * Starts the query as the screens do and waits for it the way a screen's next getInstance
    * does; returns how often the task asked whether to try again.
    */
   private static int[] run(RouteQuerier querier, DownloadTask task) {
      // An array, so the anonymous listener can count into it.
      final int[] asked = {0};
      task.addListener(new RequestPathTest.Events() {
         public boolean shouldRetry(DownloadTask query, int timeout) {
            asked[0]++;
            // False stops each retry; the count then shows how often the task reached the retry
            // question.
            return false;
         }
      });
      querier.startQuery(task);
      // getInstance waits for the running query, so the task has ended when this returns.
      RouteQuerier.getInstance(display, false);
      return asked;
   }

   private static String shownAlert() {
      Displayable shown = display.getCurrent();
      assertTrue("no alert but " + shown, shown instanceof Alert);
      String text = ((Alert) shown).getString();
      // Putting the notice back means the next call cannot see this alert again.
      display.setCurrent(notice);
      return text;
   }

   private static String text(InputStream in) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // read returns -1 at the end of the stream.
      for (int b; (b = in.read()) >= 0; ) {
         out.write(b);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
   }
}
