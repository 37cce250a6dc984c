package com.ibm.csm.common.hw.results;

import com.ibm.csm.common.hw.base.StorageIdentification;

/**
 * The result of a hardware command: besides the message, the return code of the device (as a number
 * and as text), the sense data, the storage the command was for, and the results of the parts of
 * the command (one per volume or pair, say).
 */
public class CommandResult extends HWCmdResult {

    private static final long serialVersionUID = 1L;

    private byte[] byteArrayReturnInfo;

    private int commandReturnCode;

    private StorageIdentification storageIdentifier;

    private String stringReturnCode;

    private CommandResult[] theResults;

    public CommandResult() {
        super();
    }

    public CommandResult(String code) {
        super(code);
        this.stringReturnCode = code;
    }

    public CommandResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    /** A result holding only the return code of the device. */
    public CommandResult(int commandReturnCode) {
        super();
        this.commandReturnCode = commandReturnCode;
    }

    /** A successful result made of the results of the parts of the command. */
    public CommandResult(CommandResult[] theResults) {
        super("IWNH1000I", new String[0]);
        this.theResults = theResults;
    }

    public CommandResult(int commandReturnCode, String msgKey, String[] inserts) {
        this(commandReturnCode, null, msgKey, inserts);
    }

    public CommandResult(int commandReturnCode, CommandResult[] theResults, String msgKey, String[] inserts) {
        super(msgKey, inserts);
        this.commandReturnCode = commandReturnCode;
        this.theResults = theResults;
    }

    public byte[] getByteArrayReturnInfo() {
        return byteArrayReturnInfo;
    }

    public void setByteArrayReturnInfo(byte[] byteArrayReturnInfo) {
        this.byteArrayReturnInfo = byteArrayReturnInfo;
    }

    public int getCommandReturnCode() {
        return commandReturnCode;
    }

    public void setCommandReturnCode(int commandReturnCode) {
        this.commandReturnCode = commandReturnCode;
    }

    public StorageIdentification getStorageIdentifier() {
        return storageIdentifier;
    }

    public void setStorageIdentifier(StorageIdentification storageIdentifier) {
        this.storageIdentifier = storageIdentifier;
    }

    public String getStringReturnCode() {
        return stringReturnCode;
    }

    public void setStringReturnCode(String stringReturnCode) {
        this.stringReturnCode = stringReturnCode;
    }

    public CommandResult[] getTheResults() {
        return theResults;
    }

    public void setTheResults(CommandResult[] theResults) {
        this.theResults = theResults;
    }

    @Override
    public String toString() {
        return new StringBuilder(super.toString()).append(" rc=").append(commandReturnCode).append(' ')
                .append(stringReturnCode == null ? "" : stringReturnCode)
                .append(storageIdentifier == null ? "" : " " + storageIdentifier)
                .append(theResults == null ? "" : " results=" + java.util.Arrays.toString(theResults)).toString();
    }
}
