/*
 * Command-line recovery tool that turns its arguments into request packets, sends them over a
 * socket opened by NIConnectionManager, and prints one message per reply. Before any parsing, -l
 * (print local user accounts and policy mappings) and -i (stop IPSec daemons) are handled on their
 * own and must be the only argument. A sync request asks for Y/N confirmation unless -f is given,
 * and a reset refused because the peer is unavailable can be sent again with a force option. If no
 * socket can be opened, -r writes default accounts straight into the local security database, and
 * other options exit with status 1. The connection manager and the database fields are shared
 * state that the constructor's paths set up before the helper methods use them.
 */
package com.ibm.storage.ess.ni.security;

import com.ibm.storage.ess.ni.agent.hmc.NIIPSecServiceAgent;
import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NIEssAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NILocalAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NIResourceFactory;
import com.ibm.storage.ess.ni.application.resource.NIUserAccount;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;
import com.ibm.storage.ess.ni.resource.NIEssAuthenticationPolicyImpl;
import com.ibm.storage.ess.ni.security.common.NIRecoveryToolPacket;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * SecurityRecoveryUtility
 * <p>
 * This is a utility application to aid in recovering the HMC's,
 * should their security policy databases become out of sync.
 */
public class SecurityRecoveryUtility
{    
    /**
     * Stays null until the arguments have been parsed; forceReset reuses this same manager to open
     * a second connection after the first one is closed.
     */
    private NIConnectionManager connManager = null;
    

      //The number of requests this utility can do.
    private static final int MAX_NUMBER_OF_REQUESTS = 3;
    

