/*
 * Implements each volume operation by building one command and running it through executeCommand,
 * which comes from BaseServicesImpl with the pool given to the constructor.
 */
package com.ibm.replication.hw.xiv.volume;

import com.ibm.replication.hw.xiv.BaseServicesImpl;
import com.ibm.replication.hw.xiv.ConnectionPool;
import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.XIVException;

import java.util.Collection;

public class VolumeServiceImpl extends BaseServicesImpl implements VolumeService {

    public VolumeServiceImpl(ConnectionPool pool) {
        super(pool);
    }

    @Override
    public Collection<Volume> getVolumes() throws XIVException {
        return executeCommand(new VolumeListCommand(null, null));
    }

    @Override
    public Collection<Volume> getVolumes(VolumeListSearchType type, String name) throws XIVException {
        // A type without a name, or a name without a type, fails in the VolumeListCommand
        // constructor before any command runs.
        return executeCommand(new VolumeListCommand(type, name));
    }

    @Override
    public String formatVolume(String volumeName) throws XIVException {
        // Differs from unlockVolume only in the command name and the boolean passed to
        // withArguments; both pass the volume under the argument vol.
        return executeCommand(XIVCommand.withArguments("vol_format", true, "vol", volumeName));
    }

    @Override
    public String unlockVolume(String volumeName) throws XIVException {
        return executeCommand(XIVCommand.withArguments("vol_unlock", false, "vol", volumeName));
    }
}
