package com.ibm.csm.server.session.selection;

import java.util.Date;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.results.CmdResult;

/**
 * A chooser that judges a source and target volume as a pair of a sequence.
 */
public interface ICompatibleSequence {

    CmdResult isCompatible(Element source, Element target, String copysetID, Date cmdDate);
}
