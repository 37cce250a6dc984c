package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;

/**
 * Thrown when we are trying to do a backup/recovery between two different
 * session sequences and the source and target volumes of those two sequences aren't on the
 * same cluster.
 *
 */
public class BackupRecoveryVolumeNotOnSameClusterException extends CompatibilityException {

    private static final long serialVersionUID = 1L;
    
    
    /**
     * The message names both element IDs. Callers read the key from getMessageKey rather than the
     * text.
     */
    public BackupRecoveryVolumeNotOnSameClusterException(Element source, Element target)
    {
        super(new StringBuffer("The source volume ")
        .append(source.getElementID()).append(" and target volume ").append(target.getElementID()).append(" must be on the same cluster to support recovery of backups.").toString()
                ,source,target);
    }
    

    @Override
    public String getMessageKey()
    {
        // FCChooserRules copies this key into the result when the backup parity check fails.
        return "IWNR5225E";
    }
}
