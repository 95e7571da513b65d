/*
 * Checks that deploying the plug-in starts background threads and that stopping the host ends
 * them. Those threads are recognised as live threads named Timer- or pool-, the default names that
 * java.util.Timer and Executors' thread factories give.
 */
package com.allezo.b2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The web app starts the synchroniser and the settings timer; undeploying stops both. */
class StartStopTest extends HostTestBase {

    private static boolean timersRunning() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && (t.getName().startsWith("Timer-") || t.getName().startsWith("pool-")));
    }

    @Test
    void deployStartsAndUndeployStopsTheTimers() throws Exception {
        final String info = get(browser(null), plugin + "info.jsp");
        assertTrue(info.contains("Syncroniser started"), info);
        assertTrue(timersRunning());

        host.stop();
        host = null;
        // Waits at most 50 × 100 ms, about five seconds, for the threads to end after the host
        // stops.
        for (int i = 0; i < 50 && timersRunning(); i++) {
            Thread.sleep(100);
        }
        assertFalse(timersRunning());
    }
}
