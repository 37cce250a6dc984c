package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;

/**
 * A storage image (ESS) as the NI services hand it out; its ID is an NIESSID.
 */
public interface NIESS extends NIResource {
    String getModel();

    String getUserName();

    String getNotes();

    String getBundleVersion();

    boolean isEssNetCSEnabled();

    /** The volume group of the volumes that ESSNet copy services may use. */
    NIVolumeGroupID getAllowedEssNetCS();

    /** 0 when zHyperLink reads are disabled, else enabled. */
    int getZHyperLinkReadStatus();

    /** 0 when zHyperLink writes are disabled, else enabled. */
    int getZHyperLinkWriteStatus();

    int getSmartTierMode();

    int getSmartTierMonitoringMode();

    int getIoPriorityManagementMode();
}
