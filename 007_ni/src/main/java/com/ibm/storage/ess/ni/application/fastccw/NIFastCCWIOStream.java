package com.ibm.storage.ess.ni.application.fastccw;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A channel to one cluster of a storage image that carries channel command words (CCWs) and
 * their replies as bytes, opened with NIFastCCWService.connect.
 */
public interface NIFastCCWIOStream {
    /** The replies of the storage image. */
    InputStream getInputStream() throws IOException;

    /** The commands for the storage image. */
    OutputStream getOutputStream() throws IOException;

    void close() throws IOException;
}
