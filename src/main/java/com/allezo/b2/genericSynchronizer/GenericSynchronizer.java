/*
 * Runs one synchronization pass with the Eesy instance client. It takes the lock named in the
 * settings, tells the server the connector is ready, executes the waiting instructions in list
 * order, delivers each response under its instruction's id, and records the count in the sync
 * status.
 */
package com.allezo.b2.genericSynchronizer;

import com.allezo.b2.EesyInstanceClient;
import com.allezo.b2.EesySettings;

import java.util.List;

public class GenericSynchronizer {

    /**
     * Takes the sync lock, tells the server it is ready, answers each waiting instruction and releases the lock.
     */
    public void doSync() {
        final EesySettings settings = EesySettings.getInstance();
        final EesyInstanceClient client = settings.getEesyInstance();

        // When the lock is not acquired, nothing is sent to the server and only a status line is
        // recorded.
        if (!client.acquireLock(settings.getSyncLockKey())) {
            settings.addSyncStatus("Sync lock is held by another connector");
            return;
        }
        try {
            client.connectorReady();
            final List<Instruction> instructions = client.waitingInstructions();
            for (final Instruction instruction : instructions) {
                // If an execute or delivery throws, the remaining instructions are skipped and no
                // count status is added, but the finally block still releases the lock.
                client.deliverResponse(instruction.getId(), instruction.execute());
            }
            settings.addSyncStatus("Instructions answered: " + instructions.size());
        } finally {
            client.releaseLock();
        }
    }
}
