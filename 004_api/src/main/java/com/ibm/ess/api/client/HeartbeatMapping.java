package com.ibm.ess.api.client;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.HeartbeatHelper;
import com.ibm.ess.api.tools.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Maintains the mapping of the sessions to the LSS instances and how often those sessions and
 * LSS instances have heartbeat communication with the ESS API server.
 */
final class HeartbeatMapping {

    /**
     * Provide Heartbeat LSS mapping against ESS Server updates.
     */
    private final HeartbeatMonitor heartbeatMon;

    /**
     * The HB client mapping used for the management for each ESS session and it's mapped LSSs.
     */
    private final List<CcwHeartbeatClient> clientMappingList;

    /**
     * Default Constructor.
     * @param heartbeatMon Monitor that receives the heartbeat mapping and timeout updates
     */
    public HeartbeatMapping(HeartbeatMonitor heartbeatMon) {
        // The monitor receives the mapping and timeout updates from reconnectEvent,
        // resendClientFreezeTimeout and the timeout rescans.
        this.heartbeatMon = heartbeatMon;
        this.clientMappingList = new ArrayList<>(16);
    }

    /**
     * After a reconnection, send all session LSS mappings of the client to the heartbeat monitor
     * so that they are reinitialized.
     * @param apiClient ESS API Client
     */
    public final synchronized void reconnectEvent(ESSAPIClient apiClient) {
        Logger.entry(this, "reconnectEvent(ESSAPIClient)",
            "Reconnection event has been received");

        //Create a dummy heartbeat client to attempt to identify the client associated with the
        // current client for the heartbeat mapping
        CcwHeartbeatClient hbClient = new CcwHeartbeatClient(apiClient, -1);

        //Look up the stored heartbeat client for this API client
        int index = clientMappingList.indexOf(hbClient);
        // The -1 is only passed to the constructor. Equality uses apiClient alone, so the stored
        // entry is found and its values are read after get.
        if (index >= 0) {
            hbClient = clientMappingList.get(index);

            // Both lists are filled together in the loop below, so their lengths always match.
            List<String> sessionNameList = new ArrayList<>(64);
            List<LssCommandMapping> lssMappingList = new ArrayList<>(64);

            int sessionArrLen = hbClient.sessions.size();
            for (int i = 0; i < sessionArrLen; ++i) {
                CcwSessionMappings sessionMappings = hbClient.sessions.get(i);

                int lssArrLen = sessionMappings.mapping.size();
                for (int lss = 0; lss < lssArrLen; ++lss) {
                    LssCommandMapping lssMappings = sessionMappings.mapping.get(lss);

                    sessionNameList.add(sessionMappings.mappingSessionName);
                    lssMappingList.add(lssMappings);
                }
            }
            String[] sessionName = sessionNameList.toArray(
                new String[sessionNameList.size()]);
            LssCommandMapping[] lssMapping = lssMappingList.toArray(
                new LssCommandMapping[lssMappingList.size()]);

            Logger.info(this, "reconnectEvent(ESSAPIClient)",
                new StringBuffer().append("Sending ").append(sessionNameList.size())
                    .append(" session LSS mappings to be reinitialized").toString());
            // The two arrays are parallel: entry i of sessionName belongs to entry i of
            // lssMapping. A session name repeats once per mapping. Example: S1 with two mappings
            // and S2 with one give [S1, S1, S2]. Sessions without mappings add nothing, and dead
            // mappings are sent as well.
            heartbeatMon.addHeartbeatMapping(apiClient, sessionName, lssMapping,
                hbClient.clientFreezeTimeoutSecs);
        }

        Logger.exit(this, "reconnectEvent(ESSAPIClient)",
            "Reconnection event has completed processing");
    }

    /**
     * Set the LSS availability for a particular client.  The sessions of LSS mappings that became
     * unavailable are collected in a dead list, and the session and client availability is then
     * updated accordingly.
     * @param apiClient ESS API Client
     * @param isAlive Indicator if the LSS is alive or dead
     * @param lssArr An integer array identifying the LSS instances affected by the event.
     */
    public final synchronized void lssAvailabilityEvent(ESSAPIClient apiClient,
        boolean isAlive, int[] lssArr) {
        // The trace string is built once so that the entry and exit logs show the same text.
        // apiClient must be non-null here.
        String traceStr = new StringBuffer()
            .append("apiClient=").append(apiClient.toString())
            .append(", isAlive=").append(isAlive)
            .append(", lssArr=").append(ByteArrayConverter.buildStringFromArray(lssArr))
            .toString();
        Logger.entry(this, "lssAvailabilityEvent()",
            new StringBuffer().append("Entry for LSS availability event: ").append(traceStr)
                .toString());

        //Create a dummy heartbeat client to attempt to identify the client associated
        // with the current client for the heartbeat mapping
        CcwHeartbeatClient hbClient = new CcwHeartbeatClient(apiClient, -1);

        //Look up the stored heartbeat client for this API client
        int index = clientMappingList.indexOf(hbClient);
        if (index >= 0) {
            Logger.debug(this, "lssAvailabilityEvent()", "Updating LSS availability");

            hbClient = clientMappingList.get(index);
            List<String> sessionNameDeadList = new ArrayList<>(64);

            int sessionArrLen = hbClient.sessions.size();
            boolean hadChange = false;
            for (int i = 0; i < sessionArrLen; ++i) {
                CcwSessionMappings sessionMappings = hbClient.sessions.get(i);

                int lssArrLen = sessionMappings.mapping.size();
                for (int lss = 0; lss < lssArrLen; ++lss) {
                    LssCommandMapping lssMappings = sessionMappings.mapping.get(lss);

                    // Arrays.binarySearch is only defined for an array sorted in ascending order,
                    // so lssArr must arrive sorted. A match uses the source LSS number alone, so
                    // it hits this client's mappings on every source box that has that number.
                    if (Arrays.binarySearch(lssArr, lssMappings.sourceLogicalSubsystem) >= 0) {
                        if (lssMappings.isAlive != isAlive) {
                            hadChange = true;
                            lssMappings.isAlive = isAlive;
                            Logger.info(this, "lssAvailabilityEvent()",
                                new StringBuffer()
                                    .append("LSS ").append(lssMappings.sourceLogicalSubsystem)
                                    .append(" on ").append(lssMappings.sourceBoxName)
                                    .append(" is set to isAlive=").append(isAlive)
                                    .append(" for session ")
                                    .append(sessionMappings.mappingSessionName)
                                    .append(" on ESS server ").append(apiClient.toString())
                                    .toString());

                            //If the LSS is now dead, add its session to the session dead list
                            if (!lssMappings.isAlive
                                && !sessionNameDeadList.contains(
                                sessionMappings.mappingSessionName)) {
                                sessionNameDeadList.add(sessionMappings.mappingSessionName);
                            }
                        }
                    }
                }
            }

            // Nothing is recomputed unless at least one LSS flag flipped, in either direction.
            if (hadChange) {
                updateLssAvailability(sessionNameDeadList);
            }
        }

        Logger.exit(this, "lssAvailabilityEvent()",
            new StringBuffer().append("Exit for LSS availability event: ").append(traceStr)
                .toString());
    }

