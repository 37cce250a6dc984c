/*
 * Handles alert settings: e-mail recipients, the SMTP mail server and SNMP managers. Getters and
 * the SMTP test render the back-end result into Response.xml under ${data} and ${message}. Setters
 * and removers URL-decode their parameters and return the back end's string directly. A recipient
 * list is split on commas and a host list on "%%", and validEmail keeps only non-empty entries.
 * testSnmpManager never calls the back end and always answers with error IWNG5006E.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.util.StringUtil;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

public class AlertRequestHandler extends AbstractRequestHandler {
  
  public String getEmailRecipient(Map<String, String[]> params, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
  {
      GUIXMLResult result = system.getEmailRecipient(client);
      inserts.put("${data}", result.getXMLData());
      inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

      return xformat.getFormattedXML("Response.xml", inserts);
  }
  
  public String setEmailRecipient(Map<String, String[]> params, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
  {
      // The whole list is decoded once and split on commas, then each entry is trimmed and decoded
      // a second time. For "p,q, ,r" the parts are "p", "q", " " and "r"; the blank one trims to
      // empty, fails validEmail and is dropped, leaving three recipients.
      String[] emails = URLDecoder.decode(getArg(params, "globalAddress"), "utf-8").split(",");
      String category = getArg(params, "alertCategory");
      Collection<String> newEmails = new ArrayList<String>();
      for (String email : emails)
      {
          if (validEmail(URLDecoder.decode(email.trim(), "utf-8")))
          {
            newEmails.add(URLDecoder.decode(email.trim(), "utf-8"));
          }
      }
      // A non-empty alertCategory selects the category-specific overload. A null or empty category
      // uses the general one.
      return (category != null && !category.isEmpty()) ? 
              system.setEmailRecipient(client, newEmails, category) : system.setEmailRecipient(client, newEmails);
  }
  
  public String removeEmailRecipient(Map<String, String[]> params, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
  {
      // Here the list is split before any decoding and entries are not trimmed, so each entry is
      // decoded only once. An encoded comma "%2C" therefore stays inside one entry here, while
      // setEmailRecipient turns it into a separator.
      String[] emails = getArg(params, "globalAddress").split(",");
      String category = getArg(params, "alertCategory");
      Collection<String> emailsToDelete = new ArrayList<String>();
      for (String email : emails)
      {
          if (validEmail(URLDecoder.decode(email, "utf-8")))
          {
              emailsToDelete.add(URLDecoder.decode(email, "utf-8"));
          }
      }
      return (category != null && !category.isEmpty()) ?
              system.removeEmailRecipient(client, emailsToDelete, category) : system.removeEmailRecipient(client, emailsToDelete);
  }
  
  public String getSmtpServer(Map<String, String[]> params, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
  {
      GUIXMLResult result = system.getSmtpServer(client);
      inserts.put("${data}", result.getXMLData());
      inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

      return xformat.getFormattedXML("Response.xml", inserts);
  }
  
  public String setSmtpServer(Map<String, String[]> params, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
  {
      String replyToAddress = getArg(params, "replyToAddress");
      // The mail server name is trimmed but the port is not. Neither has a fallback, so errors in
      // decoding them leave the method.
      String mailServer = URLDecoder.decode(getArg(params, "mailServer"), "utf-8").trim();
      String port = URLDecoder.decode(getArg(params, "port"), "utf-8");
      try {
          // Only the reply-to address falls back: any exception while decoding it, including one
          // for a missing value, leaves it as the empty string.
          replyToAddress = URLDecoder.decode(replyToAddress, "utf-8");
      } catch (UnsupportedEncodingException e) {
          replyToAddress = "";
      } catch (Exception e) {
          // Missing or malformed value
          replyToAddress = "";
      }
      return system.setSmtpServer(client, replyToAddress, mailServer, port);
  }
  
  public String testSmtpServer(Map<String, String[]> params, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
  {
      GUIXMLResult result = system.testSmtpServer(client);
      inserts.put("${data}", result.getXMLData());
      inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

      return xformat.getFormattedXML("Response.xml", inserts);
  }
  
  public String removeSmtpServer(Map<String, String[]> params, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
  {
      // Passes the back end's answer straight back, with no template.
      return system.removeSmtpServer(client);
  }
  
  public String getSnmpManager(Map<String, String[]> params, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
  {
      GUIXMLResult result = system.getSnmpManager(client);
      inserts.put("${data}", result.getXMLData());
      inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

      return  xformat.getFormattedXML("Response.xml", inserts);
  }
  
  public String setSnmpManager(Map<String, String[]> params, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
  {
      // Only the hostname is URL-decoded; the port is passed through exactly as received.
      String hostname = URLDecoder.decode(getArg(params, "hostname"), "utf-8");
      String port = getArg(params, "port");
      return system.setSnmpManager(client, hostname, port);
  }
  
  public String testSnmpManager(Map<String, String[]> params, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
  {
      // The SNMP agent manager offers no test call, unlike the e-mail manager, so the request is
      // answered as one the server does not know.
      return getErrorMessage("IWNG5006E", new String[] { "testSnmpManager" }, client, "testSnmpManager");
  }
  
  public String removeSnmpManager(Map<String, String[]> params, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
  {
      // Hosts are split on "%%" before each one is decoded, so an encoded "%" inside a name cannot
      // create a separator. For example, "h1%%h2" gives the two hosts "h1" and "h2".
      String[] hosts = getArg(params, "hosts").split("%%");
      for (int i = 0; i < hosts.length; i++)
      {
          hosts[i] = URLDecoder.decode(hosts[i], "utf-8");
      }
      return system.removeSnmpManager(client, hosts);
  }
  
  /**
   * Accepts any string that StringUtil.isEmptyOrNull does not reject, so only null and empty
   * entries are filtered out and no address format is checked.
   */
  private boolean validEmail(String emailStr)
  {
      boolean valid = true;
      if (StringUtil.isEmptyOrNull(emailStr))
      {
          valid = false;
      }
      return valid;
  }
}
