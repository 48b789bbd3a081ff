package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Text pages: a server message shown as a WarningDialog, and a help page rendered
 * through the markup widget. The server here sends a message with every answer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextPageTest {
   private static final int WHITE = 0xffffff;
   private static final int RULE = 0x808080;
   private static navserver.NavServer server;

   @BeforeClass
   public static void start() throws Exception {
      // Port 0 lets the server pick a free port, which getPort reads back. The data file adds the
      // message row, so every answer carries it.
      server = navserver.NavServer.start(0, StartTest.dataFile("message|Service ends at midnight").getPath());
      Emulator.start("Service-URL: http://127.0.0.1:" + server.getPort() + "/nav");
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   /** The register answer carries the message: it stays up until OK, which goes on to the menu. */
   @Test
   public void a_serverMessageShowsUntilOk() throws Exception {
      StartTest.skipSplash();
      StartTest.press(Emulator.waitFor(AutoRegScreen.class, 5000), "acceptCommand");
      WarningDialog warning = Emulator.waitFor(WarningDialog.class, 5000);
      // Checking after a second shows that the dialog stays up on its own until OK.
      Thread.sleep(1000);
      assertEquals(warning, Emulator.current());
      assertTrue(warning.getTitle().endsWith("Warning"));
      assertTrue("message rendered", warning.size() > 0);
      StartTest.press(warning, "okCommand");
      Emulator.waitFor(MenuItem.class, 5000);
   }

   /**
    * Help opens /help_main_menu.htm: ten blocks of text, wrapped into more lines than that and kept
    * inside the page's 2-pixel margins, and its hr drawn as one rule across the width.
    */
   @Test
   public void b_helpPageIsWrappedToTheScreenWithARule() throws Exception {
      MenuItem menu = Emulator.waitFor(MenuItem.class, 5000);
      StartTest.choose(menu, 8);
      TextPage page = Emulator.waitFor(TextPage.class, 5000);
      waitUntilRendered(page);
      int width = AppSettings.getInstance().screenWidth;
      int lines = 0;
      int rules = 0;
      boolean inLine = false;
      boolean inRule = false;
      for (int i = 0; i < page.size(); i++) {
         Image image = ((ImageItem) page.get(i)).getImage();
         assertTrue("page no wider than the screen", image.getWidth() <= width);
         // The width narrows to each image, so no later image may be wider than an earlier one,
         // and the margins are taken from the image's own edges.
         width = image.getWidth();
         int[] row = new int[width];
         for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(row, 0, width, 0, y, width, 1);
            int ink = 0;
            int outside = 0;
            int grey = 0;
            for (int x = 0; x < width; x++) {
               boolean dot = (row[x] & 0xffffff) != WHITE;
               ink += dot ? 1 : 0;
               outside += dot && (x < 2 || x >= width - 2) ? 1 : 0;
               grey += (row[x] & 0xffffff) == RULE ? 1 : 0;
            }
            // A rule row is more than nine tenths grey: at a width of 176, more than 158 pixels.
            boolean rule = grey > width * 9 / 10;
            boolean text = ink > 0 && !rule;
            assertTrue("text inside the margins", !text || outside == 0);
            // This counts runs, not rows: a run of rule rows or text rows adds one where it
            // starts, and a rule row is never text.
            rules += rule && !inRule ? 1 : 0;
            lines += text && !inLine ? 1 : 0;
            inRule = rule;
            inLine = text;
         }
      }
      assertEquals(1, rules);
      assertTrue(lines + " lines", lines > 10);
      page.commandAction(page.getBackCommand(), page);
      assertEquals(menu, Emulator.waitFor(MenuItem.class, 5000));
   }

   /** The page is rendered a slice at a time on its own thread: waits until no slice came for a second. */
   static void waitUntilRendered(TextPage page) throws InterruptedException {
      int items = -1;
      // Starting at -1 means it always samples once. It stops when the size has held for a second
      // and is not zero, or after ten tries, without failing.
      for (int tries = 0; tries < 10 && (items != page.size() || items == 0); tries++) {
         items = page.size();
         Thread.sleep(1000);
      }
   }
}
