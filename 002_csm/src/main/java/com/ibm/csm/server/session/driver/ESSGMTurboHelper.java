package com.ibm.csm.server.session.driver;

/**
 * Driver names of ESS Global Mirror sequences over a turbo journal: the pairs are grouped by
 * source and target LSS as for Metro Mirror, so the names keep the ESSHelper layout
 * TYPE:box:ssid:lss::TYPE:box:ssid:lss.
 */
public class ESSGMTurboHelper extends ESSHelper {
}
