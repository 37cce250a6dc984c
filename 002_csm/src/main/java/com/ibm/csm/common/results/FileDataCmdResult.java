package com.ibm.csm.common.results;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A result that carries the content of a file: its name, its bytes and their encoding.
 */
public class FileDataCmdResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    private String filename;

    private byte[] data;

    private String encoding;

    public FileDataCmdResult() {
        super();
    }

    public FileDataCmdResult(String msgKey) {
        super(msgKey);
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * @return the content as text, read with its encoding (the platform's when none was given);
     *         null when there is no content
     */
    public String getDataAsString() {
        if (data == null) {
            return null;
        }
        if (encoding != null) {
            try {
                return new String(data, encoding);
            }
            catch (UnsupportedEncodingException e) {
                // read it with the platform's charset
            }
        }
        return new String(data, Charset.defaultCharset());
    }
}
