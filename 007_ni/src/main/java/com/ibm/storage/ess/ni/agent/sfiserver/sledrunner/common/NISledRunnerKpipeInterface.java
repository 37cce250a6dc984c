package com.ibm.storage.ess.ni.agent.sfiserver.sledrunner.common;

import com.ibm.storage.ess.ni.exception.NITimeoutServerException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The sled runner reached through its kernel pipe, the device file named by the system property
 * com.ibm.storage.ess.ni.sledrunner.kpipe (default /dev/sledrunner): a request is written as its
 * length and bytes, and the answer read back the same way.
 */
public class NISledRunnerKpipeInterface extends NISledRunnerInterface {
    private final String pipe = System.getProperty("com.ibm.storage.ess.ni.sledrunner.kpipe", "/dev/sledrunner");
    private RandomAccessFile channel;

    public boolean connect(boolean reconnect) {
        if (channel != null && !reconnect) {
            return true;
        }
        close();
        if (!new File(pipe).exists()) {
            return false;
        }
        try {
            channel = new RandomAccessFile(pipe, "rw");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public byte[] sendRequest(byte[] request) throws NITimeoutServerException {
        try {
            channel.writeInt(request.length);
            channel.write(request);
            byte[] answer = new byte[channel.readInt()];
            channel.readFully(answer);
            return answer;
        } catch (IOException e) {
            close();
            throw new NITimeoutServerException(0);
        }
    }

    private void close() {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                // the pipe is given up either way
            }
            channel = null;
        }
    }
}
