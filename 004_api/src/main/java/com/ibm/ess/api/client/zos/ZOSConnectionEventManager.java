package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.client.zos.ip.ConnectionErrorReason;
import com.ibm.ess.api.client.zos.ip.ConnectionStatusListener;
import com.ibm.ess.api.tools.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The single aggregator of all z/OS connection status messages.
 * Objects interested in notification of a change in status must
 * register themselves with this class.
 *
 */
public class ZOSConnectionEventManager {

    private static final ZOSConnectionEventManager instance =
        new ZOSConnectionEventManager();

    /**
     * A synchronized set. Iterating it requires holding its lock, as triggerEvent does.
     */
    private Set<ConnectionStatusListener> listeners =
        Collections.synchronizedSet(new HashSet<ConnectionStatusListener>());

    /**
     * Read and written only inside triggerEvent while holding the listeners lock.
     */
    private ConnectionErrorReason lastReason = null;

    /**
     * Gets an instance of this class.  As a class only has
     * one instance, this method is a singleton.
     *
     * @return the singleton instance of this class.
     */
    public static ZOSConnectionEventManager getInstance() {
        return instance;
    }

    /**
     * @param listener The listener to notify of connection status changes
     */
    public void registerListener(ConnectionStatusListener listener) {
        // Registering the same listener twice has no extra effect.
        listeners.add(listener);
    }

    /**
     * Removes a previously registered listener.
     *
     * @param listener The listener to be removed
     */
    public void removeListener(ConnectionStatusListener listener) {
        if ( listener != null ) 
            listeners.remove(listener);
    }

    /**
     * Static method that allows any part of the API to report an event that it wants
     * the listeners to be aware of.  The work is simply handed off
     * to the singleton instance of this class.<br>
     * <br>
     * A new thread is created for each event so that the caller does not
     * block while the listeners are notified.
     *
     * @param reason
     */
    public static void eventOccurred(ConnectionErrorReason reason) {
        NotificationHelper helper = new NotificationHelper(reason);
        // One thread per event. Two events reported close together may reach listeners in either
        // order.
        new Thread(helper, "ZOSConnectionEventManager").start();
    }

    /**
     * @param reason Reason for status change
     */
    private void triggerEvent(ConnectionErrorReason reason) {
        // The lock is held across all callbacks. A listener that adds or removes listeners from
        // inside its callback breaks the iteration.
        synchronized (listeners) {
            // With no listeners the event is dropped and lastReason is left as it was.
            if (listeners.isEmpty()) {
                Logger.exit(this, "triggerEvent", "no listeners");
                return;
            } else {
                // Transitional states are never logged and do not change the last reason;
                // other states are logged only when they differ from the last one
                boolean logMessage;
                switch (reason) {
                case RECONNECTING:
                case CLOSED:
                case UPDATING:
                case CONNECTING:
                    logMessage = false;
                    break;
                case PATH_NOW_ACCESSIBLE:
                    lastReason = reason;
                    logMessage = true;
                    break;
                case CONNECTED:
                    lastReason = reason;
                    logMessage = false;
                    break;
                default:
                    // The first error after startup is not logged, because lastReason is null.
                    // After that, an error is logged only when it differs from the previous one.
                    // For example: null to X is not logged, X to Y is logged, Y to Y is not
                    // logged.
                    logMessage = lastReason != null
                            && lastReason != reason;
                    lastReason = reason;
                }

                Logger.info(this,  "triggerEvent", "Event with status:" + reason);

                for (ConnectionStatusListener listener : listeners) {
                    listener.connectionStatusChanged(reason);
                    if (logMessage) {
                        listener.logConnectionStatusChanged(reason);
                    }
                }
            }
        }
    }

    /**
     * Little helper class just to get bits of work off the
     * calling thread and onto a notification thread.
     *
     */
    private static class NotificationHelper implements Runnable {

        private final ConnectionErrorReason reason;

        public NotificationHelper(ConnectionErrorReason reason) {
            this.reason = reason;
        }

        /**
         * Calls the notification method.
         */
        @Override
        public void run() {
            getInstance().triggerEvent(reason);
        }
    }
}
