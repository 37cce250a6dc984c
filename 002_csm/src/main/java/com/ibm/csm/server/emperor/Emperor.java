/*
 * Runs numeric support orders. execute splits the command string on '?' and parses the first token
 * as the order number. Depending on the order it logs a fixed banner, logs an alert naming the
 * local host, or passes the session name and the remaining tokens to a static handler class for
 * orders 68 to 74. Each handler path first logs a warning, so every forced action shows in the
 * log. toString, equals and hashCode all derive from the name given at construction.
 */
package com.ibm.csm.server.emperor;

import com.ibm.csm.client.EmperorClient;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.util.NetworkHelper;

import java.util.StringTokenizer;

/**
 * The Emperor executes special support orders within the CSM software.
 *
 */
public final class Emperor extends EmperorClient
{
    /**
     * Constructor
     */
    public Emperor()
    {
        // Delegates so the final name field is assigned in one place only, as Java requires a
        // final field to be set exactly once per constructor path.
        this("Khang");
    }

    /**
     * Constructor
     */
    public Emperor(String emperorName)
    {
        this.emperorName = emperorName;
    }

    /**
     * Perform the pre-determined action.  All actions will return 0 if they
     * execute successfully.  A non-zero code means some validation or further
     * checks did not pass.
     */
    public final int execute(String sessionName, String cmd)
    throws java.lang.NumberFormatException
    {
        String newline = "\n";
        // The same tokenizer is handed on to the handlers. After the order number is read here,
        // they read their own arguments from where it stopped, so for "71?H1-H2?Suspended" order
        // 71 receives "H1-H2" and then "Suspended".
        StringTokenizer strTok = new StringTokenizer(cmd, "?");
        // A non-numeric first token throws NumberFormatException, and an empty command makes
        // nextToken throw NoSuchElementException. Neither is caught here, so both reach the
        // caller.
        int order = Integer.parseInt(strTok.nextToken());
        switch(order)
        {
            case 66:
            {
                RMLog.log.warning(this, "execute()", new StringBuffer(newline)
                  .append("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").append(newline)
                  .append(" - WARNING -").append(newline)
                  .append(newline)
                  .append(" ORDER 66 HAS BEEN EXECUTED").append(newline)
                  .append(newline)
                  .append(" HAVE A NICE DAY!").append(newline)
                  .append("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").toString());
                return(0);
            }

            case 67:
            {
                // The host lookup may fail in any way, so every Throwable is swallowed and the
                // alert falls back to the literal localhost.
                String hostname = "localhost";
                try
                {
                    hostname = NetworkHelper.getLocalHost().getHostName();
                }
                catch (Throwable t) {}
                // shootLightning always returns 0, so this order reports success whether or not
                // the host lookup worked.
                return(this.shootLightning(hostname));
            }

            /* Forcing an Event */
            case 68:
            {
            	RMLog.log.warning(this, "execute()", " - WARNING - EMPEROR COMMAND 68 has been executed.  This should only be executed by dev or support");

            	return EmperorForceEvent.execute(sessionName, strTok);
            }
            /* Managing the lock on a Session */
            case 69:
            {
            	RMLog.log.warning(this, "execute()", " - WARNING - EMPEROR COMMAND 69 has been executed.  This should only be executed by a trained professional after reviewing the logs.");

            	return EmperorManageSessLock.execute(sessionName, strTok);
            }
            /* Forcing a Session State */
            case 70:
            {
            	RMLog.log.warning(this, "execute()", " - WARNING - EMPEROR COMMAND 70 has been executed.  This should only be executed by a trained professional after reviewing the logs.");

            	return EmperorForceSessState.execute(sessionName, strTok);
            }

            /* Forcing a Pair State */
            case 71:
            {
            	RMLog.log.warning(this, "execute()", " - WARNING - EMPEROR COMMAND 71 has been executed.  This should only be executed by a trained professional after reviewing the logs.");

            	// From here on, the return code is whatever the handler returns.
            	// EmperorForceSessPairStates and EmperorManagePracticeLock use 0 for success and 2
            	// for any failure.
            	return EmperorForceSessPairStates.execute(sessionName, strTok);
            }
            case 72:
            {
            	RMLog.log.warning(this, "execute()", " - WARNING - EMPEROR COMMAND 72 has been executed.  This should only be executed by a trained professional after reviewing the logs.");
            	return EmperorFakePairEvents.execute(sessionName, strTok);
            }
            case 73:
            {
            	RMLog.log.warning(this, "execute()", " - WARNING - EMPEROR COMMAND 73 has been executed.  This should only be executed by a trained professional after reviewing the logs.");

            	return EmperorForceIOSSessState.execute(sessionName, strTok);
            }
            case 74:
            {
            	RMLog.log.warning(this, "execute()", " - WARNING - EMPEROR COMMAND 74 has been executed.  This should only be executed by a trained professional after reviewing the logs.");

            	return EmperorManagePracticeLock.execute(sessionName, strTok);
            }
            default:
            {
                RMLog.log.warning(this, "execute()", new StringBuffer(newline)
                      .append("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").append(newline)
                      .append(" - WARNING -").append(newline)
                      .append(newline)
                      .append(" INVALID ORDER HAS BEEN EXECUTED: ").append(order).append(newline)
                      .append(newline)
                      .append(" HAVE A NICE DAY!").append(newline)
                      .append("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").toString());
                // An unknown order number is only logged, and returning 1 tells the caller that
                // nothing was done.
                return(1);
            }
        }
    }

    /**
     * Logs an alert that the emperor shoots lightning at the given name.
     */
    public final int shootLightning(String name)
    {
        String newline = "\n";
        RMLog.log.warning(this, "shootLightning()", new StringBuffer(newline)
          .append("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").append(newline)
          .append(" - ALERT -").append(newline)
          .append(newline)
          .append(" Emperor ").append(emperorName).append(" shoots lightning at ").append(name).append(", engulfing ").append(name).append(" into a pile of nothingness.").append(newline)
          .append(newline)
          .append(" HAVE A NICE DAY!").append(newline)
          .append("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").toString());
        return(0);
    }

    /**
     * To string method shows the emperor name.
     */
    public final String toString()
    {
        // StringBuffer.append writes a null name as the text "null", so an instance built with a
        // null name still yields a usable string.
        return(new StringBuffer("Emperor ").append(emperorName).toString());
    }

    /**
     * The equals method compares the string forms.
     */
    public final boolean equals(Object obj)
    {
        if (obj instanceof Emperor == false) return(false);
        // Two instances are equal when their names match, because both strings are the fixed
        // prefix plus the name.
        return(toString().equals(obj.toString()));
    }

    /**
     * Hash code is based on the string form.
     */
    public final int hashCode()
    {
        // Uses the same string as equals, so equal instances always produce the same hash.
        return(toString().hashCode());
    }

    // the emperor name
    public final String emperorName;
}