    /**
     * Update the availability of all clients and their sessions by processing the sessions for
     * each client and the LSS mappings associated with those sessions, until nothing changes.
     * @param sessionNameDeadList Session name dead list; sessions that have an associated LSS
     *     mapping that is offline are added to it
     */
    protected final synchronized void updateLssAvailability(List<String> sessionNameDeadList) {
        // This list starts empty on every call. Clients are matched by apiClient equality, and the
        // session names it leads to are added to the caller's list.
        List<CcwHeartbeatClient> clientDeadList = new ArrayList<>(16);

        boolean hadChange = true;
        // The loop repeats until a full pass over all clients changes nothing. Both dead lists
        // only grow during the call, and the flags follow from them and from the unchanged LSS
        // flags, so the passes settle.
        while (hadChange) {
            Logger.debug(this, "updateLssAvailability()", "Checking session availability");
            hadChange = false;

            int clientArrLen = clientMappingList.size();
            for (int client = 0; client < clientArrLen; ++client) {
                CcwHeartbeatClient hbClient = clientMappingList.get(client);

                boolean allSessionsAlive = true;

                int sessArrLen = hbClient.sessions.size();
                for (int sessIdx = 0; sessIdx < sessArrLen; ++sessIdx) {
                    CcwSessionMappings sessionMappings = hbClient.sessions.get(sessIdx);

                    boolean allLssMappingsAlive = true;

                    int lssArrLen = sessionMappings.mapping.size();
                    for (int lss = 0; lss < lssArrLen; ++lss) {
                        LssCommandMapping lssMappings = sessionMappings.mapping.get(lss);

                        if (!lssMappings.isAlive) {
                            Logger.debug(this, "updateLssAvailability()",
                                new StringBuffer()
                                    .append("LSS mapping ").append(lssMappings.toString())
                                    .append(" is dead")
                                    .toString());
                            allLssMappingsAlive = false;

                            if (sessionMappings.isAlive) {
                                Logger.debug(this, "updateLssAvailability()",
                                    new StringBuffer()
                                        .append("Session ").append(sessionMappings.toString())
                                        .append(" is marked as dead due to LSS mapping ")
                                        .append(lssMappings.toString()).toString());
                                sessionMappings.isAlive = false;
                                hadChange = true;
                            }
                        }
                    }

                    // Any session with a dead mapping joins the dead list, including one that was
                    // already dead before this event.
                    if (!allLssMappingsAlive) {
                        if (!sessionNameDeadList.contains(sessionMappings.mappingSessionName)) {
                            Logger.debug(this, "updateLssAvailability()",
                                new StringBuffer()
                                    .append("Session ").append(sessionMappings.toString())
                                    .append(" has been added to the dead list").toString());
                            sessionNameDeadList.add(sessionMappings.mappingSessionName);
                        }
                    }

                    // A session only comes back when every one of its mappings is alive. Its
                    // membership in the dead list does not affect this flag.
                    if (allLssMappingsAlive && !sessionMappings.isAlive) {
                        Logger.debug(this, "updateLssAvailability()",
                            new StringBuffer()
                                .append("All LSS mappings alive for Session ")
                                .append(sessionMappings.toString()).append("; marking as alive")
                                .toString());
                        sessionMappings.isAlive = true;
                        hadChange = true;
                    }

                    if (!sessionMappings.isAlive) {
                        allSessionsAlive = false;
                    }

                    // The dead list holds session names, not session objects. A name that is dead
                    // on one client therefore marks every client holding a session of that name as
                    // dead. That client's other session names then join the list, and the next
                    // pass spreads them further.
                    if (sessionNameDeadList.contains(sessionMappings.mappingSessionName)) {
                        Logger.debug(this, "updateLssAvailability()",
                            new StringBuffer()
                                .append("Session ").append(sessionMappings.toString())
                                .append(" is in the dead list").toString());
                        //The session is in the dead list, so the client is marked as dead
                        if (hbClient.isAlive) {
                            hbClient.isAlive = false;
                            hadChange = true;
                        }

                        //If not in the client dead list, add it so that all sessions for the
                        // client end up in the session dead list
                        if (!clientDeadList.contains(hbClient)) {
                            Logger.debug(this, "updateLssAvailability()",
                                new StringBuffer()
                                    .append("Adding client ").append(hbClient.toString())
                                    .append("to dead list due to session ")
                                    .append(sessionMappings.toString()).append(" being in the dead list")
                                    .toString());
                            clientDeadList.add(hbClient);
                            // Adding a client forces another pass, so its remaining sessions are
                            // pushed onto the session dead list below.
                            hadChange = true;
                        }
                    } else if (clientDeadList.contains(hbClient)) {
                        Logger.debug(this, "updateLssAvailability()",
                            new StringBuffer()
                                .append("Client ").append(hbClient.toString())
                                .append(" is in the dead list; add the session ")
                                .append(sessionMappings.toString()).toString());

                        //The client is in the dead list, so its session is added to the session
                        // dead list as well
                        if (!sessionNameDeadList.contains(sessionMappings.mappingSessionName)) {
                            sessionNameDeadList.add(sessionMappings.mappingSessionName);
                        }

                        // Another pass is forced so that other clients sharing this session name
                        // are also found dead.
                        hadChange = true;
                    }
                }

                // This records the result of this pass for the client, separate from its alive
                // flag.
                if (allSessionsAlive != hbClient.allSessionsAlive) {
                    hbClient.allSessionsAlive = allSessionsAlive;
                }

                if (allSessionsAlive) {
                    Logger.debug(this, "updateLssAvailability()",
                        new StringBuffer()
                            .append("All sessions are alive for client ")
                            .append(hbClient.toString()).toString());
                    //If all sessions for the client are alive, then mark the client as alive
                    // assuming that the client itself is not in the client dead list
                    if (!hbClient.isAlive && !clientDeadList.contains(hbClient)) {
                        Logger.debug(this, "updateLssAvailability()",
                            new StringBuffer()
                                .append("Marking client ").append(hbClient.toString())
                                .append(" as alive").toString());
                        hbClient.isAlive = true;
                        hadChange = true;
                    }
                } else if (hbClient.isAlive) {
                    //If not all sessions are alive and the client is marked as alive, then set
                    // the client as dead
                    Logger.debug(this, "updateLssAvailability()",
                        new StringBuffer()
                            .append("Marking client ").append(hbClient.toString())
                            .append(" as dead since not all sessions were alive").toString());
                    hbClient.isAlive = false;
                    hadChange = true;
                }
            }
        }

        Logger.debug(this, "updateLssAvailability()", "Checking session availability complete");
    }

