/*
 * Describes a serviceable event: its status, reference codes, call-home state, report times and
 * the machines and consoles involved. Unlike the resource types, it extends neither NIResource nor
 * Serializable, even though it has getID.
 */
package com.ibm.storage.ess.ni.application.resource.hardware;

import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import java.util.Calendar;
import java.util.List;

/**
 * The serviceable event as the NI services hand it out; NIServiceableEventImpl implements it.
 */
public interface NIServiceableEvent {
    int getStatus();

    String getProblemNum();

    String getRefCode();

    String getSeText();

    int getCallHomeStatus();

    Calendar getCallHomeTimeStamp();

    int getType();

    List getComponentIDs();

    NIResourceID getID();

    boolean isCrossHMC();

    String getPMHNumber();

    Calendar getFirstReportedTime();

    Calendar getLastReportedTime();

    int getHMCNum();

    /**
     * Status and HMC number are the only values this interface lets a caller change. Both are
     * plain ints.
     */
    void setStatus(int i);

    void setHMCNum(int i);

    Calendar getPrimaryDataTime();

    /**
     * Severity is a String here, whereas NISystemEvent gives it as an int.
     */
    String getSeverity();

    String getReportLparName();

    String getConsoleName();

    String getFirmwareFix();

    String getFailingMtms();

    String getReportingMtms();

    String getReportingName();

    String getAnalyzingHMC();

    String getReportingPartitionId();
}
