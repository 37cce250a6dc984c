package com.ibm.csm.server.session.notification;

import java.util.HashMap;
import java.util.Map;

import com.ibm.csm.server.session.notification.snmp.SnmpNotificationInfo;

/**
 * One alert of the repository: the data server's condition, the SNMP trap, the TEC event and the
 * message it is sent as, and the least number of seconds between two alerts of the same key.
 */
public class AlertNotificationInfo {

    private final short alertCondition;

    private final SnmpNotificationInfo snmpInfo;

    private final TECEventInfo tecEventInfo;

    private final MsgNotificationInfo msgInfo;

    private final long minIntervalMillis;

    /** Last time an alert was sent, by throttle key (a null key is kept too). */
    private final Map<String, Long> lastSentMillis = new HashMap<String, Long>();

    public AlertNotificationInfo(short alertCondition, SnmpNotificationInfo snmpInfo,
            TECEventInfo tecEventInfo, MsgNotificationInfo msgInfo, int minIntervalSecs) {
        this.alertCondition = alertCondition;
        this.snmpInfo = snmpInfo;
        this.tecEventInfo = tecEventInfo;
        this.msgInfo = msgInfo;
        this.minIntervalMillis = minIntervalSecs * 1000L;
    }

    public short getAlertCondition() {
        return alertCondition;
    }

    public SnmpNotificationInfo getSnmpInfo() {
        return snmpInfo;
    }

    public TECEventInfo getTECEventInfo() {
        return tecEventInfo;
    }

    public MsgNotificationInfo getMsgInfo() {
        return msgInfo;
    }

    /**
     * @return true when an alert of this key was sent less than the interval before currTime
     */
    public synchronized boolean notEnoughTimeElapsed(String key, long currTime) {
        Long last = lastSentMillis.get(key);
        return minIntervalMillis > 0 && last != null && currTime - last.longValue() < minIntervalMillis;
    }

    public synchronized void updateLastSentMillis(String key, long millis) {
        lastSentMillis.put(key, Long.valueOf(millis));
    }
}
