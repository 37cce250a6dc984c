package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.VDiskCommandResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * ChangeVDiskCommand represents a CLI command that renames a VDisk Volume.  This command may change the name of
 * a single vdisk or multiple vdisk volumes.
 * <BR>- Single volume change
 * <BR>- Multiple volume change. Each volume ID in the volumes array parameter will be changed the corresponding name in the names array parameter.
 *
 */
public class ChangeVDiskCommand extends BatchCommand
{
    private int[] volumeIDs;
    private String[] newVolumeNames;

    /**
     * Constructs a new ChangeVDiskCommand instance that will rename the specified volume ID.
     *
     * @param volumeIDs    the volume IDs that will be changed.
     * @param newVolumeNames the name of the volume IDs.
     *
     * @throws IllegalArgumentException if the new name is invalid.
     */
    public ChangeVDiskCommand(int[] volumeIDs, String[] newVolumeNames)
    {
        if (volumeIDs == null)
        {
            throw new IllegalArgumentException("Volume ID array cannot be null.");
        }
        if (volumeIDs.length < 1)
        {
            throw new IllegalArgumentException("At least one volume ID must be specified.");
        }
        // Zero is accepted as an ID; only negative values are rejected.
        for (int vol : volumeIDs)
        {
            if (vol < 0)
            {
                throw new IllegalArgumentException("Volume ID cannot be null.");
            }
        }
        // The arrays are stored by reference, so later changes by the caller show up in the
        // generated command strings and results.
        this.volumeIDs = volumeIDs;

        if (newVolumeNames == null)
        {
            throw new IllegalArgumentException("Volume name array cannot be null.");
        }

        if (newVolumeNames.length < 1)
        {
            throw new IllegalArgumentException("At least one volume name must be specified.");
        }

        // Equal lengths let specificCreateCommandResult use cmdIndex to pick the name for the same
        // sub-command.
        if (newVolumeNames.length != volumeIDs.length)
        {
            throw new IllegalArgumentException("The number of volume IDs and names provided do not match.");
        }
        // Names are checked only for null and empty; a name of only spaces passes.
        for (String name : newVolumeNames)
        {
            if (name == null)
            {
                throw new IllegalArgumentException("The name of a volume cannot be null.");
            }
            if (name.length() == 0)
            {
                throw new IllegalArgumentException("The name of the volume cannot be empty.");
            }
        }
        this.newVolumeNames = newVolumeNames;
    }

    /**
     * Constructs a new ChangeVDiskCommand instance that will rename the specified volume ID.
     *
     * @param volumeID    the volume ID that will be changed.
     * @param newVolumeName the new name of the volume.
     *
     * @throws IllegalArgumentException if the new name is invalid.
     */
    public ChangeVDiskCommand(int volumeID, String newVolumeName)
    {
        // This goes through the array constructor, so the single-volume case gets the same
        // validation.
        this(new int[]{volumeID}, new String[]{newVolumeName});
    }

    /**
     * Creates the specific type of CommandResult for this particular ChangeVDiskCommand command.
     *
     * @param cmdIndex             the index of the sub-command.
     * @param vdiskIdentifier      the identifier for the VDisk changed.
     * @param errorCode            the error code returned by the sub-command.
     * @param cliMessage           the message printed by the CLI.
     *
     * @return A specific CommmandResult object associated with the ChangeVDiskCommand instance.
     */
    public CommandResult specificCreateCommandResult(int cmdIndex, String vdiskIdentifier, String errorCode, String cliMessage)
    {
        // cmdIndex must be below newVolumeNames.length, or an ArrayIndexOutOfBoundsException is
        // thrown.
        return new VDiskCommandResult(errorCode, vdiskIdentifier, cliMessage, newVolumeNames[cmdIndex]);

    }

    /**
     * Gets the CLI chvdisk command name.
     *
     * @return The CLI command name.
     */
    public String getCommandName() { return "chvdisk"; }

    /**
     * Gets the array of command strings associated with the chvdisk command that rename the vdisks.
     *
     * @param environment the CLI environment in which to create the strings.
     *
     * @return An array containing each chvdisk command.
     *
     */
    public String[] getCommandStrings(CLIEnvironment environment)
    {
        ScriptletGenerator generator = new ScriptletGenerator(environment, "svctask chvdisk");

        generator.addParameter("-name", newVolumeNames);

        // The IDs become decimal strings in the same order as the names, so position i of both
        // arrays describes one rename.
        String[] volIDs = new String[volumeIDs.length];
        for (int i = 0; i < volumeIDs.length; i++)
        {
            volIDs[i] = Integer.toString(volumeIDs[i]);
        }
        generator.addParameter(volIDs);

        return generator.compile();
    }

}
