package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * My account, with the Offers-Enabled property set: opening it syncs the server's files
 * first, so a change on the server shows at once, and Offers shows the server's offers page. The
 * server's account is unpaid until the test makes it paid.
 */
public class MyAccountTest {
   private static navserver.NavServer server;

   @BeforeClass
   public static void start() throws Exception {
      server = navserver.NavServer.start(0, "stubs/navserver/navdata.txt");
      // With Offers-Enabled, the account's buy command is labelled Offers, as asserted below.
      Emulator.start("Service-URL: http://127.0.0.1:" + server.getPort() + "/nav", "Offers-Enabled: true");
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   @Test
   public void pageFollowsTheServerAndOffersShowTheServersOffers() throws Exception {
      // Registering ends on the main menu, from which My account is opened.
      MenuItem menu = StartTest.register();

      SubscriptionScreen account = open(menu);
      // The page is read as the sync stored it, not as drawn.
      String page = stored(RecordStoreManager.SUBSCRIPTION_INFO_KEY);
      assertTrue(page, page.contains("No active subscription") && page.contains("Monthly plan"));
      // The unpaid page's rendering is kept to prove that the paid one draws differently.
      int unpaid = pixels(account);
      StartTest.press(account, "mainMenuCommand");

      // Only the server changes. Reopening the page has to sync again to show it.
      server.setPaid(true);
      account = open(Emulator.waitFor(MenuItem.class, 5000));
      page = stored(RecordStoreManager.SUBSCRIPTION_INFO_KEY);
      assertTrue(page, page.contains("Local test plan") && !page.contains("No active subscription"));
      assertNotEquals("the new page is shown", unpaid, pixels(account));

      assertEquals("Offers", StartTest.field(account, "buyCommand").getLabel());
      StartTest.press(account, "buyCommand");
      OffersScreen offers = Emulator.waitFor(OffersScreen.class, 5000);
      TextPageTest.waitUntilRendered(offers);
      page = stored(RecordStoreManager.OFFERS_INFORMATION_KEY);
      assertTrue(page, page.contains("Monthly plan") && page.contains("Yearly plan"));
      assertTrue("offers rendered", offers.size() > 0);
   }

   /** My account from the menu: the page shows itself once the query has ended. */
   private static SubscriptionScreen open(MenuItem menu) {
      // Row 6 of the main menu is My account.
      StartTest.choose(menu, 6);
      return Emulator.waitFor(SubscriptionScreen.class, 10000);
   }

   private static String stored(String key) throws Exception {
      DataInputStream in = RecordStoreManager.readData(key);
      byte[] all = new byte[in.available()];
      in.readFully(all);
      // The record is decoded as UTF-8.
      return new String(all, StandardCharsets.UTF_8);
   }

   /** A hash of the page's rendered images. */
   private static int pixels(TextPage page) {
      // An empty page would hash to 0 whatever the server sent, so it must have items.
      assertTrue("page rendered", page.size() > 0);
      int hash = 0;
      for (int i = 0; i < page.size(); i++) {
         Image image = ((ImageItem) page.get(i)).getImage();
         int[] rgb = new int[image.getWidth() * image.getHeight()];
         image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
         // Combining by 31 keeps the order, so the same images in another order give another hash.
         hash = 31 * hash + Arrays.hashCode(rgb);
      }
      return hash;
   }
}