      // For the security databases
    NISecurityDatabaseManager databaseManager = null;
    /**
     * This field and databaseManager are assigned only on the -l path and the offline -r path;
     * insertOrUpdateUserAccount dereferences dbHelper, so it must run after that assignment.
     */
    NISecurityDatabaseHelper dbHelper = null;
        
        
      // Flag used for force reset
    private boolean isForced = false;


        
    /**
     * Creates a new instance of SecurityRecoveryUtility, and performs according to the arguments specified.
     */
    public SecurityRecoveryUtility(String[] args) {
        // -l is checked first; when it returns true the constructor stops, even if it only printed
        // the "not compatible" message because other arguments were present.
        if (handleUserQuery(args))
            return;
        
        // -i follows the same rule as -l: it is acted on only as the sole argument, and its
        // presence always ends the constructor here.
        if (handleStopIPSecDaemon(args))
            return;
        
        // Packet order is kept from parsing through sending, so replies are read back one per
        // packet that was sent.
        List packets;
        try {
            // For example, "-r admin -s" yields two packets: a reset with option 2 and a sync
            // request; "-f" adds no packet and only sets isForced.
            packets = verifyAndSetupParmeters(args);
        } catch (InvalidParameterException ipe) {
            // A parse error prints the reason and the usage line and returns before any connection
            // is attempted.
            System.out.println(ipe.getMessage());
            System.out.println("Usage: [-s] Synchronize, [-r] Reset [admin|secadmin|engineering|service], [-t] terminate, [-l] list users, [-f] turn off prompt, [-p] test connection to peer hmc, [-i] stop ipsec daemons[-d] deactive warning and error system events");
            return;
        }
        // Created only after parsing succeeds, so a bad command line never opens a socket.
        connManager = new NIConnectionManager();
        

            // ESSNI is available, create socket connection
        if (connManager.createClientSocket() == true) {

            // See if resync command is submitted. If so, give warning.
            
            for (Iterator it = packets.iterator(); it.hasNext();) {
                // An explicit Iterator is used so that declined packets can be removed from the
                // list while it is being walked.
                NIRecoveryToolPacket temp = (NIRecoveryToolPacket) it.next();
                // request type 3 = user account sync
                if (temp.getRequestType() == 3 && isForced == false) {

                    // command prompt
                    System.out.print("[ Warning ]: \n\tYou are attempting to resync user accounts. It's strongly recommended not to do\n\tunless you clearly know the user accounts have been out of sync between two HMCs.\n"
                                         + "[ Question ]: \n\tDo you still want to continue ? Please answer [Y/N]: ");
                    
                    // Only sync packets (type 3) reach this prompt, and only when -f was not
                    // given.
                    try {

                        // keep the packet only on a yes answer
                        int in = System.in.read();
                        // Drains the rest of the typed line so that the next prompt's read starts
                        // fresh; -1 stops the loop at end of input. Typing "yes" keeps the packet,
                        // because only the first character is tested.
                        for (int c = in; c != '\n' && c != -1; c = System.in.read()) { }
                        // 'Y' or 'y' keeps the packet; any other first character, including an
                        // empty line (the newline itself), removes it.
                        if (in == 'Y' || in == 'y') 
                            continue;
                        else 
                            // purge that packet from the list.
                            it.remove();
                        
                                          
                    } catch (IOException ioe) {
                        // On a read error it.remove() is never reached, so the packet stays in the
                        // list and is sent.
                        ioe.printStackTrace();
                    }
                }
            }
            
            // If every packet was declined (for example a lone -s answered with N), the connection
            // is closed and the process exits with status 0 without sending anything.
            if (packets.size() == 0) {
                connManager.closeConnection();
                System.exit(0);
                return;
            }
            
            // The count goes out before the packets so the receiving side knows how many to read.
            connManager.writeNumberOfPacketsToExpect(packets.size());
            for (int i = 0; i < packets.size(); i++) {
                connManager.writePacket((NIRecoveryToolPacket) packets.get(i));
            }
            
            
            // All packets are written before any reply is read; exactly one reply is read per
            // packet sent, and replies are handled in the order read.
            ArrayList results = new ArrayList(packets.size());
            for (int i = 0; i < packets.size(); i++) {
                results.add(connManager.readPacket());
            }
            
            connManager.closeConnection();
            
            for (int i = 0; i < results.size(); i++ ) {
                NIRecoveryToolPacket resultpacket = (NIRecoveryToolPacket) results.get(i);
                
                // Code 0 means success; every request type other than 2, 4 and 6 falls through to
                // the synchronization message.
                if (resultpacket.getCode() == 0) {
                    // request types: 2 = reset, 4 = terminate, 6 = test peer connection
                    if (resultpacket.getRequestType() == 2) {
                        System.out.println("SecurityRecoveryUtility: Reset command was successful");
                    }
                    else if (resultpacket.getRequestType() == 4) {
                        System.out.println("SecurityRecoveryUtility: Termination command was successful");
                    }
                    else if (resultpacket.getRequestType() == 6) {
                        System.out.println("SecurityRecoveryUtility: Test peer connection command was successful");	
                    }
                    else {
                        System.out.println("SecurityRecoveryUtility: Synchronization command was successful");
                    }                
                }
                else {
                    // A reply with this error code gets its own message, and the run continues
                    // to the next result without exiting.
                    if (resultpacket.getCode() == -1099689711) {	
                        // Special case: synchronization is not allowed on DS6000
                        System.out.println("SecurityRecoveryUtility: Synchronization command is not allowed on DS6000. " + getErrorString(resultpacket.getCode()));
                    }
                    else {
                      
                        // general cases
                        int retcode = 1;
                        // retcode starts at 1 and only the reset-with-unavailable-peer branch
                        // below can lower it; every other failure exits with 1.
                        if (resultpacket.getRequestType() == 2) {
                            
                            // what if the peer hmc is not available to redo user accounts?
                            if (resultpacket.getCode() == -1099689723) {
                                
                                // force reseting or not?
                                NIRecoveryToolPacket resetPacket = new NIRecoveryToolPacket(resultpacket.getRequestType());
                                // Copies the original reset's options so that the forced request
                                // keeps the chosen user group; forceReset then adds option 1.
                                resetPacket.addOption(resultpacket.getOptions());
                                
                                // if this has been forced.....keep going.
                                if (isForced) {
                                   
                                    // 0 on a successful forced reset, passed to System.exit
                                    retcode = forceReset(resetPacket);
                                }
                                
                                else {
                                    // Without -f, the user must confirm the forced reset, because
                                    // the local and peer databases will diverge until the peer is
                                    // back.
                                    System.out.print("[ Warning ]:\n\tYou are attempting to reset user accounts while peer HMC is unavailable. \n"
                                                         + "\tDoing so will cause the two HMC security databases to get out of sync and\n"
                                                         + "\tall user accounts on peer HMC will be deleted and synced up with this HMC\n"
                                                         + "\twhen peer HMC becomes available again. It is suggested that ESSNI on peer\n"
                                                         + "\tHMC become available before allowing this action to be performed.\n"
                                                         + "[ Question ]:\n\tDo you still want to continue ? Please answer [Y/N]: ");
                                    try {
                                        
                                        // force it
                                        int in = System.in.read();
                                        // Only the first character is read here; a declined reset
                                        // sets retcode to 0, so the process exits normally.
                                        if (in == 'Y' || in == 'y') {
                                            // return value if succesfully forced = 0
                                            retcode = forceReset(resetPacket);                                 
                                        }
                                        
                                        else {
                                            // the user declined, not an error
                                            retcode = 0;
                                        }
                                    } catch (IOException ioe) {
                                        // If reading the answer fails, retcode stays 1 and the
                                        // process exits with that status.
                                        ioe.printStackTrace();
                                    }   
                                }
                            }
                            else {
                                // print reset error
                                System.out.println("SecurityRecoveryUtility: Reset command failed." + getErrorString(resultpacket.getCode()));
                            }
                        } else if (resultpacket.getRequestType() == 6) {
                            
                            // print test connection code
                            System.out.println("SecurityRecoveryUtility: Test peer connection command failed. " + getErrorString(resultpacket.getCode()));  
                        }
                        else {
                            
                            // print sync error code
                            System.out.println("SecurityRecoveryUtility: Synchronization command failed. " + getErrorString(resultpacket.getCode()));  
                        }
                        
                        // The first failing reply ends the process, so any later replies in
                        // results are never printed.
                        System.exit(retcode);
                    }
                }
            }            
        }
        else {
            

            // Offline path: arguments are walked again because the parsed packets cannot be
            // delivered without a socket.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-r")) {
                    /* ESSNI is not running, do default reset to fallback */

                    String userGroupString = null;
                    
                    // at least one argument yes
                    if (i < args.length - 1) {
                        // A recognised group name is consumed with i++ so that it is not treated
                        // as the next option.
                        if (args[i + 1].equals("admin")) {
                            userGroupString = "admin";
                            i++;
                        }
                        else if (args[i + 1].equals("secadmin")) {
                            userGroupString = "secadmin";
                            i++;
                        }
                        else if (args[i + 1].equals("engineering")) {
                            userGroupString = "engineering";
                            i++;
                        }
                        else if (args[i + 1].equals("service")) {
                            userGroupString = "service";
                            i++;
                        }
                    }

                      // singleton 
                    databaseManager = NISecurityDatabaseManager.getDatabaseManager();
                    // The database manager and helper are fetched here because no other path has
                    // set them when the socket is down.
                    dbHelper = NISecurityDatabaseManager.getDatabaseHelper();
                        
                    // rc carries the first nonzero database result and stops the later steps.
                    int rc = 0;
                    // With no group given, the four accounts are written in a fixed order, and the
                    // chain stops at the first failure.
                    if (userGroupString == null) {
                          // update or insert for all 4
                        rc = insertOrUpdateUserAccount("admin");
                        if (rc == 0)
                            rc = insertOrUpdateUserAccount("secadmin");
                        if (rc == 0)
                            rc = insertOrUpdateUserAccount("service");
                        if (rc == 0)
                            rc = insertOrUpdateUserAccount("engineering");
                    }
                    else {
                          // or just one
                        rc = insertOrUpdateUserAccount(userGroupString);
                    }

                      // next the reset field
                    if (rc == 0 )
                        dbHelper.updateSingleLocalResetField(true);

                      // lastly, activate the local policy if it is inactive
                    if (rc == 0) {
                        // After the accounts are written and the reset field is set, the local
                        // policy is activated if it is inactive.
                        NILocalAuthenticationPolicy policy = dbHelper.getLocalPolicy();

                        // An already active policy is left as is, so rc stays 0.
                        if (!policy.isActive()) {
                            rc = dbHelper.activatePolicy((NIAuthenticationPolicyID) policy.getID());
                        }
                    }
                        
                      // reset successful or not?
                    if (rc == 0) {
                        System.out.println("SecurityRecoveryUtility: Reset successful.");
                    } else {
                        // The failing code is printed in hex and the process exits with status 1.
                        System.out.println("SecurityRecoveryUtility: Reset failed, return code = " + Integer.toHexString(rc));
                        System.exit(1);
                    }
                } else if (args[i].equals("-t")) {
                    /* ESSNI is not running, do nothing for termination */
                    System.out.println("SecurityRecoveryUtility: Termination failed, ESSNI server is either already down or unavailable");
                    // Termination needs the running server, so without a socket it can only report
                    // failure.
                    System.exit(1);
                } else {
                    /* ESSNI is not running, do nothing otherwise */
                    System.out.println("SecurityRecoveryUtility: Synchronizaton failed, ESSNI server not available");
                    // Any other argument reached here, including -s and -f, ends the process with
                    // status 1.
                    System.exit(1);
                }
            }
        }
        
        
        
    }
    

    /**
     * Inserts or updates the default account for the given user name in the local database.
     */
    private int insertOrUpdateUserAccount(String userGroupString) {

        // Stays 0 unless the insert or update below returns a nonzero code.
        int retval = 0;    
        
        // An unrecognised name writes nothing and returns 0, which callers treat as success.
        if (!"admin".equals(userGroupString) 
                && !"secadmin".equals(userGroupString) 
                && !"service".equals(userGroupString) 
                && !"engineering".equals(userGroupString)) {
            
            return retval;
        }
        
        String name = "";
        String password = "";
        String group = "";                
        String accessMode = "";
        
        // Each name maps to a fixed password, one group and an access mode: "*" for admin and
        // secadmin, "PUBLIC" for service and engineering.
        if ("admin".equals(userGroupString)) {
            name = "admin";
            password = "<ADMIN_PASSWORD>";
            group = "Administrator";
            accessMode = "*";
        }
        else if("secadmin".equals(userGroupString)) {
            name = "secadmin";
            password = "<SECADMIN_PASSWORD>";
            group = "SecurityAdministrator";
            accessMode = "*";
        }
        else if("service".equals(userGroupString)) {
            name = "service";
            password = "<SERVICE_PASSWORD>";                
            group = "esshmcserv";
            accessMode = "PUBLIC";
        }
        else if("engineering".equals(userGroupString)) {
            name = "engineering";
            password = "<ENGINEERING_PASSWORD>";                
            group = "esshmcpe";
            accessMode = "PUBLIC";
        }
        
        // Each default account belongs to exactly one user group.
        String[] usergroups = new String[] {group};                    
        // The account object is built first and then either inserted or updated, depending on
        // whether the name already exists in the database.
        NIUserAccount user = NIResourceFactory.newUserAccount(
                                 name,
                                 password,
                                 usergroups,
                                 accessMode);

          // new or is it update??
        if (dbHelper.getUserAccount(user.getName()) == null)
            retval = dbHelper.insertUserAccount(user);
        else
            retval = dbHelper.updateUserAccount(user.getName(), user);
            


        // Returns the helper's code from the insert or the update; 0 lets the offline reset go on
        // to its next step.
        return retval;
    }
    
    /**
     * Called when the user requests for their IPSec daemons to be stopped.
     */
    private boolean handleStopIPSecDaemon(String[] args) {
        // Set to true if -i appears anywhere among the arguments.
        boolean stopIPSecDaemon = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-i")) {
                stopIPSecDaemon = true;
            }
        }

        // Returning true even when -i is mixed with other options makes the constructor stop
        // without doing anything else.
        if (stopIPSecDaemon == true && args.length != 1) {
            System.out.println("SecurityRecoveryUtility: -i option not compatable with any other option.");
            return stopIPSecDaemon;
        }
        
        if (stopIPSecDaemon) {
            // The daemons are left running when the VPN uses them; in both cases the method
            // returns true.
            if (NIIPSecServiceAgent.isIPSecDaemonUsedByVPN()) {
                System.out.println("SecurityRecoveryUtility: Cannot stop IPSec server since it's in use for vpn");
            }
            else {
                NIIPSecServiceAgent.stopIPSecDaemons();
            }
        }
        
        return stopIPSecDaemon;
    }
        
    /**
     * This is invoked when user requests reset on the local HMC, while peer HMC is unavailable.
     * The reset request is resent with the force option.
     */
    private int forceReset(NIRecoveryToolPacket forcePacket) {
        // The result is 1 unless the forced request comes back with code 0.
        int rc = 1;
        System.out.println("SecurityRecoveryUtility: Trying to force to reset...");
        
        // option 1 = force reset on the local ESSNI only
        forcePacket.addOption(1);
        
        // A new connection is needed because the constructor closed the first one before handling
        // the results.
        if (connManager.createClientSocket()) {
            // Follows the same protocol as the main path: the packet count first, then the packet,
            // then one reply.
            connManager.writeNumberOfPacketsToExpect(1);
            connManager.writePacket(forcePacket);
            
            NIRecoveryToolPacket forceResultPacket = connManager.readPacket();
            int resultCode = forceResultPacket.getCode();
            if (resultCode == 0) {
                System.out.println("SecurityRecoveryUtility: Force to reset successfully.");
                rc = 0;
            }
            else {
                System.out.println("SecurityRecoveryUtility: Unable to force to reset. " + getErrorString(resultCode));
            }
            // Closed only when the socket was opened; the else branch has nothing to close.
            connManager.closeConnection();
        }
        else {
            System.out.println("SecurityRecoveryUtility: ESSNI unavailable now, unable to perfrom forced reset.");
        }
        return rc;
    }
    
    /*
     * Get some info about the errorcode. Mainly the error related to an unavailable peer hmc.
     */
    private String getErrorString(int errorCode) {
        // Example: errorCode -1 gives " ErrorCode = 0xFFFFFFFF." since toHexString prints the
        // two's complement form, then uppercased.
        StringBuffer errorString = new StringBuffer(" ErrorCode = ");
        errorString.append("0x").append(Integer.toHexString(errorCode).toUpperCase()).append(".");
        
        switch (errorCode) {
        // Only this code gets extra text; any other code returns just the hex part.
        case -1099689723:
            errorString.append(" Peer HMC is unavailable for now. ");
            break;
        }
        return errorString.toString();
    }
    
    /**
     * Called when user wants to query user account internals.  
     * These normally cannot be displayed from the GUI.
     */
    private boolean handleUserQuery(String[] args) {
        // Set to true if -l appears anywhere among the arguments.
        boolean userQuery = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-l")) {
                userQuery = true;
            }
        }

        // Returning true here stops the constructor, so a mixed -l never reaches parsing or the
        // network.
        if (userQuery == true && args.length != 1) {
            System.out.println("SecurityRecoveryUtility: -l option not compatable with any other option.");
            return userQuery;
        }
                
        if (userQuery) {    

              // singleton
            databaseManager = NISecurityDatabaseManager.getDatabaseManager();
            dbHelper = NISecurityDatabaseManager.getDatabaseHelper();
                
            // Reads straight from the local database; no socket is opened on this path.
            Vector userAccounts = dbHelper.getAllUserAccounts();
            
            for (int i = 0; i < userAccounts.size(); i++) {
                NIUserAccount user = (NIUserAccount)userAccounts.get(i);
                System.out.println("Username = " + user.getName());
                System.out.println("  LastAuthenticatedDate = " + user.getLastAuthenticatedDate());
                System.out.println("  NumFailedLogins = " + user.getNumFailedLogins());
                System.out.println("  PasswordChangedDate = " + user.getPasswordChangedDate());
                System.out.println("  isAccountLocked = " + user.isAccountLocked());
                System.out.println("  AccessMode = " + user.getAccessMode());
                System.out.print("  UserGroups = [");
                String[] usergroups = user.getUserGroups();
                // Prints the groups comma-separated, with no separator after the last one.
                for (int j = 0; j < usergroups.length; j++) {
                    System.out.print(usergroups[j]);
                    System.out.print((j < usergroups.length - 1) ? ", " : "");
                }
                System.out.println("]");
            }
            // Only policies of the NIEssAuthenticationPolicy type have mappings printed; other
            // policies are skipped.
            Vector policies = dbHelper.getPolicys();
            for (int i = 0; i < policies.size(); i++) {
                NIAuthenticationPolicy policy = (NIAuthenticationPolicy)policies.get(i);
                if(policy instanceof NIEssAuthenticationPolicy) {
                	// The cast goes to the implementation class because the mapping getters are
                	// called on it.
                	NIEssAuthenticationPolicyImpl essPolicy = (NIEssAuthenticationPolicyImpl) policy;
                	Map m1 = essPolicy.getUserGroupMappings();
                	Map m2 = essPolicy.getUserNameMappings();
                	Set s1 = m1.entrySet();
                	System.out.println("essPolicyName = " +  essPolicy.getID());
                	for (Iterator it = s1.iterator(); it.hasNext();) 
                	{
                		Map.Entry de = (Map.Entry) it.next();
                		// Each mapping value is cast to a String array, so entries of any other
                		// type would throw ClassCastException.
                		String[] value = (String[])de.getValue();
                		System.out.print("  dsGroup = " + de.getKey());
                		System.out.print(", userGroupsInRepository = [");
                		for (int k = 0; k < value.length; k++) {
                			System.out.print(value[k]);
                			System.out.print((k < value.length - 1) ? ", " : "");
                		}
                		System.out.println("]");
                	}
                	s1 = m2.entrySet();
                	for (Iterator it = s1.iterator(); it.hasNext();) 
                	{
                		Map.Entry de = (Map.Entry) it.next();
                		String[] value = (String[])de.getValue();
                		System.out.print("  dsGroup = " + de.getKey());
                		System.out.print(", userNamesInRepository = [");
                		for (int k = 0; k < value.length; k++) {
                			System.out.print(value[k]);
                			System.out.print((k < value.length - 1) ? ", " : "");
                		}
                		System.out.println("]");
                	}                	
                }
            }
            
        }	
        
        
        
        return userQuery;
    }
    
    // verify the options
    private List verifyAndSetupParmeters(String[] args) throws InvalidParameterException
    {
        // setup the return list of request packets
        ArrayList list = new ArrayList();
        

        
        // Counts raw arguments, not packets: "-r admin -f" is three arguments but gives one
        // packet, and four or more arguments are rejected.
        if (args.length > MAX_NUMBER_OF_REQUESTS 
                || args.length == 0) {
            throw new InvalidParameterException("SecurityRecoveryUtility: Specify one, two or three arguments");
        }

        
        for (int i = 0; i < args.length; i++) {
            // -f creates no packet; it only suppresses the sync prompt and the forced-reset
            // prompt.
            if (args[i].equals("-f")) {
                isForced = true;
            }
            else if (args[i].equals("-r")) {
                // request type 2 = reset
                NIRecoveryToolPacket packet = new NIRecoveryToolPacket(2);
                
                // 'recoverytool -r' without a user name resets all users (option 62)
                if (i  == args.length - 1) {
                    // -r as the last argument resets all groups with option 62, which equals the
                    // sum of the single-group options 2+4+8+16.
                    packet.addOption(62);
                    list.add(packet);
                    continue;
                }
                
                // A following group name picks that group's option and is consumed so that it is
                // not parsed as an argument.
                if (args[i + 1].equals("admin")) {
                    packet.addOption(2);
                    i++;
                }
                else if (args[i + 1].equals("secadmin")) {
                    packet.addOption(4);
                        i++;
                }
                else if (args[i + 1].equals("service")) {
                    packet.addOption(16);
                    i++;
                }
                else if (args[i + 1].equals("engineering")) {
                    packet.addOption(8);
                    i++;
                }
                else {
                    // A word after -r that is not a group name still gives option 62, but it is
                    // not consumed and is parsed as its own argument next.
                    packet.addOption(62);
                }
                
                
                list.add(packet);
            }
            else if (args[i].equals("-s")) {                
                // request type 3 = user account sync
                list.add(new NIRecoveryToolPacket(3));
            }
            else if (args[i].equals("-t")) {
                // -t must be the sole argument; the check runs when -t is reached, so earlier
                // arguments are already in the list when it throws.
                if (args.length != 1) {
                    throw new InvalidParameterException("SecurityRecoveryUtility: Do not specify the termiante flag, with other flags");
                }
                // request type 4 = terminate
                list.add(new NIRecoveryToolPacket(4));
            }
            else if (args[i].equals("-p")) {
                // -p must likewise be the only argument.
                if (args.length != 1) {
                    throw new InvalidParameterException("SecurityRecoveryUtility: Do not specify the test peer connection flag, with other flags");
                }    
                // request type 6 = test peer connection
                list.add(new NIRecoveryToolPacket(6));
            }
            else if (args[i].equals("-d")) {
                // -d must likewise be the only argument.
                if (args.length != 1) {
                    throw new InvalidParameterException("SecurityRecoveryUtility: Do not specify the deactive systemevnt flag, with other flags");
                }
                // request type 7 = deactivate system events
                list.add(new NIRecoveryToolPacket(7));
            }
            else {
                // Any unknown token, including a group name without a preceding -r, rejects the
                // whole command line.
                throw new InvalidParameterException("SecurityRecoveryUtility: Not a recognized argument " + args[i]);
                
            } // main IF/else when getting the arguments
            
        }// for statement
        
        return list;
    }
    
    // launch the application by calling SecurityRecoveryUtility() with the arguments passed in.
    public static void main(String[] args) 
    {
        // All work happens in the constructor; the instance itself is not kept.
        new SecurityRecoveryUtility(args);    
    }
}
