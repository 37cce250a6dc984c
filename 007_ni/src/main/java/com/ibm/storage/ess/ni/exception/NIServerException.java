package com.ibm.storage.ess.ni.exception;

/**
 * A service request failed on the NI server. The code tells why; the meaning of a code depends on
 * the request. The exception travels from the server to the client with the reply.
 */
public class NIServerException extends Exception {
    private static final long serialVersionUID = 1L;

    private int code;
    private String completionStatus;
    private String additionalInfo;

    public NIServerException() {
    }

    public NIServerException(String message) {
        super(message);
    }

    public NIServerException(int code) {
        this.code = code;
    }

    public NIServerException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * @param completionStatus how far the request got before it failed
     */
    public NIServerException(int code, int completionStatus, String message) {
        this(code, message);
        this.completionStatus = String.valueOf(completionStatus);
    }

    public int getCode() {
        return code;
    }

    /** How far the request got before it failed; null when not known. */
    public String getCompletionStatus() {
        return completionStatus;
    }

    /** More about the failure; null when there is nothing more. */
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String toString() {
        return super.toString() + " (code " + code + ")";
    }
}