    /**
     * Resend the lowest freeze timeout for the client to the heartbeat monitor
     * @param apiClient ESS API Client
     */
    protected final synchronized void resendClientFreezeTimeout(ESSAPIClient apiClient) {
        Logger.entry(this, "resendClientFreezeTimeout(ESSAPIClient)",
            new StringBuffer()
                .append("Resending client freeze timeout for the client ")
                .append(apiClient.toString())
                .toString());

        //Create a dummy heartbeat client to attempt to identify the client associated
        // with the current client for the heartbeat mapping
        CcwHeartbeatClient hbClient = new CcwHeartbeatClient(apiClient, -1);

        //Look up the stored heartbeat client for this API client
        int index = clientMappingList.indexOf(hbClient);
        if (index >= 0) {
            hbClient = clientMappingList.get(index);
            // An unknown client sends nothing to the monitor.
            heartbeatMon.updateHeartbeatTimeout(apiClient,
                hbClient.clientFreezeTimeoutSecs);
        }

        Logger.exit(this, "resendClientFreezeTimeout(ESSAPIClient)",
            new StringBuffer()
                .append("Resend complete of the client freeze timeout for the client ")
                .append(apiClient.toString())
                .toString());
    }

    /**
     * Get the next client to heartbeat communication in order to ensure that the LSS mappings are
     * processed
     * @return ESS API Client to request heartbeat communication
     */
    public final synchronized CcwHeartbeatClient nextHeartbeat() {
        // Returns null when there are no clients. Otherwise it returns the stored object itself,
        // with the earliest next heartbeat.
        if (clientMappingList.size() > 0) {
            // The sort reorders clientMappingList in place. Indexes from indexOf are only good
            // within one synchronized call. Collections.sort is stable, so clients due at the same
            // time keep their previous order.
            Collections.sort(clientMappingList);
            return clientMappingList.get(0);
        }
        return null;
    }

    /**
     * Get the lowest freeze timeout seconds for the client.
     *
     * @param apiClient The ESS client.
     * @return -1, if the apiClient is not found; else the lowest freeze timeout that is mapped to
     *     the heartbeat mapping for the client.
     */
    public final synchronized int getLowFreezeTimeoutSecs(ESSAPIClient apiClient) {
        //Create a dummy heartbeat client to attempt to identify the client associated
        // with the current client for the heartbeat mapping
        CcwHeartbeatClient hbClient = new CcwHeartbeatClient(apiClient, -1);

        //Look up the stored heartbeat client for this API client
        int index = clientMappingList.indexOf(hbClient);
        if (index >= 0) {
            hbClient = clientMappingList.get(index);
            return hbClient.clientFreezeTimeoutSecs;
        }

        // Stored timeouts come only from accepted adds of at least 60 and from minima of those, so
        // -1 only marks an unknown client.
        return -1;
    }

    /**
     * Get rid of the entire client that is identified by apiClient as well as all of its
     * sessions, removing each LSS mapping of those sessions from the API client.
     * @param apiClient ESS API Client
     */
    public final synchronized void removeHeartbeatClient(ESSAPIClient apiClient) {

        //Create a dummy heartbeat client to attempt to identify the client associated
        // with the current client for the heartbeat mapping
        CcwHeartbeatClient hbClient = new CcwHeartbeatClient(apiClient, 0);

        //Look up the stored heartbeat client for this API client
        int index = clientMappingList.indexOf(hbClient);
        if (index >= 0) {
            Logger.info(this, "removeHeartbeatClient(ESSAPIClient)",
                new StringBuffer()
                    .append("Removing the API client in the HB monitor: ")
                    .append(apiClient.toString())
                    .toString());

            hbClient = clientMappingList.remove(index);

            int arrLen = hbClient.sessions.size();
            for (int i = 0; i < arrLen; ++i) {
                // Taking index 0 arrLen times drains the list, so the removed client ends with no
                // sessions.
                CcwSessionMappings session = hbClient.sessions.remove(0);
                String sessionName = session.mappingSessionName;

                for (int j = 0; j < session.mapping.size(); ++j) {
                    LssCommandMapping map = session.mapping.get(j);
                    apiClient.removeHeartbeatMapping(
                        session.mappingSessionName,
                        map.sourceBoxName,
                        map.sourceLogicalSubsystem,
                        map.targetBoxName,
                        map.targetLogicalSubsystem,
                        map.deviceAddress);
                }

                // The client was removed from clientMappingList above. The rescan therefore takes
                // the lowest value among other clients' sessions of this name. If none remain,
                // nothing changes.
                updateSessionHeartbeatTimeout(sessionName);

                Logger.warn(this, "removeHeartbeatClient(ESSAPIClient)",
                    new StringBuffer()
                        .append("Removed the session ").append(sessionName)
                        .append(" from the HB monitor: ")
                        .append(apiClient.toString())
                        .toString());
            }

            Logger.exit(this, "removeHeartbeatClient(ESSAPIClient)",
                new StringBuffer()
                    .append("The API client has been removed from the HB monitor: ")
                    .append(apiClient.toString())
                    .toString());
        }
    }

