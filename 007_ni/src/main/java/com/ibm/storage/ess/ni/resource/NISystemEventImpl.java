package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NISystemEvent;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NISystemEventID;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A system event: its type and severity, its parameters both as objects and as text, when it
 * happened, the storage unit and the resource it is about. The ID is given when the event is
 * stored.
 */
public class NISystemEventImpl extends NIResourceImpl implements NISystemEvent {
    private static final long serialVersionUID = 1L;

    private NISystemEventID id;
    private final int eventType;
    private int severity;
    private final Object[] parameters;
    private final String[] parameterStrings;
    private final Calendar time;
    private NIESSID essID;
    private Object resource;
    private boolean autoDeactivated;
    private boolean settingPreviousEventsInactiveNeededBeforeAddToDB;
    private Date lastUpdatedTime;

    /** An event without parameters, happening now. */
    public NISystemEventImpl(int eventType, int severity) {
        this(eventType, severity, new Object[0], new String[0]);
    }

    /** An event happening now. */
    public NISystemEventImpl(int eventType, int severity, Object[] parameters, String[] parameterStrings) {
        this(eventType, severity, parameters, parameterStrings, new Date());
    }

    public NISystemEventImpl(int eventType, int severity, Object[] parameters, String[] parameterStrings, Date time) {
        this.eventType = eventType;
        this.severity = severity;
        this.parameters = parameters;
        this.parameterStrings = parameterStrings;
        this.time = Calendar.getInstance();
        this.time.setTime(time);
    }

    public NISystemEventID getID() {
        return id;
    }

    public void setID(NISystemEventID id) {
        this.id = id;
    }

    public int getEventType() {
        return eventType;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public Object getParameter(int index) {
        return parameters[index];
    }

    public int getParameterNum() {
        return parameters.length;
    }

    /** The text of parameter i. */
    public String getFormattedParam(int i) {
        return parameterStrings[i];
    }

    public Calendar getTime() {
        return time;
    }

    public NIESSID getESSID() {
        return essID;
    }

    public void setESSID(NIESSID essID) {
        this.essID = essID;
    }

    /** The resource the event is about, such as a volume pair or a session. */
    public Object getResource() {
        return resource;
    }

    public void setResource(Object resource) {
        this.resource = resource;
    }

    /** The resource as text; empty when the event names none. */
    public String getResourcePlainText() {
        return resource == null ? "" : resource.toString();
    }

    /** No event is kept from the event log: every event is stored and shown. */
    public boolean isInternalEvent() {
        return false;
    }

    /** No event type names other types that it makes inactive. */
    public int[] getInactiveEvtTypes() {
        return null;
    }

    /** The short name of the time zone with the given ID at the given time, e.g. "CET" or "CEST". */
    public static String getTimeZoneInfo(String timeZoneID, long timeInMillis) {
        TimeZone zone = TimeZone.getTimeZone(timeZoneID);
        return zone.getDisplayName(zone.inDaylightTime(new Date(timeInMillis)), TimeZone.SHORT);
    }

    public boolean isAutoDeactivated() {
        return autoDeactivated;
    }

    public void setAutoDeactivated(boolean autoDeactivated) {
        this.autoDeactivated = autoDeactivated;
    }

    /** Whether the events this one makes inactive are to be marked so before it is stored. */
    public boolean isSettingPreviousEventsInactiveNeededBeforeAddToDB() {
        return settingPreviousEventsInactiveNeededBeforeAddToDB;
    }

    public void setSettingPreviousEventsInactiveNeededBeforeAddToDB(boolean needed) {
        this.settingPreviousEventsInactiveNeededBeforeAddToDB = needed;
    }

    public void setLastUpdatedTime(Date lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("NISystemEvent[ID " + id + ", type " + eventType + ", severity " + severity + ", " + time.getTime());
        for (int i = 0; i < parameterStrings.length; i++) {
            buf.append(i == 0 ? ": " : ", ").append(parameterStrings[i]);
        }
        if (lastUpdatedTime != null) {
            buf.append(", updated " + lastUpdatedTime);
        }
        return buf.append("]").toString();
    }
}
