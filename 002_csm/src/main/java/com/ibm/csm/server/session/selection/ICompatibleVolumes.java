package com.ibm.csm.server.session.selection;

import java.util.Date;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.results.CmdResult;

/**
 * A chooser that judges only the source volume.
 */
public interface ICompatibleVolumes {

    CmdResult isCompatible(Element source, Date cmdDate);
}
