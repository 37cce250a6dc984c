package com.ibm.csm.server.session.events;

import java.util.LinkedList;

import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSHSIBDriver;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.Work;

/**
 * The state checks that device changes (a box reconnected, events lost) call for: a queue of
 * checks, one per driver at most, run one after another in the order queued on the thread
 * service CSMSEC.
 */
public class DeviceChangeEventStateCheckProcessor {

    /** A check of the states of one driver's pairs against the hardware. */
    public abstract static class Check {

        private final DriverIdentifier driverId;

        protected Check(DriverIdentifier driverId) {
            this.driverId = driverId;
        }

        public DriverIdentifier getDriverId() {
            return driverId;
        }

        /** Runs the check on the driver, if it is still there. */
        public void run() {
            DriverControl control = driverId.getDriverControl();
            if (control == null) {
                RMLog.log.trace(this, "run", "driver " + driverId + " no longer exists, no check");
                return;
            }
            run(control);
        }

        protected abstract void run(DriverControl control);

        @Override
        public boolean equals(Object o) {
            return o != null && o.getClass() == getClass() && driverId.equals(((Check) o).driverId);
        }

        @Override
        public int hashCode() {
            return driverId.hashCode();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + driverId + "]";
        }
    }

    /** Queries the hardware for the states of the driver's pairs. */
    public static class StateCheck extends Check {

        public StateCheck(DriverIdentifier driverId) {
            super(driverId);
        }

        @Override
        protected void run(DriverControl control) {
            control.stateCheck();
        }
    }

    /** The state check of a driver whose pairs z/OS HyperSwap manages. */
    public static class HSIBCheck extends Check {

        public HSIBCheck(DriverIdentifier driverId) {
            super(driverId);
        }

        @Override
        protected void run(DriverControl control) {
            if (control instanceof ESSHSIBDriver) {
                ((ESSHSIBDriver) control).hyperswapStateCheck();
            } else if (control instanceof ESSMMDriver) {
                ((ESSMMDriver) control).hyperswapStateCheck();
            } else {
                control.stateCheck();
            }
        }
    }

    private final LinkedList<Check> queue = new LinkedList<Check>();

    private boolean running = false;

    /**
     * @return true when the same check is queued and not started yet
     */
    public boolean contains(Check check) {
        synchronized (queue) {
            return queue.contains(check);
        }
    }

    /**
     * Queues the check, unless the same one is queued already.
     */
    public void add(Check check) {
        synchronized (queue) {
            if (queue.contains(check)) {
                return;
            }
            queue.add(check);
            if (running) {
                return;
            }
            running = true;
        }
        ThreadService.getThreadService("CSMSEC", RMLog.log).addWork(new Work() {
            @Override
            public void work() {
                processChecks();
            }
        });
    }

    private void processChecks() {
        while (true) {
            Check next;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    running = false;
                    return;
                }
                next = queue.removeFirst();
            }
            try {
                RMLog.log.trace(this, "processChecks", "running " + next);
                next.run();
            } catch (RuntimeException e) {
                RMLog.log.exception(this, "processChecks", e);
            }
        }
    }
}
