package unnamed;

import static org.junit.Assert.assertFalse;

import com.webraska.nav.midlet.MainMidlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The registration notice ends the program unless the server gives an id: Decline exits, and so
 * does a server answer of "0" (here the server refuses every device); the next start asks again.
 */
public class RegistrationGateTest {

   @Test
   public void declineOrRefusalEndsTheProgramAndTheNextStartAsksAgain() throws Exception {
      // The "registration|0" row makes the server answer every registration with "0", the refusal.
      navserver.NavServer server = navserver.NavServer.start(0, StartTest.dataFile("registration|0").getPath());
      try {
         Emulator.start("Service-URL: http://127.0.0.1:" + server.getPort() + "/nav");
         // Kept so that restart can wait until a different instance is running.
         MainMidlet running = MainMidlet.instance;
         StartTest.skipSplash();
         StartTest.press(Emulator.waitFor(AutoRegScreen.class, 5000), "declineCommand");
         // Decline is checked straight after the command, without waiting.
         assertFalse("Decline ends the MIDlet", MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);

         StartTest.restart(running);
         running = MainMidlet.instance;
         StartTest.skipSplash();
         StartTest.press(Emulator.waitFor(AutoRegScreen.class, 5000), "acceptCommand");
         // A refusal comes only after the server's answer, so the exit is polled for up to 10 s.
         long end = System.currentTimeMillis() + 10000;
         while (MIDletBridge.getCurrentMIDlet() instanceof MainMidlet && System.currentTimeMillis() < end) {
            Thread.sleep(20);
         }
         assertFalse("a refused registration ends the MIDlet", MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);

         StartTest.restart(running);
         StartTest.skipSplash();
         // The notice appears again: nothing from the refused registration was kept.
         Emulator.waitFor(AutoRegScreen.class, 5000);
      } finally {
         server.stop();
      }
   }
}
