/*
 * Keeps one address collection per alert category in an EnumMap. Every setter goes through set,
 * which turns null into an empty list, and getAddresses reads only the ALL_EVENTS entry.
 * getAddressesCategoryMap renames the enum keys to their names and includes only the categories
 * some setter has filled.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.iface.EmailManagerInterface.ALERT_CATEGORY;
import com.ibm.csm.common.results.RMCmdResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The e-mail addresses alerts are sent to, for each alert category (ALL_EVENTS for the addresses
 * that get every alert).
 */
public class EmailRecipientResult extends RMCmdResult {

    private static final long serialVersionUID = 1L;

    /**
     * EnumMap iterates in the enum's declaration order, which fixes the order of
     * getAddressesCategoryMap. A category missing here was never set, which differs from one set
     * to null and stored as an empty list.
     */
    private final Map<ALERT_CATEGORY, Collection<String>> addresses =
            new EnumMap<ALERT_CATEGORY, Collection<String>>(ALERT_CATEGORY.class);

    public EmailRecipientResult() {
        super();
    }

    public EmailRecipientResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    private void set(ALERT_CATEGORY category, Collection<String> list) {
        // Replaces any earlier collection for the category. The caller's collection is stored
        // itself, so later changes the caller makes to it show up here.
        addresses.put(category, list == null ? new ArrayList<String>() : list);
    }

    /**
     * @return the addresses that get every alert
     */
    public Collection<String> getAddresses() {
        Collection<String> all = addresses.get(ALERT_CATEGORY.ALL_EVENTS);
        // When ALL_EVENTS was never set, each call returns a new empty list that is not stored, so
        // adding to it changes nothing here; a set collection is returned live.
        return all == null ? new ArrayList<String>() : all;
    }

    public void setAddresses(Collection<String> list) {
        set(ALERT_CATEGORY.ALL_EVENTS, list);
    }

    /**
     * Sets the addresses of a category.
     */
    public void setAddresses(Collection<String> list, ALERT_CATEGORY category) {
        set(category, list);
    }

    /**
     * This and the setters below are the two-argument setAddresses with a fixed category, each
     * writing only its own entry.
     */
    public void setSess_state_change_addresses(Collection<String> list) {
        set(ALERT_CATEGORY.SESSION_STATE_CHANGE, list);
    }

    public void setSess_rpo_trigger_addresses(Collection<String> list) {
        set(ALERT_CATEGORY.SESSION_RPO_THRESHOLD_ALERTS, list);
    }

    public void setConfig_change_addresses(Collection<String> list) {
        set(ALERT_CATEGORY.CONFIGURATION_CHANGES, list);
    }

    public void setSevere_status_addresses(Collection<String> list) {
        set(ALERT_CATEGORY.UNEXPECTED_SEVERE_STATUS, list);
    }

    public void setComm_failure_addresses(Collection<String> list) {
        set(ALERT_CATEGORY.COMMUNICATION_FAILURES, list);
    }

    public void setActive_standby_connected_addresses(Collection<String> list) {
        set(ALERT_CATEGORY.ACTIVE_STANDBY_CONNECTED, list);
    }

    public void setActive_standby_disconnected_addresses(Collection<String> list) {
        set(ALERT_CATEGORY.ACTIVE_STANDBY_DISCONNECTED, list);
    }

    public void setScheduled_task_completed_addresses(Collection<String> list) {
        set(ALERT_CATEGORY.SCHEDULED_TASK_COMPLETED, list);
    }

    public void setScheduled_task_failed_addresses(Collection<String> list) {
        set(ALERT_CATEGORY.SCHEDULED_TASK_FAILED, list);
    }

    public void setPathing_addresses(Collection<String> list) {
        set(ALERT_CATEGORY.PATHING_ALERTS, list);
    }

    /**
     * @return category name (as ALERT_CATEGORY.valueOf reads it) to the addresses of the category
     */
    public Map<String, Collection<String>> getAddressesCategoryMap() {
        // LinkedHashMap keeps the EnumMap's order, and the values are the stored collections
        // themselves, not copies.
        Map<String, Collection<String>> map = new LinkedHashMap<String, Collection<String>>();
        for (Map.Entry<ALERT_CATEGORY, Collection<String>> e : addresses.entrySet()) {
            map.put(e.getKey().name(), e.getValue());
        }
        return map;
    }
}