    /**
     * Method to add the heartbeat mapping for the LSS pairs and the respective freeze times.
     * @param apiClient ESS API Client
     * @param mappingSessionName The save session for the mapping
     * @param freezeTimeoutSecs The freeze timeout seconds for the heartbeat
     * @param options The options to perform the heartbeat LSS mapping
     * @param sourceBoxName The source ESS cluster name
     * @param sourceLogicalSubsystem The source LSS
     * @param sourceSSID The source LSS SSID
     * @param targetBoxName The target ESS cluster name
     * @param targetLogicalSubsystem The target LSS
     * @param targetSSID The target LSS SSID
     * @param deviceAddress The device address
     * @return If the call was successful to add the Heartbeat Mapping, then return true; else
     *     return false
     */
    public final synchronized boolean addHeartbeatMapping(ESSAPIClient apiClient,
        String mappingSessionName, int freezeTimeoutSecs, int[] options, String sourceBoxName,
        int sourceLogicalSubsystem, int sourceSSID, String targetBoxName,
        int targetLogicalSubsystem, int targetSSID, int deviceAddress) {
        LssCommandMapping lssCmdMapping = new LssCommandMapping(
            freezeTimeoutSecs, options,
            sourceBoxName, sourceLogicalSubsystem, sourceSSID,
            targetBoxName, targetLogicalSubsystem, targetSSID, deviceAddress);

        //Reject freeze timeouts below the minimum of 60 seconds
        if (freezeTimeoutSecs < 60) {
            Logger.info(this, "addHeartbeatMapping()",
                new StringBuffer()
                    .append("Unable to add heartbeat mapping because of an invalid ")
                    .append("freeze timeout time of ").append(freezeTimeoutSecs)
                    .append(": must be at least ")
                    .append(60)
                    .append("; sessionName=").append(mappingSessionName)
                    .append(", apiClient=").append(apiClient.toString())
                    .append(", lssMapping=").append(lssCmdMapping)
                    .toString());
            return false;
        }

        Logger.entry(this, "addHeartbeatMapping()",
            new StringBuffer()
                .append("Adding heartbeat mapping for mapping name ").append(mappingSessionName)
                .append("; freezeTimeoutSecs=").append(freezeTimeoutSecs)
                .append(", lssMapping=").append(lssCmdMapping)
                .toString());

        CcwHeartbeatClient hbClient = new CcwHeartbeatClient(apiClient, freezeTimeoutSecs);

        int index = clientMappingList.indexOf(hbClient);
        if (index >= 0) {
            hbClient = clientMappingList.get(index);
            // An add only lowers the client timeout, never raises it.
            if (hbClient.clientFreezeTimeoutSecs > freezeTimeoutSecs) {
                hbClient.updateClientFreezeTimeout(freezeTimeoutSecs);
                Logger.info(this, "addHeartbeatMapping()",
                    new StringBuffer()
                        .append("Updating the overall client freeze timeout seconds to ")
                        .append(hbClient.clientFreezeTimeoutSecs).append("; sessionName=")
                        .append(mappingSessionName)
                        .append(", clientHbTimeoutSecs=")
                        .append(hbClient.clientHeartbeatTimeoutSecs)
                        .append(", lssMapping=").append(lssCmdMapping)
                        .toString());
            }
        } else {
            clientMappingList.add(hbClient);
        }

        CcwSessionMappings sessionMappings = new CcwSessionMappings(apiClient, mappingSessionName,
            freezeTimeoutSecs);

        index = hbClient.sessions.indexOf(sessionMappings);
        if (index >= 0) {
            sessionMappings = hbClient.sessions.get(index);
            // The session's own value is only lowered by an add. It stays at or below every
            // mapping stored in the session.
            if (sessionMappings.freezeTimeoutSecs > freezeTimeoutSecs) {
                sessionMappings.updateFreezeTimeout(freezeTimeoutSecs);
            }

            if (sessionMappings.sessionFreezeTimeoutSecs
                > sessionMappings.freezeTimeoutSecs) {
                Logger.info(this, "addHeartbeatMapping()",
                    new StringBuffer()
                        .append("Updating the overall session freeze timeout seconds to ")
                        .append(sessionMappings.freezeTimeoutSecs)
                        .append("; sessionName=").append(mappingSessionName)
                        .append(", sessionHbTimeoutSecs=")
                        .append(sessionMappings.sessionHeartbeatTimeoutSecs)
                        .append(", lssMapping=").append(lssCmdMapping)
                        .toString());

                sessionMappings.updateSessionFreezeTimeout(sessionMappings.freezeTimeoutSecs);
                // The session-wide value is the lowest freeze timeout of all sessions with this
                // name. If this session's own value is now below it, that value is the new lowest,
                // so it is pushed directly without a rescan. This session is set first, so the
                // pass below finds it already equal and only changes same-named sessions on other
                // clients.
                updateSessionHeartbeatTimeout(mappingSessionName, sessionMappings.freezeTimeoutSecs);
            }
        } else {
            hbClient.sessions.add(sessionMappings);
            // A new session starts with a session-wide value equal to its own timeout, which may
            // differ from other sessions of this name. A full rescan brings them all to the
            // lowest.
            updateSessionHeartbeatTimeout(mappingSessionName);
        }

        // A mapping equal to one already stored is not added again. The stored one keeps its own
        // timeout and options, but the session and client timeouts above were still lowered by
        // this call.
        if (!sessionMappings.mapping.contains(lssCmdMapping)) {
            sessionMappings.mapping.add(lssCmdMapping);
        }

        Logger.exit(this, "addHeartbeatMapping()",
            new StringBuffer()
                .append("Completed the add of the heartbeat mapping for mapping name ")
                .append(mappingSessionName)
                .append("; mappingInfo=").append(sessionMappings.toString())
                .append(",sessionHbTimeout=")
                .append(sessionMappings.sessionHeartbeatTimeoutSecs)
                .append(",freezeTimeoutSecs=").append(freezeTimeoutSecs)
                .append(",lssMapping=").append(lssCmdMapping)
                .toString());

        return true;
    }

