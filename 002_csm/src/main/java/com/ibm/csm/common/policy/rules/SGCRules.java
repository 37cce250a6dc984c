/*
 * Sets up the Safeguarded Copy session type for DS8000 only, with two role pairs: H1-B1 for the
 * backups and H1-R1, of type FC, for recovery. Backup, Expire Backup and both recover commands run
 * their action on H1-B1. TerminateH1R1 ends only H1-R1, while Terminate ends H1-R1 and then H1-B1,
 * in the order of its action array.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.BackupExpireOnAutoRollOption;
import com.ibm.csm.common.options.BackupFrequencyOption;
import com.ibm.csm.common.options.BackupRecoveryOptions;
import com.ibm.csm.common.options.BackupRetentionOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.flags.ESSBackupCmdFlagOption;

/**
 * Safeguarded Copy: backups of H1 kept safe on the storage system and recovered to R1.
 */
public class SGCRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public SGCRules() {
        super("Safeguarded Copy", "Backup", "Consistency Groups", FeatureLicense.FEATURE_BASIC, "SGCCmdChecker", "H1", "R1");
        setSupportedHW(DS8000);
        // the backup role pair of H1, H1-B1 as the backups' REST resource names it: the backups (B1) stay on the H1 volume
        addSequence(new Sequence("H1-B1", "H1", 0, "B1", 0, "Backup")).backupSupported().related("BACKUP_RECOVERY_RELATIONSHIP", "H1-R1");
        // Links back to H1-B1, as H1-B1 links to H1-R1 above, so renaming either role pair means
        // changing both related calls.
        seq("H1-R1", "FC").related("BACKUP_RELATIONSHIP", "H1-B1");
        setBackupSupported(true);
        command("Backup", "H1", PREPARED, new Action[] {run("backup", "H1-B1")}, DEFINED, PREPARED, TARGET_AVAILABLE);
        // Passes null where Backup and Recover Backup give a state, and Initiate Background Copy
        // does the same.
        command("Expire Backup", "H1", null, new Action[] {run("expire", "H1-B1")}, PREPARED, TARGET_AVAILABLE);
        command("Recover Backup", "H1", TARGET_AVAILABLE, new Action[] {run("recoverBackup", "H1-B1")}, PREPARED, TARGET_AVAILABLE);
        // Reuses recoverBackup on H1-B1. It differs from Recover Backup only in the
        // SGC_BACKGROUND_COPY flag and in being listed with TARGET_AVAILABLE alone.
        command("Initiate Background Copy", "H1", null, new Action[] {run("recoverBackup", "H1-B1", ESSBackupCmdFlagOption.SGC_BACKGROUND_COPY)}, TARGET_AVAILABLE);
        command("TerminateH1R1", "H1", PREPARED, new Action[] {run("terminate", "H1-R1")}, TARGET_AVAILABLE);
        command("Terminate", "H1", DEFINED, new Action[] {run("terminate", "H1-R1"), run("terminate", "H1-B1")}, PREPARED, TARGET_AVAILABLE);
        addOption(new BackupFrequencyOption());
        addOption(new BackupRetentionOption());
        addOption(new BackupExpireOnAutoRollOption(false));
        addOption(new BackupRecoveryOptions());
        addOption(new ZOSSysplexOrSystemName(null));
    }
}
