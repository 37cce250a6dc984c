/*
 * Stand-in for the SSH library's com.ibm.net.ssh.SecureProcess: one command running on the server,
 * over an exec channel of Apache MINA sshd (org.apache.sshd:sshd-core).
 */
package com.ibm.net.ssh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;

public class SecureProcess {

    private final ChannelExec channel;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    SecureProcess(ChannelExec channel, long openTimeoutMs) throws IOException {
        this.channel = channel;
        channel.setOut(out);
        channel.setErr(err);
        channel.open().verify(openTimeoutMs);
    }

    /** Waits for the command to end and returns its standard output. */
    public String getStandardOutput() {
        waitForEnd();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Waits for the command to end and returns its standard error. */
    public String getStandardError() {
        waitForEnd();
        return new String(err.toByteArray(), StandardCharsets.UTF_8);
    }

    private void waitForEnd() {
        channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 0L);
    }
}