    /**
     * Method to remove the heartbeat mapping for the LSS pairs for a respective session.
     * @param apiClient ESS API Client
     * @param mappingSessionName The save session for the mapping
     * @param sourceBoxName The source ESS cluster name
     * @param sourceLogicalSubsystem The source LSS
     * @param targetBoxName The target ESS cluster name
     * @param targetLogicalSubsystem The target LSS
     * @param deviceAddress The device address
     */
    public final synchronized void removeHeartbeatMapping(ESSAPIClient apiClient,
        String mappingSessionName, String sourceBoxName, int sourceLogicalSubsystem,
        String targetBoxName, int targetLogicalSubsystem, int deviceAddress) {
        // The timeout, empty options and SSID values only fill the constructor. Equality ignores
        // them, so they do not affect which mapping is removed.
        LssCommandMapping lssCmdMapping = new LssCommandMapping(60, new int[0],
            sourceBoxName, sourceLogicalSubsystem, sourceLogicalSubsystem,
            targetBoxName, targetLogicalSubsystem, targetLogicalSubsystem,
            deviceAddress);

        Logger.entry(this, "removeHeartbeatMapping()",
            new StringBuffer()
                .append("Removing heartbeat mapping for mapping name ").append(mappingSessionName)
                .append("; lssCmdMapping=").append(lssCmdMapping)
                .toString());

        CcwHeartbeatClient hbClient = new CcwHeartbeatClient(apiClient, -1);

        int index = clientMappingList.indexOf(hbClient);
        if (index >= 0) {
            hbClient = clientMappingList.get(index);

            CcwSessionMappings sessionMappings = new CcwSessionMappings(apiClient,
                mappingSessionName, -1);

            index = hbClient.sessions.indexOf(sessionMappings);
            if (index >= 0) {
                sessionMappings = hbClient.sessions.get(index);
                boolean checkOverallHbTimer = false;

                // The device address is not part of equality. If no mapping matches, nothing is
                // removed, and the steps below still run on the session as it is.
                sessionMappings.mapping.remove(lssCmdMapping);

                // An empty session is removed, and a rescan is flagged so that sessions of the
                // same name on other clients stop using its timeout.
                if (sessionMappings.mapping.size() == 0) {
                    checkOverallHbTimer = true;

                    Logger.info(this, "removeHeartbeatMapping()",
                        new StringBuffer()
                            .append("Empty heartbeat session mapping for mapping session name ")
                            .append(mappingSessionName)
                            .append("; removing the session mapping")
                            .toString());
                    hbClient.sessions.remove(sessionMappings);

                    // The client timeout is recomputed from the sessions that remain.
                    if (!hbClient.sessions.isEmpty()) {
                        Collections.sort(hbClient.sessions);
                        int lowestSecs = hbClient.sessions.get(0).sessionFreezeTimeoutSecs;
                        if (lowestSecs != hbClient.clientFreezeTimeoutSecs) {
                            hbClient.updateClientFreezeTimeout(lowestSecs);
                            heartbeatMon.updateHeartbeatTimeout(apiClient,
                                hbClient.clientFreezeTimeoutSecs);
                        }
                    }
                } else {
                    // Mappings sort by their own timeout, so index 0 holds the lowest remaining
                    // one. Because the session's value is never above any stored mapping's, this
                    // can only raise it.
                    Collections.sort(sessionMappings.mapping);
                    LssCommandMapping lssInfo = sessionMappings.mapping.get(0);

                    if (lssInfo.freezeTimeoutSecs != sessionMappings.freezeTimeoutSecs) {
                        int oldFreezeTimeoutSecs = sessionMappings.freezeTimeoutSecs;
                        sessionMappings.updateFreezeTimeout(lssInfo.freezeTimeoutSecs);

                        Logger.info(this, "removeHeartbeatMapping()",
                            new StringBuffer()
                                .append("Updating the client freeze timeout value to ")
                                .append(lssInfo.freezeTimeoutSecs)
                                .append("; sessionMappings=").append(sessionMappings.toString())
                                .append(", lssInfo=").append(lssInfo.toString())
                                .toString());

                        //If the overall session timeout is equal to the old freeze timeout then
                        // we need to check if we are updating the overall session timeout for the
                        // session
                        if (oldFreezeTimeoutSecs == sessionMappings.sessionFreezeTimeoutSecs) {
                            checkOverallHbTimer = true;
                        }
                    }
                }

                // A client with no sessions left is removed before the rescan, so its values no
                // longer count.
                if (hbClient.sessions.isEmpty()) {
                    clientMappingList.remove(hbClient);
                    checkOverallHbTimer = true;

                    Logger.warn(this, "removeHeartbeatMapping()",
                        new StringBuffer()
                            .append("Empty client heartbeat mapping for the client ")
                            .append(hbClient.toString())
                            .append("; removing the client")
                            .toString());
                }

                if (checkOverallHbTimer) {
                    updateSessionHeartbeatTimeout(mappingSessionName);
                }
            }
        }

        Logger.exit(this, "removeHeartbeatMapping()",
            new StringBuffer()
                .append("Completed the remove of the heartbeat mapping for ")
                .append("mapping name ").append(mappingSessionName)
                .append("; lssMapping=").append(lssCmdMapping)
                .toString());
    }

    /**
     * Method to update the individual session heartbeat timeout for a particular mapping session.
     * @param mappingSessionName The save session for the mapping
     */
    private synchronized void updateSessionHeartbeatTimeout(String mappingSessionName) {

        int clientArrLen = clientMappingList.size();
        // If no session with this name remains, this stays at Integer.MAX_VALUE. The overload
        // below then finds nothing to match, so nothing is changed or sent.
        int lowestSessionFreezeTimeoutSecs = Integer.MAX_VALUE;

        for (int i = 0; i < clientArrLen; ++i) {
            CcwHeartbeatClient clientInfo = clientMappingList.get(i);

            int sessionArrLen = clientInfo.sessions.size();
            for (int s = 0; s < sessionArrLen; ++s) {
                CcwSessionMappings sessionInfo = clientInfo.sessions.get(s);

                if (sessionInfo.mappingSessionName.equals(mappingSessionName)
                    && sessionInfo.freezeTimeoutSecs < lowestSessionFreezeTimeoutSecs) {
                    lowestSessionFreezeTimeoutSecs = sessionInfo.freezeTimeoutSecs;
                }
            }
        }

        Logger.info(this, "updateSessionHeartbeatTimeout(String)",
            new StringBuffer()
                .append("Updating the session freeze timeout seconds to ")
                .append(lowestSessionFreezeTimeoutSecs).append("; mappingSessionName=")
                .append(mappingSessionName)
                .toString());

        updateSessionHeartbeatTimeout(mappingSessionName, lowestSessionFreezeTimeoutSecs);
    }

