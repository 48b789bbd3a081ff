package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.webraska.nav.midlet.MainMidlet;

import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import navserver.NavServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Address search from the Navigation screen, in MainMidlet started headless against the
 * replacement server: a departure typed as a free-text line and a destination typed as fields,
 * each geocoded and carried by the route request; no match and several matches; after a restart,
 * the fields typed again and the destinations in My files, picked there for the Navigation screen;
 * either of them changed behind the store's checksum is caught.
 * The last two tests need the routes of the first two.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddressSearchTest {
   private static NavServer server;

   @BeforeClass
   public static void start() throws Exception {
      server = NavServer.start(0, "stubs/navserver/navdata.txt");
      Emulator.start("Service-URL: http://127.0.0.1:" + server.getPort() + "/nav");
      StartTest.skipSplash();
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   /** Opens the Navigation screen from the main menu, then the address form of a command. */
   private static Form addressForm(String command, String title) throws Exception {
      MainMidlet.instance.showMainMenu();
      StartTest.choose((Screen) waitForTitle(AppSettings.appName), 0);
      press(waitForTitle("Navigation"), command);
      return (Form) waitForTitle(title);
   }

   /** Types line, number, street, city and country into the form and presses Search. */
   private static void search(Form form, String... values) throws Exception {
      for (int i = 0; i < values.length; i++) {
         ((TextField) form.get(i)).setString(values[i]);
      }
      press(form, "searchCommand");
   }

   private static void press(Displayable screen, String command) throws Exception {
      MainMidlet.instance.commandAction(StartTest.field(MainMidlet.instance, command), screen);
   }

   static Displayable waitForTitle(String title) throws InterruptedException {
      long end = System.currentTimeMillis() + 10000;
      while (!title.equals(Emulator.current().getTitle()) && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      assertEquals(title, Emulator.current().getTitle());
      return Emulator.current();
   }

   @Test(timeout = 60000)
   public void a_freeTextDepartureAndFieldsDestinationAreGeocodedAndRouted() throws Exception {
      search(addressForm("departureCommand", "Departure"), "5 The Green, Little Ashbury", "", "", "", "Royaume-Uni");
      waitForTitle("Navigation");
      search(addressForm("addressCommand", "Destination"), "", "12", "high street", "Ashbury", "United Kingdom");
      Displayable navigation = waitForTitle("Navigation");
      Map<String, String> geo = server.lastRequests.get("geo");
      assertEquals("12|high street|Ashbury|GB", geo.get("number") + "|" + geo.get("street") + "|" + geo.get("city") + "|" + geo.get("country"));
      press(navigation, "goCommand");

      long end = System.currentTimeMillis() + 10000;
      while (!server.lastRequests.containsKey("routecorridor") && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      // The Green runs north from 51.42000 (no. 1 to 16); High Street east from -1.30300 (1 to 48).
      Map<String, String> route = server.lastRequests.get("routecorridor");
      assertEquals("5142080|-127000", fixed(route.get("departurelatlon")));
      assertEquals("5140000|-130160", fixed(route.get("arrivallatlon")));
      Emulator.waitFor(GpsManager.MapCanvas.class, 10000); // the route's guidance, stopped
      while (RouteCalculator.session == null) {
         Thread.sleep(20); // set once the guidance's constructor returns
      }
      RouteCalculator.session.stop();
   }

   /** "lat|lon" in degrees as 1e-5 degree integers. */
   private static String fixed(String latLon) {
      String[] parts = latLon.split("\\|");
      return Math.round(Double.parseDouble(parts[0]) * 1e5) + "|" + Math.round(Double.parseDouble(parts[1]) * 1e5);
   }

   @Test(timeout = 30000)
   public void b_unknownStreetReportsNoAddressAndSeveralAreListed() throws Exception {
      Form form = addressForm("addressCommand", "Destination");
      search(form, "", "3", "Nowhere Street", "Ashbury", "GB");
      assertEquals("No address found.", ((Alert) Emulator.waitFor(Alert.class, 10000)).getString());

      search(form, "", "", "Lane", "Ashbury", "GB");
      Screen list = (Screen) waitForTitle("Address");
      assertEquals(2, list.size());
      StartTest.choose(list, 1);
      waitForTitle("Navigation");
      assertEquals(5139750, MainMidlet.state.destination.latitude); // Back Lane from its first number
      assertEquals(-129700, MainMidlet.state.destination.longitude);
   }

   @Test(timeout = 60000)
   public void c_destinationRoutedToIsInMyFilesAfterARestart() throws Exception {
      MainMidlet running = MainMidlet.instance;
      running.exit();
      StartTest.restart(running);
      StartTest.skipSplash();
      Form form = addressForm("addressCommand", "Destination");
      String[] shown = new String[5];
      for (int i = 0; i < shown.length; i++) {
         shown[i] = ((TextField) form.get(i)).getString();
      }
      assertEquals("[, , Lane, Ashbury, United Kingdom]", java.util.Arrays.toString(shown));

      press(form, "backCommand");
      press(waitForTitle("Navigation"), "filesCommand");
      MenuItem files = (MenuItem) waitForTitle("My files");
      // A row shows its first line here.
      assertEquals("Back Lane RG17 1AF,", files.getItemText(0));
      assertEquals("12 High Street RG17", files.getItemText(1));
      StartTest.choose(files, 1);
      waitForTitle("Navigation");
      assertEquals(-130160, MainMidlet.state.destination.longitude);
   }

   @Test
   public void d_anyRecentAddressChangedBehindTheStoresChecksumIsCaught() throws Exception {
      String name = RecordStoreManager.PREVIOUS_ADDRESSES_KEY;
      RecordStore store = RecordStore.openRecordStore(name, false);
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      int[] ids = {records.nextRecordId(), records.nextRecordId()};
      assertFalse(records.hasNextElement());
      for (int id : ids) {
         byte[] kept = store.getRecord(id), changed = kept.clone();
         changed[changed.length - 1]++;
         store.setRecord(id, changed, 0, changed.length);
         assertFalse("record " + id, MainMidlet.storeRegistry.verify(name));
         store = RecordStore.openRecordStore(name, false); // verify closes it
         store.setRecord(id, kept, 0, kept.length);
         assertTrue(MainMidlet.storeRegistry.verify(name));
         store = RecordStore.openRecordStore(name, false);
      }
      store.closeRecordStore();
   }
}
