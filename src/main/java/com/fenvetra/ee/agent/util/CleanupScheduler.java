/*
 * A daemon thread waits on a private monitor until the shared timeout has passed, then calls
 * AbstractCache.expireAll and waits again. Another thread calls reschedule to end the current
 * wait, so the loop reads the timeout afresh.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.spi.ServiceHandler;

// The shared background cleanup: every AbstractCache.getTimeout() milliseconds it expires the entries of all caches.
class CleanupScheduler extends Thread {
   private final Object monitor = new Object();
   private boolean rescheduled;

   CleanupScheduler(ServiceHandler handler, CleanupConfig config) {
      // As a daemon it does not keep the JVM running after the other threads end.
      this.setDaemon(true);
   }

   @Override
   public void run() {
      while(true) {
         synchronized(this.monitor) {
            this.rescheduled = false;
            long deadline = System.currentTimeMillis() + AbstractCache.getTimeout();

            // wait can return early on a notify or a spurious wakeup, so the time left is
            // recomputed against the fixed deadline.
            for(long left = deadline - System.currentTimeMillis(); left > 0L && !this.rescheduled; left = deadline - System.currentTimeMillis()) {
               try {
                  this.monitor.wait(left);
               } catch(InterruptedException e) {
                  // An interrupt ends the thread for good.
                  return;
               }
            }

            if(this.rescheduled) {
               // Starts a new wait, which reads the changed timeout.
               continue;
            }
         }

         // Called outside the monitor, so reschedule does not block while the expiry runs.
         AbstractCache.expireAll();
      }
   }

   // starts the current wait again with the new timeout
   void reschedule() {
      synchronized(this.monitor) {
         this.rescheduled = true;
         this.monitor.notifyAll();
      }
   }
}
