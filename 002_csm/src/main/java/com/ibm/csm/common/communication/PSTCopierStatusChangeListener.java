package com.ibm.csm.common.communication;

/**
 * Is told of {@link PSTCopierStatusChangeEvent}s.
 */
public interface PSTCopierStatusChangeListener extends CSMListener {
	void pstCopierStatusChanged(PSTCopierStatusChangeEvent event);
}
