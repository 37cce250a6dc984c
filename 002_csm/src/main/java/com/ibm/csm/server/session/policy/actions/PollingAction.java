package com.ibm.csm.server.session.policy.actions;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

/**
 * A poller that runs work() again and again at a polling interval, on scheduler CSMPOLL, until
 * stopPolling. Its interval can be set per poller by the property
 * csm.polling.&lt;name&gt;, in seconds.
 */
public abstract class PollingAction implements Work, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String POLLING_PROPERTY_BASE = "csm.polling.";

    private final String sessionName;

    private final String sequenceName;

    private final String actionName;

    private final Map<String, Long> namedPollingValues = new HashMap<String, Long>();

    private long pollingInterval;

    private boolean scheduled = false;

    protected PollingAction(String actionName) {
        this(null, null, actionName);
    }

    protected PollingAction(String sessionName, String sequenceName, String actionName) {
        this.sessionName = sessionName;
        this.sequenceName = sequenceName;
        this.actionName = actionName;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public String getActionName() {
        return actionName;
    }

    protected String getPollingPropertyBase() {
        return POLLING_PROPERTY_BASE;
    }

    /**
     * @return the interval in milliseconds: the property, in seconds, when set, else the default,
     *         which is in milliseconds
     */
    protected long getPollingIntervalValue(String property, long defaultMillis) {
        long secs = CSMConfiguration.get(property, -1L);
        return secs > 0 ? secs * 1000L : defaultMillis;
    }

    /**
     * @return the interval in milliseconds: the property when set, else the default; both are in
     *         seconds
     */
    protected long getCurrentPollingIntervalValue(String property, long defaultSecs) {
        return CSMConfiguration.get(property, defaultSecs) * 1000L;
    }

    /** Keeps a named interval of this poller so that it can be shown. */
    protected void defineNamedPollingValue(String name, long value) {
        synchronized (namedPollingValues) {
            namedPollingValues.put(name, Long.valueOf(value));
        }
    }

    public Map<String, Long> getNamedPollingValues() {
        synchronized (namedPollingValues) {
            return Collections.unmodifiableMap(new HashMap<String, Long>(namedPollingValues));
        }
    }

    public long getPollingInterval() {
        return pollingInterval;
    }

    /** Sets the interval in milliseconds; a running poller goes on at the new interval. */
    protected synchronized void setPollingInterval(long millis) {
        boolean changed = millis != pollingInterval;
        pollingInterval = millis;
        if (scheduled && changed) {
            getSchedulerService().cancel(this);
            getSchedulerService().schedule(this, System.currentTimeMillis() + pollingInterval, pollingInterval);
        }
    }

    /** Starts polling: the first pass after one interval. */
    protected synchronized void schedule() {
        if (!scheduled) {
            scheduled = true;
            getSchedulerService().schedule(this, System.currentTimeMillis() + pollingInterval, pollingInterval);
        }
    }

    public synchronized void stopPolling() {
        if (scheduled) {
            scheduled = false;
            getSchedulerService().cancel(this);
        }
    }

    protected SchedulerService getSchedulerService() {
        return SchedulerService.getScheduler("CSMPOLL");
    }
}