    /**
     * Method to update the individual session heartbeat timeout for a particular mapping session.
     * @param mappingSessionName The save session for the mapping
     * @param lowestSessionFreezeTimeoutSecs The lowest session freeze timeout seconds for the
     *     mapping session
     */
    private synchronized void updateSessionHeartbeatTimeout(
        String mappingSessionName, int lowestSessionFreezeTimeoutSecs) {

        int clientArrLen = clientMappingList.size();
        List<CcwHeartbeatClient> changedClientList = new ArrayList<>(clientArrLen);

        for (int i = 0; i < clientArrLen; ++i) {
            CcwHeartbeatClient clientInfo = clientMappingList.get(i);
            boolean checkClientTimeout = false;

            int sessionArrLen = clientInfo.sessions.size();
            for (int s = 0; s < sessionArrLen; ++s) {
                CcwSessionMappings sessionInfo = clientInfo.sessions.get(s);

                // The comparison is "not equal", so the shared value can rise after a removal as
                // well as fall after an add.
                if (sessionInfo.mappingSessionName.equals(mappingSessionName)
                    && sessionInfo.sessionFreezeTimeoutSecs
                    != lowestSessionFreezeTimeoutSecs) {
                    checkClientTimeout = true;

                    sessionInfo.updateSessionFreezeTimeout(lowestSessionFreezeTimeoutSecs);
                    Logger.info(this, "updateSessionHeartbeatTimeout(String,int)",
                        new StringBuffer()
                            .append("Updating the session freeze timeout seconds to ")
                            .append(lowestSessionFreezeTimeoutSecs)
                            .append("; sessionInfo=").append(sessionInfo)
                            .toString());
                }
            }

            if (checkClientTimeout && sessionArrLen > 0) {
                // Sessions sort by their session-wide value, so index 0 holds the lowest. That
                // lowest value becomes the client's freeze timeout.
                Collections.sort(clientInfo.sessions);
                CcwSessionMappings lowestSession = clientInfo.sessions.get(0);

                if (lowestSession.sessionFreezeTimeoutSecs != clientInfo.clientFreezeTimeoutSecs) {
                    clientInfo.updateClientFreezeTimeout(lowestSession.sessionFreezeTimeoutSecs);
                    // Changed clients are collected and reported only after every client has been
                    // updated. The monitor therefore sees final values.
                    changedClientList.add(clientInfo);

                    Logger.info(this, "updateSessionHeartbeatTimeout(String,int)",
                        new StringBuffer()
                            .append("Updating the client freeze timeout seconds to ")
                            .append(lowestSession.sessionFreezeTimeoutSecs)
                            .append("; clientInfo=").append(clientInfo)
                            .toString());
                }
            }
        }

        int arrLen = changedClientList.size();
        Logger.info(this, "updateSessionHeartbeatTimeout(String,int)",
            new StringBuffer()
                .append("Have to update ").append(arrLen).append(" clients")
                .toString());

        // Clients whose timeout did not change are not reported. A client already removed from
        // clientMappingList is not reported either.
        for (int i = 0; i < arrLen; ++i) {
            CcwHeartbeatClient hbClientInfo = changedClientList.get(i);
            heartbeatMon.updateHeartbeatTimeout(hbClientInfo.apiClient,
                hbClientInfo.clientFreezeTimeoutSecs);
        }
    }

    /**
     * This class contains the client, the list of sessions for the respective client, and the
     * freeze and heartbeat timeout seconds for the client.
     */
    protected final class CcwHeartbeatClient implements Comparable<CcwHeartbeatClient> {
        /**
         * Reference to the client.
         */
        private final ESSAPIClient apiClient;

        /**
         * List containing all save sessions for the client.
         */
        private final List<CcwSessionMappings> sessions;

        /**
         * The client heartbeat timeout seconds.
         */
        private int clientHeartbeatTimeoutSecs =
            HeartbeatHelper.calcClientHeartbeatSecs(60);

        /**
         * The client freeze timeout seconds.
         */
        private int clientFreezeTimeoutSecs = 60;

        /**
         * The last time when a heartbeat was successful.
         */
        private long lastHeartbeatTime = System.currentTimeMillis();

        /**
         * Flag indicating if this client is alive or not.  If the client is marked as dead, then
         * the client heartbeat timeout is reported as 20 years.
         */
        private boolean isAlive = true;

        /**
         * Flag indicating if all sessions of this client are alive.
         */
        private boolean allSessionsAlive = true;

        /**
         * Our simple constructor that will set the privates from the parm list.
         * @param apiClient The ESS client.
         * @param clientFreezeTimeoutSecs The client freeze timeout seconds.
         */
        private CcwHeartbeatClient(ESSAPIClient apiClient,
            int clientFreezeTimeoutSecs) {

            this.apiClient = apiClient;
            this.sessions = new ArrayList<>(16);

            this.isAlive = true;
            this.allSessionsAlive = true;

            // Field initializers run first, so the 60 second defaults are replaced here by values
            // derived from the given timeout.
            updateClientFreezeTimeout(clientFreezeTimeoutSecs);
        }

        /**
         * Set the new freeze timeout with the client for the heartbeat monitor.
         * @param clientFreezeTimeoutSecs The client freeze timeout seconds after the update.
         */
        private void updateClientFreezeTimeout(int clientFreezeTimeoutSecs) {
            // Both values change together. Every change to the freeze timeout must go through here
            // to keep the heartbeat seconds in step.
            this.clientFreezeTimeoutSecs = clientFreezeTimeoutSecs;
            this.clientHeartbeatTimeoutSecs =
                HeartbeatHelper.calcClientHeartbeatSecs(clientFreezeTimeoutSecs);
        }

        /**
         * @return the lastHeartbeatTime
         */
        public long getLastHeartbeatTime() {
            return lastHeartbeatTime;
        }

        /**
         * @param lastHeartbeatTime the lastHeartbeatTime to set
         */
        public void setLastHeartbeatTime(long lastHeartbeatTime) {
            this.lastHeartbeatTime = lastHeartbeatTime;
        }

        /**
         * @return the apiClient
         */
        public final ESSAPIClient getApiClient() {
            return this.apiClient;
        }

        /**
         * @return the clientHeartbeatTimeoutSecs, or 20 years if the client is not alive
         */
        public final long getClientHeartbeatTimeoutSecs() {
            if (!isAlive) {
                // 630720000 seconds is 20 × 365 × 86400. This keeps dead clients behind every live
                // one when nextHeartbeat sorts. When all clients are dead, one of them is still
                // returned.
                return 630720000L;
            }
            return this.clientHeartbeatTimeoutSecs;
        }

        /**
         * Get the next heartbeat time.  If it's not alive, then make it large.
         * @return the nextHeartbeatTime
         */
        private final long nextHeartbeatTime() {
            // The timeout is in seconds and lastHeartbeatTime is in milliseconds. A 30 second
            // timeout puts the next heartbeat 30,000 ms after the last one. A dead client adds
            // 630,720,000,000 ms.
            return lastHeartbeatTime + (getClientHeartbeatTimeoutSecs() * 1000L);
        }

        /**
         * @return the isAlive
         */
        public final boolean isAlive() {
            return this.isAlive;
        }

