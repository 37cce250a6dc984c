package com.ibm.replication.hw.xiv.event;

import com.ibm.replication.hw.xiv.BaseServicesImpl;
import com.ibm.replication.hw.xiv.ConnectionPool;
import com.ibm.replication.hw.xiv.ConnectionState;
import com.ibm.replication.hw.xiv.XIVClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.utils.ParseUtils;
import com.ibm.replication.hw.xiv.utils.XIVLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Polls the device's event log while listeners are registered (every {@code xiv.event.poll.millis},
 * default 5000) and hands them the events in order. The first poll only finds the end of the log;
 * a gap between the last index read and the next one read is reported as an
 * {@link EventLostEvent}. Connection state changes are delivered as {@link NodeConnectionEvent}s.
 */
public class EventServiceImpl extends BaseServicesImpl implements EventService {

    private static final long POLL_MILLIS = Long.getLong("xiv.event.poll.millis", 5000);

    private final XIVClient client;

    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

    private ScheduledExecutorService scheduler;

    /** Index of the last event read; below 0 until the first poll. */
    private long lastIndex = -1;

    /** Held for a whole poll so that an old and a new poller never poll at once. */
    private final Object pollLock = new Object();

    public EventServiceImpl(ConnectionPool pool, XIVClient client) {
        super(pool);
        this.client = client;
    }

    @Override
    public synchronized void addEventListener(EventListener listener) {
        listeners.add(listener);
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "XIV event poller");
                t.setDaemon(true);
                return t;
            });
            scheduler.scheduleWithFixedDelay(this::pollQuietly, 0, POLL_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void removeEventListener(EventListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * Called by the connection pool when a node connects or disconnects.
     */
    public synchronized void connectionStateChanged(ConnectionState state) {
        if (scheduler == null) {
            return;
        }
        final Event event = new NodeConnectionEvent(
            new EventMetaData(-1, null, null, null, client.getBoxSerialNumber()), state);
        scheduler.execute(() -> deliver(Collections.singletonList(event)));
    }

    private void pollQuietly() {
        synchronized (pollLock) {
            try {
                if (getConnectionPool().isConnected()) {
                    deliver(poll());
                }
            } catch (XIVException e) {
                XIVLogger.exception(this, "poll", e);
            } catch (RuntimeException e) {
                XIVLogger.exception(this, "poll", e);
            }
        }
    }

    /**
     * Reads the events after the last one read.
     */
    List<Event> poll() throws XIVException {
        Collection<Node> rows = executeCommand(new EventListCommand(lastIndex));
        List<Event> events = new ArrayList<Event>();
        String serial = client.getBoxSerialNumber();
        ParseUtils pu = new ParseUtils();
        boolean first = lastIndex < 0;
        for (Node row : rows) {
            long index = Long.parseLong(pu.getElementTagValue(row, "index", "value"));
            if (index <= lastIndex) {
                continue;
            }
            if (!first && index > lastIndex + 1) {
                events.add(new EventLostEvent(new EventMetaData(lastIndex + 1, null, null, null, serial)));
            }
            lastIndex = index;
            if (first) {
                continue;
            }
            EventType type;
            try {
                type = EventType.valueOf(pu.getElementTagValue(row, "code", "value"));
            } catch (IllegalArgumentException | NullPointerException e) {
                continue;
            }
            EventMetaData metaData = new EventMetaData(index, type,
                pu.getElementTagValue(row, "timestamp", "value"),
                pu.getElementTagValue(row, "severity", "value"), serial);
            try {
                Event event = type.getEventParser().parse(metaData, children(row));
                if (event != null) {
                    events.add(event);
                }
            } catch (RuntimeException e) {
                // One entry the parser cannot read does not hold back the others.
                XIVLogger.exception(this, "poll", e);
            }
        }
        return events;
    }

    private static Node[] children(Node row) {
        List<Node> nodes = new ArrayList<Node>();
        NodeList list = row.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            nodes.add(list.item(i));
        }
        return nodes.toArray(new Node[nodes.size()]);
    }

    private void deliver(List<Event> events) {
        if (events.isEmpty()) {
            return;
        }
        for (EventListener listener : listeners) {
            try {
                listener.events(events);
            } catch (RuntimeException e) {
                XIVLogger.exception(this, "deliver", e);
            }
        }
    }
}
