package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator without a display, in the test's own class loader, the way
 * start.sh starts it with one: MIDlet properties come from a JAD written for the test.
 */
final class Emulator {
   private Emulator() {
   }

   /**
    * properties are JAD lines such as "Service-URL: http://127.0.0.1:1234/nav".
    */
   static MainMidlet start(String... properties) throws IOException {
      // Each start writes its own temporary JAD, deleted when the JVM exits.
      File jad = File.createTempFile("navigator", ".jad");
      jad.deleteOnExit();
      FileWriter out = new FileWriter(jad);
      // Name, vendor and version are the attributes a JAD must have. MIDlet-1 names the class to
      // run.
      out.write("MIDlet-Name: Navigator\nMIDlet-Vendor: Local\nMIDlet-Version: 1.2.40\n"
            + "MIDlet-1: Navigator,,com.webraska.nav.midlet.MainMidlet\n");
      for (String line : properties) {
         out.write(line + "\n");
      }
      out.close();
      // With the system class loader, the MIDlet's classes are the test's own, so statics such as
      // MainMidlet.instance are shared.
      Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(),
            "com.webraska.nav.midlet.MainMidlet"});
      // This returns once any screen is shown.
      waitFor(Displayable.class, 10000);
      return MainMidlet.instance;
   }

   static Displayable current() {
      // Before the MIDlet or its display exists this is null, which waitFor treats as "not yet".
      return MainMidlet.instance == null || MainMidlet.instance.getDisplay() == null ? null
            : MainMidlet.instance.getDisplay().getCurrent();
   }

   /**
    * Waits until the screen shown is a type; fails the test after millis.
    */
   static <T> T waitFor(Class<T> type, long millis) {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         Displayable shown = current();
         if (type.isInstance(shown)) {
            return type.cast(shown);
         }
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
            // An interrupt ends the wait early, so the test fails rather than waiting on.
            break;
         }
      }
      throw new AssertionError("no " + type.getSimpleName() + " shown after " + millis + " ms, but " + current());
   }
}