        /**
         * Compare an instance of CcwHeartbeatClient to myself.  Note that this is a quick compare
         * for just the next heartbeat time.
         * @param theObj the CcwHeartbeatClient object to compare to us
         * @return an int indicating our relationship to the one being passed in.
         */
        @Override
        public int compareTo(final CcwHeartbeatClient theObj) {
            // This ordering is by next heartbeat time only and is used for sorting. Lookups
            // through indexOf use equals, which compares apiClient.
            if (this.nextHeartbeatTime() < theObj.nextHeartbeatTime()) {
                return -1;
            } else {
                if (this.nextHeartbeatTime() > theObj.nextHeartbeatTime()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }

        /**
         * Display our information with the id.
         * @return a string representation of who we are.
         */
        @Override
        public String toString() {
            return new StringBuffer()
                .append("client=").append(this.apiClient.toString())
                .append(",numSessions=").append(this.sessions.size())
                .toString();
        }

        /**
         * @return the hashcode from the apiClient field
         */
        @Override
        public int hashCode() {
            return this.apiClient.hashCode();
        }

        /**
         * @param obj the obj to compare to us
         * @return a boolean indicating if obj is equal to us
         */
        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof CcwHeartbeatClient)) {
                return false;
            } else {
                // Equality and hash use only apiClient. addHeartbeatMapping checks indexOf before
                // adding, so the list holds one entry per client.
                return this.apiClient.equals(((CcwHeartbeatClient) obj).apiClient);
            }
        }
    }

    /**
     * This class is quite simple as it contains the save session name and a reference to the
     * LssCommandMapping instances for the session.  In addition, it also identifies the client that
     * is mapped to the LssCommandMapping instances.
     */
    protected final class CcwSessionMappings implements Comparable<CcwSessionMappings> {

        /**
         * The API client for the session.
         */
        private final ESSAPIClient apiClient;

        /**
         * The save session name for the mapping.
         */
        private final String mappingSessionName;

        /**
         * The referenced list of commands in the mapping for the respective session.
         */
        private final List<LssCommandMapping> mapping;

        /**
         * The session heartbeat timeout seconds overall, derived from the session freeze timeout.
         */
        private int sessionHeartbeatTimeoutSecs =
            HeartbeatHelper.calcClientHeartbeatSecs(60);

        /**
         * The session freeze timeout seconds overall: the lowest freeze timeout of all session
         * mappings with the same session name.
         */
        private int sessionFreezeTimeoutSecs = 60;

        /**
         * The heartbeat timeout seconds.
         */
        private int heartbeatTimeoutSecs =
            HeartbeatHelper.calcClientHeartbeatSecs(60);

        /**
         * The freeze timeout seconds.
         */
        private int freezeTimeoutSecs = 60;

        /**
         * Flag indicating if this session is alive or not.  The session is dead while any of its
         * LSS mappings is dead.
         */
        private boolean isAlive = true;

        /**
         * Private constructor to initialize the attributes of the instance.
         * @param apiClient The API client for the session.
         * @param mappingSessionName The session name for the LSS instance mapping.
         * @param freezeTimeoutSecs The freeze timeout for the LSS before failure processing.
         */
        private CcwSessionMappings(ESSAPIClient apiClient,
            String mappingSessionName, int freezeTimeoutSecs) {

            this.apiClient = apiClient;
            this.mappingSessionName = mappingSessionName;
            this.freezeTimeoutSecs = freezeTimeoutSecs;
            this.mapping = new ArrayList<>(16);

            this.isAlive = true;
            // This repeats the assignment above and also derives the heartbeat seconds from the
            // timeout.
            updateFreezeTimeout(freezeTimeoutSecs);

            // The session-wide values start equal to this session's own until a rescan aligns them
            // with same-named sessions on other clients.
            this.sessionHeartbeatTimeoutSecs = this.heartbeatTimeoutSecs;
            this.sessionFreezeTimeoutSecs = this.freezeTimeoutSecs;
        }

        /**
         * Set the new freeze timeout for the session.
         * @param freezeTimeoutSecs The freeze timeout seconds for the session.
         */
        private void updateFreezeTimeout(int freezeTimeoutSecs) {
            // The timeout and its derived heartbeat seconds change together.
            this.freezeTimeoutSecs = freezeTimeoutSecs;
            this.heartbeatTimeoutSecs = HeartbeatHelper.calcClientHeartbeatSecs(freezeTimeoutSecs);
        }

        /**
         * Set the new session freeze timeout for the session.
         * @param sessionFreezeTimeoutSecs The session freeze timeout seconds for the heartbeat
         *     session for all mapped LSS instances.
         */
        private void updateSessionFreezeTimeout(int sessionFreezeTimeoutSecs) {
            // The session-wide timeout and its derived heartbeat seconds change together.
            this.sessionFreezeTimeoutSecs = sessionFreezeTimeoutSecs;
            this.sessionHeartbeatTimeoutSecs =
                HeartbeatHelper.calcClientHeartbeatSecs(sessionFreezeTimeoutSecs);
        }

        /**
         * Retrieve our ESS client.
         * @return the apiClient
         */
        public ESSAPIClient getApiClient() {
            return apiClient;
        }

        /**
         * Retrieve our mapping session name.
         * @return the mappingSessionName
         */
        public String getMappingSessionName() {
            return mappingSessionName;
        }

        /**
         * Retrieve the session heartbeat timeout seconds.
         * @return the sessionHeartbeatTimeoutSecs
         */
        public int getSessionHeartbeatTimeoutSecs() {
            return sessionHeartbeatTimeoutSecs;
        }

        /**
         * @return the isAlive
         */
        public final boolean isAlive() {
            return this.isAlive;
        }

        /**
         * Compare an instance of CcwSessionMappings to myself.  Note that this is a quick compare
         * for just the sessionFreezeTimeoutSecs.
         * @param theObj the CcwSessionMappings object to compare to us
         * @return an int indicating our relationship to the one being passed in.
         */
        @Override
        public int compareTo(final CcwSessionMappings theObj) {
            // Ordering is by the session-wide value only. Sessions with equal values compare as 0.
            if (this.sessionFreezeTimeoutSecs < theObj.sessionFreezeTimeoutSecs) {
                return -1;
            } else {
                if (this.sessionFreezeTimeoutSecs > theObj.sessionFreezeTimeoutSecs) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }

        /**
         * Display our information as a simple string representation.
         * @return a string representation of who we are.
         */
        @Override
        public String toString() {
            return new StringBuffer()
                .append(this.mappingSessionName)
                .append(",client=").append(this.apiClient.toString())
                .append(",numLss=").append(this.mapping.size())
                .toString();
        }

        /**
         * @return the hashcode from the mappingSessionName and apiClient fields
         */
        @Override
        public int hashCode() {
            return this.mappingSessionName.hashCode() + this.apiClient.hashCode();
        }

        /**
         * @param obj the obj to compare to us
         * @return a boolean indicating if obj is equal to us
         */
        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof CcwSessionMappings)) {
                return false;
            } else {
                // Equality is by session name and client. The same name on two clients gives two
                // entries, which share the session-wide value through the rescans.
                return this.mappingSessionName.equals(
                        ((CcwSessionMappings) obj).mappingSessionName)
                    && this.apiClient.equals(((CcwSessionMappings) obj).apiClient);
            }
        }
    }

    /**
     * This class contains the unique logical subsystem pair to save, together with its freeze
     * timeout and heartbeat options.  Equality is determined by the source and target box names
     * and logical subsystems.
     */
    protected final class LssCommandMapping implements Comparable<LssCommandMapping> {

        /**
         * The freeze timeout seconds.
         */
        private final int freezeTimeoutSecs;

        /**
         * The options that are passed into the heartbeat monitor.
         */
        private final int[] options;

        /**
         * The source ESS cluster name.
         */
        private final String sourceBoxName;

        /**
         * The source LSS on the ESS cluster.
         */
        private final int sourceLogicalSubsystem;

        /**
         * The source LSS SSID.
         */
        private final int sourceSSID;

        /**
         * The target ESS cluster name.
         */
        private final String targetBoxName;

        /**
         * The target LSS on the ESS cluster.
         */
        private final int targetLogicalSubsystem;

        /**
         * The target LSS SSID.
         */
        private final int targetSSID;

        /**
         * The device address.
         */
        private final int deviceAddress;

        /**
         * Flag indicating if the source LSS of this mapping is alive or not.  A dead mapping
         * marks its session as dead.
         */
        private boolean isAlive = true;

        /**
         * Private constructor to initialize the attributes of the instance.
         * @param freezeTimeoutSecs The session freeze timeout for the session instance mapping.
         * @param options The options for the heartbeat LSS mapping
         * @param sourceBoxName The source ESS cluster name.
         * @param sourceLogicalSubsystem The source LSS on the ESS cluster.
         * @param sourceSSID The source LSS SSID.
         * @param targetBoxName The target ESS cluster name.
         * @param targetLogicalSubsystem The target LSS on the ESS cluster.
         * @param targetSSID The target LSS SSID.
         * @param deviceAddress The device address.
         */
        private LssCommandMapping(int freezeTimeoutSecs, int[] options,
            String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
            String targetBoxName, int targetLogicalSubsystem, int targetSSID, int deviceAddress) {
            this.freezeTimeoutSecs = freezeTimeoutSecs;
            // The options array is kept and returned by getOptions as passed, not copied.
            this.options = options;
            this.sourceBoxName = sourceBoxName;
            this.sourceLogicalSubsystem = sourceLogicalSubsystem;
            this.sourceSSID = sourceSSID;
            this.targetBoxName = targetBoxName;
            this.targetLogicalSubsystem = targetLogicalSubsystem;
            this.targetSSID = targetSSID;
            this.deviceAddress = deviceAddress;

            this.isAlive = true;                //Make sure it is alive
        }

        /**
         * Compare an instance of LssCommandMapping to myself.  Note that this is a quick compare
         * for just the freezeTimeoutSecs.
         * @param theObj the LssCommandMapping object to compare to us
         * @return an int indicating our relationship to the one being passed in.
         */
        @Override
        public int compareTo(final LssCommandMapping theObj) {
            // Ordering is by the mapping's own timeout only, for the sort in
            // removeHeartbeatMapping. It does not agree with equals.
            if (this.freezeTimeoutSecs < theObj.freezeTimeoutSecs) {
                return -1;
            } else {
                if (this.freezeTimeoutSecs > theObj.freezeTimeoutSecs) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }

        /**
         * Display our information as a simple string representation.
         * @return a string representation of who we are.
         */
        @Override
        public String toString() {
            return new StringBuffer()
                .append(this.sourceBoxName).append(":").append(this.sourceLogicalSubsystem)
                .append("-")
                .append(this.targetBoxName).append(":").append(this.targetLogicalSubsystem)
                .toString();
        }

        @Override
        public int hashCode() {
            // The hash uses the same four fields as equals, so equal mappings hash alike.
            return this.sourceBoxName.hashCode() + this.sourceLogicalSubsystem
                + this.targetBoxName.hashCode() + this.targetLogicalSubsystem;
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof LssCommandMapping)) {
                return false;
            } else {
                LssCommandMapping theObj = (LssCommandMapping) obj;
                // Equality looks only at the two box names and the two LSS numbers. Freeze
                // timeout, options, SSIDs, device address and the alive flag are ignored, so a
                // throwaway instance built from those four values finds the stored mapping. Both
                // box names must be non-null, or equals and hashCode throw.
                return this.sourceBoxName.equals(theObj.sourceBoxName)
                    && this.sourceLogicalSubsystem == theObj.sourceLogicalSubsystem
                    && this.targetBoxName.equals(theObj.targetBoxName)
                    && this.targetLogicalSubsystem == theObj.targetLogicalSubsystem;
            }
        }

        /**
         * @return the deviceAddress
         */
        public final int getDeviceAddress() {
            return deviceAddress;
        }

        /**
         * @return the freezeTimeoutSecs
         */
        public final int getFreezeTimeoutSecs() {
            return freezeTimeoutSecs;
        }

        /**
         * @return the options
         */
        public final int[] getOptions() {
            return options;
        }

        /**
         * @return the sourceBoxName
         */
        public final String getSourceBoxName() {
            return sourceBoxName;
        }

        /**
         * @return the sourceLogicalSubsystem
         */
        public final int getSourceLogicalSubsystem() {
            return sourceLogicalSubsystem;
        }

        /**
         * @return the sourceSSID
         */
        public final int getSourceSSID() {
            return sourceSSID;
        }

        /**
         * @return the targetBoxName
         */
        public final String getTargetBoxName() {
            return targetBoxName;
        }

        /**
         * @return the targetLogicalSubsystem
         */
        public final int getTargetLogicalSubsystem() {
            return targetLogicalSubsystem;
        }

        /**
         * @return the targetSSID
         */
        public final int getTargetSSID() {
            return targetSSID;
        }

        /**
         * Verify if this mapping is alive or not.
         * @return the isAlive
         */
        public final boolean isAlive() {
            return this.isAlive;
        }
    }
}
