package com.ibm.csm.common.policy.status;

/**
 * The consistency group mode of the paths of an LSS pairing does not fit the copy mode of its
 * role pair: CG mode is on while the pairs copy in Global Copy mode, or off while they mirror.
 */
public class CGModePathStatusMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public enum CGModePathMsgType {
        CG_MODE_ON("IWNR1333W"), CG_MODE_OFF("IWNR1334W");

        private final String msgKey;

        private CGModePathMsgType(String msgKey) {
            this.msgKey = msgKey;
        }

        public String getMsgKey() {
            return msgKey;
        }
    }

    private final CGModePathMsgType type;

    /** The message is kept under the name of the driver of the LSS pairing. */
    public CGModePathStatusMessage(String driverName, String sourceLSS, String targetLSS, CGModePathMsgType type) {
        super(driverName, null, type.getMsgKey(), sourceLSS, targetLSS);
        this.type = type;
    }

    public CGModePathMsgType getType() {
        return type;
    }
}
