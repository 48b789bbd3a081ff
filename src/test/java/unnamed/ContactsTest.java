package unnamed;

import static org.junit.Assert.assertEquals;

import com.webraska.nav.midlet.MainMidlet;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Contacts in MainMidlet started headless, from the PIM stand-in's stubs/contacts.txt:
 * the contact picked shows its phone numbers and Call lists them to dial.
 */
public class ContactsTest {

   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      StartTest.skipSplash();
   }

   @Test(timeout = 30000)
   public void contactPickedShowsItsNumbersAndCallListsThem() throws Exception {
      MainMidlet.instance.showMainMenu();
      // Row 3 of the main menu opens the contact search.
      StartTest.choose((Screen) AddressSearchTest.waitForTitle(AppSettings.appName), 3);
      ContactSearchScreen contacts = Emulator.waitFor(ContactSearchScreen.class, 5000);
      // The second contact has no given name: it is left out and the loader goes on.
      long end = System.currentTimeMillis() + 5000;
      // The loader adds contacts in the background, so the list is polled for up to 5 s until it
      // holds all five.
      while (contacts.size() < 5 && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      assertEquals(5, contacts.size());
      contacts.keyPressed(':'); // past the keys of letters
      // Row 2 is Claire, as the form's first line then shows.
      StartTest.choose(contacts, 2);

      Form contact = Emulator.waitFor(Form.class, 5000);
      assertEquals("Claire", ((StringItem) contact.get(0)).getText());
      assertEquals("+33639980003", ((StringItem) contact.get(1)).getText());
      assertEquals("+441632960013", ((StringItem) contact.get(2)).getText());
      // The call command is private to MainMidlet and is sent as if chosen on the contact form.
      MainMidlet.instance.commandAction(StartTest.field(MainMidlet.instance, "callCommand"), contact);
      ItemListScreen call = Emulator.waitFor(ItemListScreen.class, 5000);
      assertEquals("Claire - Call", call.getTitle());
      // Row 1 of the call list is the contact's second number.
      assertEquals("+441632960013", call.getItemText(1));
   }

   /** A letter still pending when another key's letter is typed is kept in the search. */
   @Test(timeout = 30000)
   public void twoLettersTypedQuicklyBothSearch() throws Exception {
      MainMidlet.instance.showMainMenu();
      StartTest.choose((Screen) AddressSearchTest.waitForTitle(AppSettings.appName), 3);
      ContactSearchScreen contacts = Emulator.waitFor(ContactSearchScreen.class, 5000);
      // On the keypad, three presses of 2 give C and three of 5 give L. The 5 comes while C is
      // still pending.
      for (char key : "222555".toCharArray()) {
         contacts.keyPressed(key);
      }
      // This waits past the pending letter's delay, so that the last letter is part of the query
      // too.
      Thread.sleep(1000);
      assertEquals("Cl", contacts.query);
   }
}
