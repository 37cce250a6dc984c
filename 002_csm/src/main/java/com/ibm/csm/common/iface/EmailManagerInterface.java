/*
 * Declares the e-mail alert operations: setting, reading and removing the SMTP server, adding and
 * removing recipients, and sending a test alert. The nested enum maps each alert category to the
 * integer stored for it. Recipient methods take an address or a collection of addresses, and
 * optionally a category.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.EmailRecipientResult;
import com.ibm.csm.common.results.query.SMTPConfigResult;

import java.util.Collection;

/**
 * Manages the e-mail alerts: the mail server and the recipients of each alert category.
 */
public interface EmailManagerInterface {

    /**
     * The categories of alerts; the value is what is stored for the category.
     */
    enum ALERT_CATEGORY {
        /**
         * The values run 0 to 10 with no gaps, and getAlertCategory depends on no two constants
         * sharing a value.
         */
        ALL_EVENTS(0), SESSION_STATE_CHANGE(1), SESSION_RPO_THRESHOLD_ALERTS(2), CONFIGURATION_CHANGES(3),
        UNEXPECTED_SEVERE_STATUS(4), COMMUNICATION_FAILURES(5), ACTIVE_STANDBY_CONNECTED(6),
        ACTIVE_STANDBY_DISCONNECTED(7), SCHEDULED_TASK_COMPLETED(8), SCHEDULED_TASK_FAILED(9), PATHING_ALERTS(10);

        private final int intValue;

        ALERT_CATEGORY(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * @return the category stored as the value, or null for an unknown value
         */
        public static ALERT_CATEGORY getAlertCategory(int intValue) {
            // Linear scan over all the constants, returning the first one whose value matches;
            // with eleven constants this costs at most eleven comparisons.
            for (ALERT_CATEGORY c : values()) {
                if (c.intValue == intValue) {
                    return c;
                }
            }
            // Any value outside 0 to 10, such as 11 or -1, gives null, so callers must check for
            // it before use.
            return null;
        }
    }

    SMTPConfigResult setSMTPServer(String server, int port, String replyto) throws CSMException;

    /**
     * Same as the int-port form, but the port is passed as text.
     */
    SMTPConfigResult setSMTPServer(String server, String portStr, String replyto) throws CSMException;

    SMTPConfigResult getSMTPServer() throws CSMException;

    RMCmdResult removeSMTPServer() throws CSMException;

    EmailRecipientResult addEmailRecipient(String address) throws CSMException;

    EmailRecipientResult addEmailRecipients(Collection<String> addresses) throws CSMException;

    /**
     * Category overloads of add and remove exist next to the plain forms, which take no category.
     */
    EmailRecipientResult addEmailRecipients(Collection<String> addresses, ALERT_CATEGORY category) throws CSMException;

    EmailRecipientResult getEmailRecipients() throws CSMException;

    EmailRecipientResult removeEmailRecipient(String address) throws CSMException;

    EmailRecipientResult removeEmailRecipients(Collection<String> addresses) throws CSMException;

    EmailRecipientResult removeEmailRecipients(Collection<String> addresses, ALERT_CATEGORY category) throws CSMException;

    RMCmdResult testEmailAlert() throws CSMException;
}
