/*
 * Routes each e-mail alert operation to the in-process alert agent from CSM.getAlertAgent(). Every
 * method wraps its call in an SMAction and hands it to the owning FakeClient's cmd, which runs it
 * under the client's Subject through Subject.doAs and logs entry and exit around it. The client is
 * the only state held. Arguments pass through unchanged, so validation and result contents come
 * from the agent.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.EmailRecipientResult;
import com.ibm.csm.common.results.query.SMTPConfigResult;
import com.ibm.csm.server.CSM;

import java.util.Collection;

/**
 * Embedded-mode e-mail alert manager: sets and removes the SMTP server and adds
 * and removes alert recipients, running each call as the client's subject.
 *
 */


public final class EmailManagerImpl implements EmailManagerInterface 
{

    /**
     * Set once by the constructor; each method depends on its cmd for the subject under which the
     * agent runs.
     */
    private final FakeClient client;


    /**
     * Looked up again on every call rather than cached. Because it is called inside call(), the
     * lookup also runs under the client's subject.
     */
    private EmailManagerInterface getService()
    {
        return CSM.getAlertAgent();
    }


    /**
     * FakeClient builds one of these in its own constructor and passes itself, after its subject
     * has been supplied or authenticated.
     */
    protected EmailManagerImpl(FakeClient conn)
    {
        client = conn;
    }


    public SMTPConfigResult setSMTPServer(final String server, final int port, final String replyto)
        throws CSMException
    {
        // Parameters are final so the anonymous action can capture them; cmd runs the action
        // before returning, so the captured values are the ones passed in here.
        return client.cmd(new SMAction<SMTPConfigResult>()
        {
            public SMTPConfigResult call() throws CSMException
            {
                return getService().setSMTPServer(server, port, replyto);
            }
        });
    }


    /**
     * Same as the int overload except that the port arrives as text; parsing and range checks are
     * left to the agent's matching overload.
     */
    public SMTPConfigResult setSMTPServer(final String server, final String portStr, final String replyto)
        throws CSMException
    {
        return client.cmd(new SMAction<SMTPConfigResult>()
        {
            public SMTPConfigResult call() throws CSMException
            {
                return getService().setSMTPServer(server, portStr, replyto);
            }
        });
    }


    /**
     * Reads the current SMTP settings as the agent reports them, still under the client's subject.
     */
    public SMTPConfigResult getSMTPServer()
        throws CSMException
    {
        return client.cmd(new SMAction<SMTPConfigResult>()
        {
            public SMTPConfigResult call() throws CSMException
            {
                return getService().getSMTPServer();
            }
        });
    }


    /**
     * Uses the same wrapping as the setters, so a removal is carried out under the client's
     * subject.
     */
    public RMCmdResult removeSMTPServer()
        throws CSMException 
    {
        return client.cmd(new SMAction<RMCmdResult>()
        {
            public RMCmdResult call() throws CSMException
            {
                return getService().removeSMTPServer();
            }
        });
    }



    public EmailRecipientResult addEmailRecipient(final String address)
        throws CSMException 
    {
        return client.cmd(new SMAction<EmailRecipientResult>()
        {
            public EmailRecipientResult call() throws CSMException
            {
                return getService().addEmailRecipient(address);
            }
        });
    }


    /**
     * Has no category argument; how such recipients are categorized is decided by the agent.
     */
    public EmailRecipientResult addEmailRecipients(final Collection<String> addresses) throws CSMException 
    {
        return client.cmd(new SMAction<EmailRecipientResult>()
        {
            public EmailRecipientResult call() throws CSMException
            {
                return getService().addEmailRecipients(addresses);
            }
        });
    }


    /**
     * Passes the category straight through, together with the address collection.
     */
    public EmailRecipientResult addEmailRecipients(final Collection<String> addresses, final ALERT_CATEGORY category)
        throws CSMException 
    {
        return client.cmd(new SMAction<EmailRecipientResult>()
        {
            public EmailRecipientResult call() throws CSMException
            {
                return getService().addEmailRecipients(addresses, category);
            }
        });
    }


    public EmailRecipientResult getEmailRecipients()
        throws CSMException 
    {
        return client.cmd(new SMAction<EmailRecipientResult>()
        {
            public EmailRecipientResult call() throws CSMException
            {
                return getService().getEmailRecipients();
            }
        });
    }


    public EmailRecipientResult removeEmailRecipient(final String address)
        throws CSMException 
    {
        return client.cmd(new SMAction<EmailRecipientResult>()
        {
            public EmailRecipientResult call() throws CSMException
            {
                return getService().removeEmailRecipient(address);
            }
        });
    }


    public EmailRecipientResult removeEmailRecipients(final Collection<String> addresses)
        throws CSMException 
    {
        return client.cmd(new SMAction<EmailRecipientResult>()
        {
            public EmailRecipientResult call() throws CSMException
            {
                return getService().removeEmailRecipients(addresses);
            }
        });
    }


    /**
     * Mirrors the categorized add, forwarding the same collection and category shapes.
     */
    public EmailRecipientResult removeEmailRecipients(final Collection<String> addresses, final ALERT_CATEGORY category)
        throws CSMException 
    {
        return client.cmd(new SMAction<EmailRecipientResult>()
        {
            public EmailRecipientResult call() throws CSMException
            {
                return getService().removeEmailRecipients(addresses, category);
            }
        });
    }


    /**
     * Returns the agent's RMCmdResult unchanged; any CSMException raised by the agent is declared
     * by this method.
     */
    public RMCmdResult testEmailAlert()
        throws CSMException 
    {
        return client.cmd(new SMAction<RMCmdResult>()
        {
            public RMCmdResult call() throws CSMException
            {
                return getService().testEmailAlert();
            }
        });
    }
}
