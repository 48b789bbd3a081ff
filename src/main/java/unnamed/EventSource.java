package unnamed;

import java.util.Vector;

/**
 * Base of the broadcasters: a listener list and the lock that is held while they are notified.
 */
public class EventSource {
   public final Vector listeners = new Vector();
   public final Lock lock = new Lock();

   public final void addListener(Object listener) {
      this.lock.acquire();
      this.listeners.addElement(listener);
      this.lock.release();
   }

   public final void removeListener(Object listener) {
      this.lock.acquire();
      this.listeners.removeElement(listener);
      this.lock.release();
   }

   /**
    * Re-entrant lock: the thread that holds it may acquire it again, e.g. when a listener adds
    * another listener while it is notified.
    */
   public static final class Lock {
      private Thread owner;
      private int count;

      public final synchronized void acquire() {
         Thread current = Thread.currentThread();
         while (this.owner != null && this.owner != current) {
            try {
               this.wait();
            } catch (InterruptedException e) {
            }
         }
         this.owner = current;
         ++this.count;
      }

      public final synchronized void release() {
         if (this.owner == Thread.currentThread() && --this.count == 0) {
            this.owner = null;
            this.notify();
         }
      }
   }
}
