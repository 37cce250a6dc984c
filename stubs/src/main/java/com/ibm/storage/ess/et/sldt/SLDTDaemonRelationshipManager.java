/*
 * Stand-in for the heat-map transfer library (com.ibm.storage.ess.et.sldt), which is not served by
 * any registry. Only the members the server calls.
 */
package com.ibm.storage.ess.et.sldt;

/** The daemon reads its relationships from config/HeatMapTransfer_relationship.xml in the work dir. */
public class SLDTDaemonRelationshipManager {
}
