/*
 * Logs that the server is running and sets a volatile flag so repeated signals return early; the
 * Glassfish counter raises that signal on its third count.
 */
package org.zeroturnaround.javarebel;

import java.util.Arrays;

public class StartupIntegration {
    private static final Logger log = LoggerFactory.getLogger("StartupIntegration");
    
    /**
     * Volatile so that the running state is visible to all threads.
     */
    private volatile static boolean running = false;

    @SuppressWarnings("UnusedDeclaration")
    public static final void fireServerRunning() {
        if (running) {
            // Already signaled
            return;
        }
        running = true;
        log.info("Server is now running.");
    }
    
    public static class Glassfish {
        /**
         * Starts at 3, so the third count() call reaches 0 and fires; any later calls go negative
         * and never match 0 again.
         */
        private static int counter = 3;
    
        @SuppressWarnings("UnusedDeclaration")
        public synchronized static void count() {
            counter--;
            if (log.isTraceEnabled()) {
                log.trace("Glassfish, ServerRunningLatch counter = "+counter+", "
                    + "touched from: "+Arrays.toString(Thread.currentThread().getStackTrace()));
            }
            if (counter == 0) {
                fireServerRunning();
            }
        }
        
    }
    
}
