/*
 * Authenticates a username and password against the locally stored user account and security
 * settings, and returns an integer result code instead of throwing. The one method reads the
 * account and the security table through the database helper. It then updates the account's
 * failed-login count, lock flag and password-expiry flag. When forceSync is set and the account is
 * not a CIM agent account, it pushes the changed account through the synchronizer. On success it
 * maps the credentials object to a new authorization record, in a map kept across calls on the
 * same instance.
 */
package com.ibm.storage.ess.ni.security.authentication;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NILocalAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.results.security.NISecurityResult;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIEssAuthenticationPolicyImpl;
import com.ibm.storage.ess.ni.resource.NIUserAccountImpl;
import com.ibm.storage.ess.ni.security.NISecurityDatabaseHelper;
import com.ibm.storage.ess.ni.security.NISecurityDatabaseManager;
import com.ibm.storage.ess.ni.security.NISecuritySynchronizer;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;
import com.ibm.storage.ess.ni.security.common.NIAuthorizationInfo;
import com.ibm.storage.ess.ni.security.common.NISecurityTableEntry;
import com.ibm.storage.ess.ni.security.common.NISynchronizationData;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NIClientAuthenticatorBase
{
	private final static Logger logger = 
		NILoggerFactory.getLogger(NIClientAuthenticatorBase.class);
	
	protected NISecurityDatabaseHelper databaseHelper;
	 
	
	protected NISecuritySynchronizer syncObject;
	
	/**
	 * Keyed by the NIAuthenticationInfo passed to a call that returns 7; entries are added but
	 * never removed here, and a repeat success with an equal key replaces the earlier record.
	 */
	protected Map authorizationInfoMapping = 
		new HashMap();
	
	/**
	 * Both collaborators are fetched once here from static accessors and reused by every later
	 * call on this instance.
	 */
	public NIClientAuthenticatorBase() {
	    databaseHelper = 
	        NISecurityDatabaseManager.getDatabaseHelper();
	    syncObject = 
	        NISecuritySynchronizer.getSecuritySynchronizer();
	  
	}
		
	/**
	 * This method checks whether the passed in authentication information
	 * is authenticated.   
	 * 
	 * @param authInfo object
	 * @param forceSync boolean
	 * @return int
	 *  
	 */
	public int isLocalAuthenticated(
	                             NIAuthenticationInfo authInfo,
	                             boolean forceSync)
	{
        // Exactly one code is chosen, in a fixed order: null input first, then token data or both
        // credentials missing, then missing username, then missing password, and only after that
        // the database checks.
        int returnCode = 0;
		
		// if the authentication info is null return not authenticated
		if(authInfo == null)
		{
			returnCode = 5;
		}
		else if(authInfo.getTokenData()!=null ||
		        (authInfo.getUsername()==null &&
		         authInfo.getPassword()==null))
        {
            // Token data wins over credentials, so a request carrying a token plus a username and
            // password still gets 12.
            returnCode = 12;
        }
		// otherwise check the password
		else if(authInfo.getUsername() == null)
		{
			returnCode = 2;
		}
		else if (authInfo.getPassword()==null){
		    returnCode = 1;
		}
        else
        {
            // attempt to retrieve the account from the database
            String userName = authInfo.getUsername();
            // The account and the security table are both read before either is checked, so a
            // missing table gives 4 only when the account exists.
            NIUserAccountImpl ua =
                (NIUserAccountImpl) 
                databaseHelper.getUserAccount(userName);
            
            NISecurityTableEntry table = 
                databaseHelper.getSecurityEntry();
            // if the account doesn't exist return not authenticated
            if(ua == null)
            {
                returnCode = 2;
            }
            else if(table==null)
            {
                returnCode = 4;
            }
            else if(ua.isAccountLocked())
            {
                // A locked account counts the attempt as another failure without checking the
                // password, so the counter keeps rising on each try while locked.
                returnCode = 3; 
                ua.setNumFailedLogins(ua.getNumFailedLogins()+1);
                logger.debug_general("userAccount.getNumFailedLogins+++++++++++++++++++++"+ua.getNumFailedLogins());
                // This branch does its own synchronization and never reaches the shared sync and
                // authorization steps further down.
                if (!databaseHelper.isCIMAgentUserAccount(ua.getName()) && forceSync){
                    NISynchronizationData data = new 
                        NISynchronizationData(2, 
                                              1,
                                              ua, ua.getName());
                    NISecurityResult result = syncObject.performRequest(data);
                    if(!result.isSuccessful()){
                        logger.error("Failed to update user account: " + 
                                authInfo.getUsername() +  ", and failure code is 0x" 
                                + Integer.toHexString(result.getCode()));
                    }
                }

               
            }
            else
            {
                // Exact, case-sensitive match on the username from the request.
                boolean isRootUser = "hscroot".equals(userName);
                
                if(ua.checkPassword(authInfo.getPassword()))
                {
                    ua.setNumFailedLogins(0);
                    ua.setLastAuthenticatedDate(new Date());
                    returnCode = 7;
                    // Stays zero for hscroot, so the expiry block below is skipped for that user.
                    int daysToExpire = 0;
                    
                    if (!isRootUser){
                        //password expiration shall not be checked for hscroot
                        daysToExpire = table.getDaysToExpire();
                    }
                    // if can expire and have authenticated
                    // check to see if they are now expired.
                    if(daysToExpire>0)
                    {
                        // The expiry point is the last password change plus daysToExpire calendar
                        // days; for example, a change on the 1st with 30 days gives the 31st, and
                        // only a time after that counts as expired.
                        Calendar expCal = Calendar.getInstance();
                        expCal.setTime(ua.getPasswordChangedDate());
                        expCal.add(Calendar.DATE, daysToExpire);
                        Calendar nowCal = Calendar.getInstance();
                        // Starts true and is cleared only for the enabled local admin of an ESS
                        // policy; a local policy or any other policy type leaves it true.
                        boolean isExpired = true;
                        NIAuthenticationPolicy policy = databaseHelper.getActivePolicy();
                        if(policy instanceof NILocalAuthenticationPolicy)
                        {                            
                            //do nothing in this case
                        } else if(policy instanceof NIEssAuthenticationPolicyImpl)
                        {
                           if (((NIEssAuthenticationPolicyImpl)policy).getLocalAdminUseName().equals(ua.getName()) 
                                   && ((NIEssAuthenticationPolicyImpl)policy).isLocalAdminEnabled()){
                               //this account is the local admin, so don't set him to "update password" state.
                               isExpired = false;
                           }                            
                        }
                        if(nowCal.after(expCal)&&isExpired)
                        {
                            // Only the flag on the account is set; the return code stays 7.
                            ua.setPasswordExpired(true);
                        }
                    }                
                }
                else
                {
                    // if password fails, increase number of failed logins
                    // and check it against the maximum for locking 
                    ua.setNumFailedLogins(ua.getNumFailedLogins()+1);
                    returnCode = 1;
                    // A maximum of zero turns locking off. With a maximum of 3, the third failure
                    // in a row reaches the limit, because a success resets the counter to 0.
                    if( table.getMaxFailedLogins() != 0 &&
                            ua.getNumFailedLogins() >= table.getMaxFailedLogins()){
                        if (!isRootUser){
                            //account locking shall not be checked for hscroot
                            ua.setAccountLocked(true);
                        }
                        
                    }
                    
                }
                
                // Runs after both success and failure, so the new counter, authentication date,
                // lock flag or expiry flag is sent along with the account.
                if (!databaseHelper.isCIMAgentUserAccount(ua.getName()) && forceSync){
                    //now that the authentication was performed, synchronize
                    //the updated user account
                    NISynchronizationData data = new 
                        NISynchronizationData(2, 
                                              1,
                                              ua, ua.getName());
                    // A failed sync is only logged with its hex code and does not change the
                    // returned code.
                    NISecurityResult result = syncObject.performRequest(data);
                    if(!result.isSuccessful()){
                        logger.error("Failed to update user account: " + 
                                authInfo.getUsername() +  ", and failure code is 0x" 
                                +Integer.toHexString(result.getCode()));
                    }
                }
                
                // Authorization info is recorded after the sync attempt, even when that sync
                // failed.
                if(returnCode == 7)
                {
                    NIAuthorizationInfo ai = 
                            new NIAuthorizationInfo(authInfo.getUsername());
                    authorizationInfoMapping.put(authInfo,ai);
                }
            }
            
        }
		
        // The code is logged as text, and the null check keeps the log line from dereferencing a
        // missing authInfo.
        logger.debug_general("isAuthenticated is returning the "+
                NIAuthenticationFailureException.getTextForFailure(returnCode)+
                " code for user: " + 
				((authInfo == null)? "authInfo==null": authInfo.getUsername()));
		
        return returnCode;
	}

}
