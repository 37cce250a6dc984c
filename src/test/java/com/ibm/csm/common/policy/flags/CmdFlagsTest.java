/*
 * Checks how command flags are copied, changed, stored and resolved. A clone can be changed
 * without touching the defaults it came from, and the flags in a session's FlashCopy options
 * survive a round trip through a serialized blob. A backup ID travels as an option parameter, and
 * an option known only by name is matched to its enum with its parameter kept. The consistency
 * group name validators must accept and refuse the expected names.
 */
package com.ibm.csm.common.policy.flags;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.options.BackupIdCommandOption;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.policy.CommandAction;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.rules.FCRules;
import com.ibm.csm.server.db.DBUtility;

import javax.sql.rowset.serial.SerialBlob;

import org.junit.jupiter.api.Test;

/**
 * The flags a command runs with, as the drivers read and change them.
 */
class CmdFlagsTest {

    @Test
    void driversChangeAClonedCopyOnly() {
        // Drivers work on a clone, so removing RESYNC and adding FULL_COPY on it leaves these
        // flags as they were.
        CmdFlags flags = ContinuousCmdOption.getCmdFlagsWithDefaultOptions();
        CmdFlags noIR = flags.clone();
        noIR.removeCmdOption(ContinuousCmdOption.RESYNC);
        noIR.addCmdOption(ContinuousCmdOption.FULL_COPY);
        assertTrue(flags.isOptionSet(ContinuousCmdOption.RESYNC));
        assertFalse(flags.isOptionSet(ContinuousCmdOption.FULL_COPY));
        // Only the options the hardware takes reach it, as their codes.
        assertArrayEquals(new int[] {7}, noIR.getHWCmdOptions());
    }

    @Test
    void sessionOptionsKeepTheirOptionsWhenReadBackFromTheDatabase() throws Exception {
        // as a restart or an HA standby reads the session's copy rules from its BLOB
        CopyRules rules = (CopyRules) DBUtility.blobToObject(new SerialBlob(DBUtility.objectToByteArray(new FCRules())));
        // The FlashCopy options are looked up by their NAME in the restored rules, and INCREMENTAL
        // must still be set after serialization.
        CmdFlags flash = ((ESSFCOptions) rules.getOptions().get(ESSFCOptions.NAME)).getFlags();
        assertTrue(flash.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL));
    }

    @Test
    void backupIdTravelsAsTheParameterOfTheBackupOption() {
        CommandAction action = new CommandAction("recoverBackup", "H1-R1");
        // Given the backup ID option, getInputParms sets 42 as the backup option's parameter;
        // without it, the parameter is null.
        CmdFlags flags = action.getInputParms(new BackupIdCommandOption("42"));
        assertEquals("42", flags.getOptionParameter(ESSBackupCmdFlagOption.option));
        assertNull(action.getInputParms().getOptionParameter(ESSBackupCmdFlagOption.option));
    }

    @Test
    void anOptionKnownByNameKeepsItsParameterWhenResolved() {
        // as built from JSON: the option by its name only, with the backup ID as its parameter
        CmdFlags flags = new CmdFlags();
        // A plain CmdFlagOption named "option" stands for the enum constant of that name.
        flags.setOptionParameter(new OptionParameter(new CmdFlagOption("option"), "42"));
        // Resolving against the enum class replaces the plain option with
        // ESSBackupCmdFlagOption.option and keeps the parameter 42.
        flags.resolveOptions(ESSBackupCmdFlagOption.class);
        assertTrue(flags.isOptionSet(ESSBackupCmdFlagOption.option));
        assertEquals("42", flags.getOptionParameter(ESSBackupCmdFlagOption.option));
    }

    @Test
    void consistencyGroupNamesFollowTheirRolePairRules() {
        UserDefinedCGNameValidator alphaNum = new UserDefinedAlphaNumCGName();
        // Letters, digits, underscore and hyphen pass; a space fails, as does a name of 17
        // characters.
        assertTrue(alphaNum.validateCGName("Prod_CG-1"));
        assertFalse(alphaNum.validateCGName("name with space"));
        assertFalse(alphaNum.validateCGName("A2345678901234567"));
        UserDefinedCGNameValidator hex = new UserDefinedHexCGName();
        // For hex names, 1F passes, while 00 and the non-hex 1G fail.
        assertTrue(hex.validateCGName("1F"));
        assertFalse(hex.validateCGName("00"));
        assertFalse(hex.validateCGName("1G"));
        // A session type without user-defined names refuses even a one-letter name.
        assertFalse(new NoUserDefinedCGName().validateCGName("A"));
    }
}
