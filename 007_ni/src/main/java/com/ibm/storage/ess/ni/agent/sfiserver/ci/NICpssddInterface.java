package com.ibm.storage.ess.ni.agent.sfiserver.ci;

import com.ibm.storage.ess.ni.agent.sfiserver.fb.NIFbIoctlLunHard;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The way to the storage facility's device driver on this LPAR: requests (CCW batches) and ioctls
 * are written to the driver's device file, named by the system property
 * com.ibm.storage.ess.ni.cpssdd (default /dev/cpssdd). The answers come back by request ID
 * through the outstanding request table. Where there is no driver, each request fails as an
 * unavailable server.
 */
public class NICpssddInterface {
    private static final NICpssddInterface INSTANCE = new NICpssddInterface();

    private final String device = System.getProperty("com.ibm.storage.ess.ni.cpssdd", "/dev/cpssdd");

    private NICpssddInterface() {
    }

    public static NICpssddInterface getInstance() {
        return INSTANCE;
    }

    public void sendRequest(byte[] request) throws NIUnavailableServerException {
        write(request);
    }

    public void sendSyncRequest(byte[] request) throws NIUnavailableServerException {
        write(request);
    }

    /** The HARD ioctl with the given command for the volume the data names. */
    public void sendSyncRequest(int command, NIFbIoctlLunHard hard) throws NIUnavailableServerException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(command);
            out.writeInt(hard.essniTagID);
            out.writeByte(hard.lssNum);
            out.writeByte(hard.volNum);
            out.writeInt(hard.extentFormat);
            out.writeInt(hard.extentSpecificationLen);
            out.writeShort(hard.numExtents);
            out.writeInt(hard.extentDataLen);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        write(bytes.toByteArray());
    }

    private synchronized void write(byte[] request) throws NIUnavailableServerException {
        if (!new File(device).exists()) {
            throw new NIUnavailableServerException("no storage facility driver at " + device);
        }
        try (FileOutputStream out = new FileOutputStream(device)) {
            out.write(request);
        } catch (IOException e) {
            throw new NIUnavailableServerException("no storage facility driver at " + device + ": " + e.getMessage());
        }
    }
}
