package com.ibm.svc.gui.events;

import com.ibm.evo.events.ClientConsumableEvent;
import com.ibm.evo.json.annotations.JSONSerializable;

/**
 * Snapshot of three connection health values sent to clients on the CONNECTION_STATUS topic.
 */
public class ConnectionStatusEvent extends ClientConsumableEvent
{
    private static final long serialVersionUID = 1L;

    @JSONSerializable
    private ConnectionStatus externalStorage = null;

    @JSONSerializable
    private ConnectionStatus internalStorage = null;

    @JSONSerializable
    private ConnectionStatus remotePartnerships = null;

    @JSONSerializable
    private boolean ccuInProgress = false;

    /**
     * The ConnectionStatus class communicates the individual health of an object, the index is set
     * so that it is possible to indicate a worse status than another, the higher the index of the
     * status, the worse the status
     */
    public enum ConnectionStatus
    {
        /**
         * The index orders severity and worstStatus relies on it, so a new value needs an index
         * placed by how bad it is.
         */
        Normal(0), Degraded(1), Error(2);

        ConnectionStatus(int i)
        {
            index = i;
        }

        @Override
        public String toString()
        {
            // Serialises as the index, not the name, e.g. Degraded gives "1".
            return index + "";
        }

        private int index;

        public int getIndex()
        {
            return index;
        }

        /**
         * Compare the status of two status and return the greater of the two e.g
         * Normal.worstStatus(Degraded) -> Degraded, Normal.worstStatus(Error) -> Error
         * 
         * @param otherStatus
         *            The status to compare to the current status
         * @return the worst of the two status
         */
        public ConnectionStatus worstStatus(ConnectionStatus otherStatus)
        {
            return worstStatus(this, otherStatus);
        }

        /**
         * Compare two status and return the greater of the status
         * 
         * @param status1
         *            The first status
         * @param status2
         *            The second status
         * @return the worst of the two status
         */
        public static ConnectionStatus worstStatus(ConnectionStatus status1, ConnectionStatus status2)
        {
            // On equal indices status2 is returned, which is the same constant. A null argument
            // throws NullPointerException.
            if (status1.index > status2.index)
            {
                return status1;
            }
            return status2;
        }
    }

    /**
     * Arguments are internal, then external, unlike the field order. Both have the same type, so a
     * swap still compiles.
     */
    public ConnectionStatusEvent(ConnectionStatus internalStorage, ConnectionStatus externalStorage,
            ConnectionStatus remotePartnerships)
    {
        super(ClientConsumableEvent.Topic.CONNECTION_STATUS, null);
        this.internalStorage = internalStorage;
        this.externalStorage = externalStorage;
        this.remotePartnerships = remotePartnerships;
        this.ccuInProgress = false;
        this.singleton = true;
    }

    public ConnectionStatus getExternalStorage()
    {
        return externalStorage;
    }

    public ConnectionStatus getInternalStorage()
    {
        return internalStorage;
    }

    public ConnectionStatus getRemotePartnerships()
    {
        return remotePartnerships;
    }

    public boolean getCcuInProgress()
    {
        return ccuInProgress;
    }
}
