package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NISessionID;

import java.io.Serializable;

/**
 * The state of a Global Mirror (asynchronous PPRC) session changed on its master.
 */
public interface NIAsyncPPRCEvent extends NIEvent {
    /** What happened, e.g. 209, 210, 214. */
    int getEventType();

    NISessionID getSessionID();

    NIESSID getMasterESSID();

    int getAsyncPPRCState();

    /** Why the last consistency group failed to form. */
    NICGFailureInfo getMostRecentCGFailureInfo();

    /**
     * The most recent consistency group failure of a session: its status and the LSS, on the
     * storage unit named by type, plant and sequence, where it failed.
     */
    class NICGFailureInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        private final int status;
        private final int failingLSS;
        private final String controlUnitType;
        private final String plantOfManufacture;
        private final String essSequence;

        public NICGFailureInfo(int status, int failingLSS, String controlUnitType, String plantOfManufacture, String essSequence) {
            this.status = status;
            this.failingLSS = failingLSS;
            this.controlUnitType = controlUnitType;
            this.plantOfManufacture = plantOfManufacture;
            this.essSequence = essSequence;
        }

        public int getStatus() {
            return status;
        }

        public int getFailingLSS() {
            return failingLSS;
        }

        public String getControlUnitType() {
            return controlUnitType;
        }

        public String getPlantOfManufacture() {
            return plantOfManufacture;
        }

        public String getESSSequence() {
            return essSequence;
        }
    }
}
