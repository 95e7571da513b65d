/*
 * Runs synchronisation in the background: a single-threaded scheduler calls doSync one minute
 * after construction and every minute after that. doSync checks the settings in a fixed order,
 * records a status message for each reason to skip, and then delegates to GenericSynchronizer. One
 * shared instance is created and stopped through the synchronized GetInstance and StopInstance
 * methods.
 */
package com.allezo.b2;

import com.allezo.b2.genericSynchronizer.GenericSynchronizer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Synchroniser {
    private static Synchroniser instance = null;

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    private final GenericSynchronizer genericSynchronizer;

    private EesySettings eesySettings() {
        return EesySettings.getInstance();
    }

    public void doSync() {


        final EesySettings settings = EesySettings.getInstance();

        // A disabled connector returns before any status is recorded, so disabled runs leave no
        // trace.
        if (!settings.isConnectorEnabled()) {
            return;
        }

        settings.addSyncStatus("doSync()");

        if (!settings.isTimeForSyncing()) {
            settings.addSyncStatus("!isTimeForSyncing");
            return;
        }

        final String base = settings.getBase();

        if (base.equalsIgnoreCase("")) {
            settings.addSyncStatus("Empty base");
            return;
        }

        if (!settings.hasServerHostName()) {
            settings.addSyncStatus("No server host name available yet");
            return;
        }

        // The work is done only after the connector, timing, base URL and host name checks have
        // all passed.
        this.genericSynchronizer.doSync();

        settings.logOnEesySoftServer("Done");

        settings.addSyncStatus("Done");
    }

    public Synchroniser() {
        eesySettings().addSyncStatus("Syncroniser started");

        this.genericSynchronizer = new GenericSynchronizer();

        this.timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Runtime exceptions are caught here because an exception escaping a
                // scheduleAtFixedRate task cancels all its later runs. The stack trace is added to
                // the sync status and sent with logOnEesySoftServer; Errors are not caught.
                try {
                    doSync();
                } catch (final RuntimeException t) {
                    try {
                        final StringWriter sw = new StringWriter();
                        final PrintWriter pw = new PrintWriter(sw);
                        t.printStackTrace(pw);
                        pw.flush();

                        eesySettings().addSyncStatus("ERROR:");
                        eesySettings().addSyncStatus(t.toString() + "\n" + sw.toString());

                        eesySettings().logOnEesySoftServer(t.toString() + "\n" + sw.toString());
                    } catch (final RuntimeException t2) {
                        try {
                            eesySettings().addSyncStatus("ERROR2:");
                            eesySettings().addSyncStatus("Error in error logging");
                            eesySettings().logOnEesySoftServer("Error in error logging");
                        } catch (final RuntimeException t3) {
                        }
                    }
                }

            }
        }, 1, 1, TimeUnit.MINUTES);
    }

    public static synchronized Synchroniser GetInstance() {
        if (instance == null) {
            instance = new Synchroniser();
        }
        return instance;
    }

    public static synchronized void StopInstance() {
        if (instance != null) {
            // shutdown lets a running sync finish but stops later runs; clearing instance lets the
            // next GetInstance start a new scheduler.
            instance.timer.shutdown();
            instance = null;
        }
    }
}
