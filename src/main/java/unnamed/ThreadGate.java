/*
 * Provides a reader-writer lock: many threads may hold it shared at once, while an exclusive
 * holder runs alone. New shared requests wait whenever a writer holds the lock or is queued, and
 * exclusive requests queue in arrival order. The outer methods delegate to one Gate, and each
 * release must match an earlier acquire of the same kind, since the counters are not checked.
 */
package unnamed;

import java.util.Vector;

public class ThreadGate
{

    // Shared holders may run together; exclusive holders queue and run alone.
    private class Gate
    {

        public final synchronized void acquireShared()
        {
            // Waits if a writer holds the gate or one is queued, so a steady stream of readers
            // cannot keep a queued writer out.
            if(writers != 0 || queue.size() != 0)
            {
                waitingReaders++;
                // Remembers the wakeups generation. Only wakeReaders changes it, so spurious
                // returns from wait keep looping.
                int wakeup = wakeups;
                while(wakeup == wakeups)
                try
                {
                    // wakeReaders adds a waiter to readers before notifying, so the woken thread
                    // must not increment again. An interrupt keeps it waiting until wakeReaders
                    // has counted it.
                    wait();
                }
                catch(InterruptedException interruptedexception) { }
            } else
            {
                readers++;
            }
        }

        public final void acquireExclusive()
        {
            Object obj = new Object();
            // obj's monitor is held from before queueing until wait releases it. wakeNext must
            // lock obj to notify, so it cannot signal in that gap, and the wakeup is not lost.
            synchronized(obj)
            {
                synchronized(this)
                {
                    if(queue.size() == 0 && readers == 0 && writers == 0)
                    {
                        writers++;
                    } else
                    {
                        queue.addElement(obj);
                    }
                }
                // wakeNext takes the writer off the queue before it notifies it.
                while(queue.contains(obj))
                {
                    try
                    {
                        obj.wait();
                    }
                    catch(InterruptedException interruptedexception) { }
                }
            }
        }

        public final synchronized void releaseShared()
        {
            if(--readers == 0)
            {
                wakeNext();
            }
        }

        public final synchronized void releaseExclusive()
        {
            writers--;
            // Waiting readers go before queued writers. For example, writer A releases while
            // reader R waits and writer B is queued: readers becomes 1, R runs, and B stays queued
            // until R releases.
            if(waitingReaders > 0)
            {
                wakeReaders();
            } else
            {
                wakeNext();
            }
        }

        private void wakeReaders()
        {
            readers += waitingReaders;
            waitingReaders = 0;
            wakeups++;
            notifyAll();
        }

        private void wakeNext()
        {
            // The oldest queued writer is removed and counted in writers before it is notified, so
            // the woken thread finds its object gone from the queue and goes ahead without
            // counting itself.
            if(queue.size() > 0)
            {
                Object obj = queue.elementAt(0);
                queue.removeElementAt(0);
                writers++;
                synchronized(obj)
                {
                    obj.notify();
                }
            }
        }

        private final Vector queue = new Vector();
        private int readers;
        private int writers;
        private int waitingReaders;
        private int wakeups;

        Gate()
        {
            super();
            readers = 0;
            writers = 0;
            waitingReaders = 0;
        }
    }


    public ThreadGate()
    {
        waiters = new Gate();
    }

    public void acquireShared()
    {
        waiters.acquireShared();
    }

    public void releaseShared()
    {
        waiters.releaseShared();
    }

    public void acquireExclusive()
    {
        waiters.acquireExclusive();
    }

    public void releaseExclusive()
    {
        waiters.releaseExclusive();
    }

    private Gate waiters;
}
