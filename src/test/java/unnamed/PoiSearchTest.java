/*
 * Starts the replacement server and MainMidlet headless, waits for the category tree and the GPS
 * state, then drives the POI screens by choosing items and issuing their commands as a user would.
 * Result rows are read by reflection from each list item's lines and checked for names, order,
 * distances and filters. Both tests share the one program and server; each reopens the category
 * group from the main menu, so neither depends on the screen the other left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.webraska.nav.midlet.MainMidlet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;

import navserver.NavServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * POI search around the GPS position, in MainMidlet started headless with the
 * location API standing still at the track's first point (51.4 N 1.303 W, west end of High
 * Street) and the replacement server: category group, search form, result list, POI menu, details.
 */
public class PoiSearchTest {
   private static NavServer server;
   private static MainMidlet midlet;

   @BeforeClass
   public static void start() throws Exception {
      System.setProperty("gps.speed", "0");
      server = NavServer.start(0, "stubs/navserver/navdata.txt");
      midlet = Emulator.start("Service-URL: http://127.0.0.1:" + server.getPort() + "/nav", "GPS-Source: 0");
      StartTest.register();
      long end = System.currentTimeMillis() + 5000;
      // Waits up to 5 s for the category tree to fill and the GPS manager to reach state 0;
      // nothing is asserted here, so a timeout shows up later as a failed search.
      while ((MainMidlet.categoryTree.isEmpty() || midlet.gpsManager.state != 0) && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   /** Main menu, POI search, then the category group at index. */
   private static Form openGroup(int index) {
      midlet.showMainMenu();
      // Item 2 of the main menu is POI search; its screen lists the category groups, from which
      // index picks one.
      StartTest.choose(Emulator.waitFor(MenuItem.class, 2000), 2);
      StartTest.choose(midlet.getCountryScreen(), index);
      return Emulator.waitFor(Form.class, 2000);
   }

   /** Search on the form; the rows of the result list, each row's shown lines joined by '|'. */
   private static List<String> search() throws Exception {
      // Sets the POI form current directly, so a search can start from the results or the
      // sub-category screen; waiting for the Form confirms it is shown before the search command
      // is sent.
      midlet.getDisplay().setCurrent(midlet.getPoiForm()); // Back from the sub-categories
      Emulator.waitFor(Form.class, 2000);
      midlet.commandAction(StartTest.field(midlet, "searchCommand"), midlet.getPoiForm());
      CommandMenu results = Emulator.waitFor(CommandMenu.class, 10000);
      List<String> rows = new ArrayList<>();
      // getDeclaredField finds texts only if ScreenItem itself declares it, not a superclass.
      Field lines = ScreenItem.class.getDeclaredField("texts");
      lines.setAccessible(true);
      for (int i = 0; i < results.size(); i++) {
         PVector texts = (PVector) lines.get(results.items.get(i));
         StringBuilder row = new StringBuilder();
         for (int j = 0; j < texts.size; j++) {
            // '|' is added only before the second and later lines, so lines A and B give "A|B".
            row.append(j > 0 ? "|" : "").append(texts.get(j));
         }
         rows.add(row.toString());
      }
      return rows;
   }

   private static List<String> names(List<String> rows) {
      List<String> names = new ArrayList<>();
      for (String row : rows) {
         // Each row needs at least two lines: with no '|', indexOf gives -1 and substring throws.
         names.add(row.substring(0, row.indexOf('|')));
      }
      return names;
   }

   @Test
   public void searchListsTheGroupsPoisNearestFirstAndDetailsShowsTheChosenOne() throws Exception {
      openGroup(0); // Food and drink: restaurants and pubs
      List<String> rows = search();
      assertEquals(Arrays.asList("The Red Lion", "Spice of Ashbury", "Gino's", "The Plough"), names(rows));
      // name, house number and street, town and postcode, country, distance (yards by default) and phone
      assertEquals("Gino's|31, High Street| Ashbury, RG17 1AB|United Kingdom|341 yd - +44 1488 000102", rows.get(2));
      // Distances are in yards until they grow large, then in miles: 114 yd and 341 yd, but 2.0 mi
      // for The Plough.
      assertTrue(rows.toString(), rows.get(0).endsWith("|114 yd - +44 1488 000101") && rows.get(3).endsWith("|2.0 mi - +44 1488 000201"));

      // Row 2 is Gino's; index 4 of its menu is Details.
      StartTest.choose(midlet.getResultScreen(), 2);
      MenuItem menu = Emulator.waitFor(MenuItem.class, 2000);
      assertEquals("Points of interest - Gino's", menu.getTitle());
      List<String> entries = new ArrayList<>();
      for (int i = 0; i < menu.size(); i++) {
         entries.add(menu.getItemText(i));
      }
      assertEquals(Arrays.asList("Go to", "Map around", "Call", "Web links", "Details"), entries);

      StartTest.choose(menu, 4);
      PoiDetailScreen details = Emulator.waitFor(PoiDetailScreen.class, 10000);
      assertEquals("Gino's - Details", details.getTitle());
      assertTrue("the server's details text is shown", details.size() > 0);
   }

   @Test
   public void filtersSubCategoryNameAndAttributeAndTheEmptyResult() throws Exception {
      Form form = openGroup(0);
      assertEquals(2, form.size()); // the name, then the item that lists the sub-categories
      midlet.commandAction(midlet.getSelectCommand(), form);
      Screen subCategories = Emulator.waitFor(Screen.class, 2000);
      assertSame(midlet.getCategoryScreen(), subCategories);
      assertEquals("Restaurants", subCategories.getItemText(0));
      // Choosing a sub-category replaces the form; Pubs leaves only the name field, so its size is
      // 1.
      StartTest.choose(subCategories, 1); // Pubs: no attributes, the name field alone
      assertEquals(1, Emulator.waitFor(Form.class, 2000).size());
      assertEquals(Arrays.asList("The Red Lion", "The Plough"), names(search()));

      // The upper-case query still finds "The Plough". The query is cleared afterwards so the next
      // searches are not filtered by name.
      midlet.getQueryField().setString("PLOUGH");
      assertEquals(Arrays.asList("The Plough"), names(search()));
      midlet.getQueryField().setString("");

      // Back from the results returns to the group list; group 0 and Select then reopen the
      // sub-categories.
      midlet.commandAction(StartTest.field(midlet, "backCommand"), midlet.getResultScreen());
      StartTest.choose(midlet.getCountryScreen(), 0);
      midlet.commandAction(midlet.getSelectCommand(), Emulator.waitFor(Form.class, 2000));
      StartTest.choose(Emulator.waitFor(Screen.class, 2000), 0); // Restaurants: the cuisine
      form = Emulator.waitFor(Form.class, 2000);
      assertEquals(2, form.size());
      assertEquals(Arrays.asList("Spice of Ashbury", "Gino's"), names(search()));
      ((NamedChoiceGroup) form.get(1)).setSelectedIndex(1, true); // Italian
      assertEquals(Arrays.asList("Gino's"), names(search()));

      midlet.getQueryField().setString("Spice");
      // The name filter and the Italian attribute together match nothing, and the result list is
      // still shown, with no rows.
      assertEquals("no result: an empty list", 0, search().size());
      midlet.commandAction(StartTest.field(midlet, "backCommand"), midlet.getResultScreen());
      // The screen change after Back is polled for up to 2 s before the assertion.
      long end = System.currentTimeMillis() + 2000;
      while (Emulator.current() != midlet.getCountryScreen() && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      assertSame("Back leaves it", midlet.getCountryScreen(), Emulator.current());
   }
}
