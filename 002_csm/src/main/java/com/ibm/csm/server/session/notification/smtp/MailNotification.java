package com.ibm.csm.server.session.notification.smtp;

import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.net.HostPort;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailNotification
{
    private final static String DEFAULT_SENDER_NAME = "csmServer";
    private final static String DEFAULT_SENDER_ADDRESS = "csmServer@localhost.com";
    
    private Message msg;
    private String replyto;
    private String senderName;
    private String senderAddress;
    private Properties properties;
    private Collection<String> sendto;
    private InetSocketAddress smtpServer;
    private Session session = null;
    
    /**
     * Timeouts are in milliseconds. Field initializers run before the constructor body, so these
     * values are already set when createMessage reads them.
     */
    private int CONNECTION_TIMEOUT = CSMConfiguration.get("csm.smtp.connectiontimeout", 20000); // 20 seconds
    private int TIMEOUT = CSMConfiguration.get("csm.smtp.timeout", 30000); // 30 seconds
    
    /**
     * Creates a mail notification.
     * 
     * @param server the SMTP server address and port
     * @param senderName the name of the sender
     * @param senderAddress the sender's email address
     * @param replyto the reply-to address
     * @param addresses the to addresses
     */
    public MailNotification(InetSocketAddress server, String senderName, String senderAddress, String replyto, Collection<String> addresses){
        this.smtpServer = server;
        this.replyto = replyto;
        this.sendto = addresses;
        this.senderName = senderName;
        this.senderAddress = senderAddress;
        createMessage();
    }
    
    /**
     * Creates a mail notification.
     * 
     * @param server the SMTP server host and port
     * @param senderName the name of the sender
     * @param senderAddress the sender's email address
     * @param replyto the reply-to address
     * @param addresses the to addresses
     */
    public MailNotification(HostPort server, String senderName, String senderAddress, String replyto, Collection<String> addresses){
        this(new InetSocketAddress(server.getHostname(), server.getPort()), senderName, senderAddress, replyto, addresses);
    }
    
    /**
     * Creates a default message.
     */
    private void createMessage(){
        String METHOD = "createMessage";
            
            properties = new Properties(System.getProperties());
        
            properties.put("mail.smtp.host", smtpServer.getHostString());
            properties.put("mail.smtp.port", smtpServer.getPort());
            properties.put("mail.transport.protocol","smtp");
            properties.put("mail.smtp.connectiontimeout", CONNECTION_TIMEOUT);
            properties.put("mail.smtp.timeout", TIMEOUT);
            
            this.session = Session.getInstance(properties);
            
            this.msg = new MimeMessage(session);
            
            // Failures here are only logged. The message is still created, and a bad From address
            // is handled again in send.
            try{
                msg.setSentDate(new Date());
                msg.setFrom(new InternetAddress(this.senderAddress, this.senderName));
                if(replyto != null){
                    // parse accepts a comma-separated list, so reply-to may name several
                    // addresses.
                    msg.setReplyTo(InternetAddress.parse(this.replyto));
                }
            }catch (MessagingException e){
                Log.exception(this, METHOD, e);
            }catch (UnsupportedEncodingException e){
                Log.exception(this, METHOD, e);
            }
    }
    
    /**
     * Updates the message current subject and body.
     * 
     * @param subject the email subject
     * @param body the email body
     * @param type the type of email body MIME subtype
     */
    public void setMessage(String subject, String body, String type){
        String METHOD = "setMessage";
        try{
            // On failure the error is only logged, and the message keeps its earlier subject and
            // content.
            msg.setSubject(subject);
            msg.setContent(body, type);
        }catch (MessagingException e){
            Log.exception(this, METHOD, e);
        }
    }
    
    /**
     * Sends an email for the message.
     *
     * @param category the alert category of the message
     * @return the result of the send
     */
    public RMCmdResult send(EmailManagerInterface.ALERT_CATEGORY category){
        String METHOD = "send";
            
            RMCmdResult result = new RMCmdResult();
            
            // Don't even try to send if there is no one to send to.
            if(sendto.isEmpty()){
                // Nothing is sent. The warning carries the category as its insert.
                result.setMsgKey("IWNR1734W");
                result.setInserts(new String[]{category.toString()});
                return result;
            }
            
            for(String addr : this.sendto){
                try{
                    // Each entry may hold a comma-separated list. An entry that fails to parse is
                    // reported with IWNR1716E and skipped, and the remaining entries are still
                    // added.
                    this.msg.addRecipients(Message.RecipientType.TO, InternetAddress.parse(addr));
                }catch (Exception e){
                    Log.exception(this, METHOD, e);
                    result.appendMsg("IWNR1716E", new String[]{addr});
                }
            }
            
            CmdResult cResult = null;
            
            // Keep track of the invalid addresses so we don't have repeats in the result messages
            HashSet<Address> invalidSet = new HashSet<Address>();
            
            /* Set the default result message, this is replaced with success once the
             *  message is sent without any earlier errors or warnings.
             */
            result.setMsgKey("IWNR1719W");
            
            // Try to send 3 times
            for(int i = 0; i < 3; ++i)
            {
                // We catch exceptions explicitly so we can re-send if possible
                try{    
                    // Each pass is one send attempt, with at most three. On success, any earlier
                    // error or warning downgrades the key from IWNR1718I to IWNR1719W. For
                    // example, one unparsable address plus a successful send gives IWNR1719W.
                    Transport.send(msg);
                    CmdResult[] results = result.getResults();
                    String message = "IWNR1718I";
                    if(results != null){
                        for(int j = 0; j < results.length; ++j){
                            if(results[j].isError() || results[j].isWarning()){
                                message = "IWNR1719W";
                                break;
                            }
                        }
                    }
                    result.setMsgKey(message);
                    result.setInserts(new String[]{category.toString()});
                    return result;
                }catch (SendFailedException e){
                    Log.exception(this, METHOD, e);
                    Log.trace(this,METHOD,"Will resend to unsent email addresses if there are remaining retries");
                    
                    // cResult is replaced on each failed attempt, so only the last failure's
                    // detail is appended at the end.
                    cResult = new CmdResult("IWNR1737E", new String[]{e.getLocalizedMessage()});
                    
                    Address[] invalid = e.getInvalidAddresses();
                    Address[] unsent  = e.getValidUnsentAddresses();
                    if(invalid != null){
                        for(int j = 0; j < invalid.length; ++j){
                            // invalidSet makes each invalid address reported only once across all
                            // three attempts.
                            if(!invalidSet.contains(invalid[j])){
                                invalidSet.add(invalid[j]);
                                result.appendMsg("IWNR1716E", new String[]{invalid[j].toString()});
                            }
                        }
                    }
                    
                    // The next attempt goes only to the valid addresses that were not sent. With
                    // none listed, the recipients stay as they were.
                    if(unsent != null && unsent.length > 0)
                    {
                        try{
                            this.msg.setRecipients(Message.RecipientType.TO, unsent);
                        }catch (MessagingException e1){
                            Log.exception(this, METHOD, e1);
                            Log.trace(this, METHOD, "Unable to change to unsent recipient list.");
                        }
                    }
                }catch (AddressException e){    // The sender address may be malformed, if so default to something simple.
                    // AddressException and SendFailedException are subclasses of
                    // MessagingException, so their clauses must come before the MessagingException
                    // clause, which would otherwise catch them.
                    Log.exception(this, METHOD, e);
                    Log.trace(this, METHOD, "Unable to use the FROM address, removing");
                    cResult = new CmdResult("IWNR1737E", new String[]{e.getLocalizedMessage()});
                    
                    try{
                        // The next attempt retries with the fixed default sender. If even that
                        // fails, send returns IWNR1733E at once and appends no cResult.
                        msg.setFrom(new InternetAddress(DEFAULT_SENDER_ADDRESS, DEFAULT_SENDER_NAME));
                    }catch (Exception e1){
                        Log.exception(this, METHOD, e1);
                        Log.trace(this, METHOD, "Unable to set a default From address!");
                        result.setMsgKey("IWNR1733E");
                        return result;
                    }
                }catch (MessagingException e){
                    Log.exception(this, METHOD, e);
                    
                    Exception ex = e.getNextException();
                    // ConnectException is an IOException, so any nested I/O failure reports the
                    // SMTP host and port. Other MessagingExceptions are only logged, and the
                    // result key stays IWNR1719W.
                    if(ex instanceof ConnectException || ex instanceof IOException){
                        Log.trace(this, METHOD, "Unable to connect to SMTP server.");
                        if(cResult == null){
                            cResult = new CmdResult();
                        }
                        
                        cResult.setMsgKey("IWNR1732E");
                        cResult.setInserts(new String[]{smtpServer.getHostString(), Integer.toString(smtpServer.getPort())});
                    }
                }catch (Exception e){
                    Log.exception(this, METHOD, e);
                    // The loop continues after this, and a later successful attempt replaces
                    // IWNR1733E.
                    result.setMsgKey("IWNR1733E");
                }
            }
            
            // This is reached only after three failed attempts, and it attaches the detail of the
            // last failure.
            if(cResult != null){
                result.appendMsg(new CmdResult[]{cResult});
            }
            
            return result;
    }
}
