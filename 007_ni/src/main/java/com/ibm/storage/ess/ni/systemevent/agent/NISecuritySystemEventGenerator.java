/*
 * Turns security-related events into lists of NISystemEventImpl records, each built from a fixed
 * numeric code plus details taken from the event. generateFromEvent is the entry point. It
 * dispatches on runtime type: user account events, except those of CIM agent accounts, go to three
 * private helpers or are built inline; authentication policy events go to a helper that returns a
 * single record; custom role events are built inline. Every record carries each detail twice, once
 * as the raw object and once as its string form, at the same position in two parallel arrays. The
 * class declares no fields, and its only outside input is the security database helper used to
 * filter out CIM agent accounts.
 */
package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.ni.application.event.extensions.NIAuthenticationPolicyActivatedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIAuthenticationPolicyEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIAuthenticationPolicyRenamedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIAuthenticationPolicyStateChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIAuthenticationPolicyTestedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NICustomRoleEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NILocalAuthenticationPolicyPasswdSettingModifiedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NILocalAuthenticationPolicyResetEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NILocalAuthenticationPolicyResynchronizedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIRemoteAuthenticationPolicyCreatedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIRemoteAuthenticationPolicyDeletedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIRemoteAuthenticationPolicyLocalAdminChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIRemoteAuthenticationPolicyMappingAddedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIRemoteAuthenticationPolicyMappingRemovedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIRemoteAuthenticationPolicySettingsModifiedEvent;
import com.ibm.storage.ess.ni.application.resource.NISystemEvent;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NICustomRoleCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NICustomRoleDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NILocalAuthenticationPolicyResetEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NILocalAuthenticationPolicyResynchronizedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserAccountCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserAccountDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserAccountEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserAccountModifiedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserAccountSecurityControlEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserDisconnectedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserFailedLoginAndLockedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserLockedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserLoggedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserLoggedOutEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserLoginFailedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserLoginInEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserUnlockedEventImpl;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;
import com.ibm.storage.ess.ni.resource.NIEssAuthenticationPolicyImpl;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.security.NISecurityDatabaseHelper;
import com.ibm.storage.ess.ni.security.NISecurityDatabaseManager;
import com.ibm.storage.ess.ni.security.common.NISecurityUtil;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * This class generates system event specifically relevant to Security infrastructure from the security related event
 */
public class NISecuritySystemEventGenerator extends NIAbstractSystemEventGenerator   {    
    
    /**
     * The agent is passed straight to NIAbstractSystemEventGenerator, and nothing else is set up
     * here.
     */
    public NISecuritySystemEventGenerator(NISystemEventAgent agent) {
        super(agent);
    }

    /**
     * Returns null only for a null event. Any other input yields a list, which is empty when the
     * type matches no branch, when a CIM agent account event matches no later check, or when the
     * policy helper returns null. In each chain the first matching instanceof wins, so a subtype
     * must be tested before any listed type it extends.
     */
    @Override
    public List generateFromEvent(NIEventImpl event) {
        if (event == null) return null;
        List list = new ArrayList();
        // The helper is fetched on every call and is consulted only for user account events,
        // because && short-circuits. Events for CIM agent accounts fail the whole first condition
        // and fall through to the policy and custom role checks below.
        NISecurityDatabaseHelper sdh = NISecurityDatabaseManager.getDatabaseHelper();
        if (event instanceof NIUserAccountEventImpl && !sdh.isCIMAgentUserAccount(((NIUserAccountEventImpl) event).getUsername())) {
            if (event instanceof NIUserAccountSecurityControlEventImpl) {
                // Each helper builds its own list, which is appended with addAll. The helpers
                // return null only for a null or mismatched event, and the dispatch here has
                // already checked the type, so addAll is never given null from this method.
                list.addAll(generateSystemEventFromNIUserAccountSecurityControlEvent(event));
            } else if (event instanceof NIUserAccountModifiedEventImpl) {
                list.addAll(generateSystemEventFromNIUserAccountModifiedEvent(event));
            } else if (event instanceof NIUserLoggedEventImpl) {
                list.addAll(generateSystemEventFromNIUserLoggedEvent(event));
            } else if (event instanceof NIUserAccountCreatedEventImpl) {
                NIUserAccountCreatedEventImpl spEvent = (NIUserAccountCreatedEventImpl) event;
                // Username, role and scope go in that order into both arrays. The second argument
                // is 1 here, as in most records; the locked login-failure record and the
                // failed-login-and-locked record use 2.
                list.add(new NISystemEventImpl(121, 1,
                        new Object[]{spEvent.getUsername(), spEvent.getUserRole(), spEvent.getUserScope()},
                        new String[]{spEvent.getUsername(), spEvent.getUserRole(), spEvent.getUserScope()}));
            } else if (event instanceof NIUserAccountDeletedEventImpl) {
                NIUserAccountDeletedEventImpl spEvent = (NIUserAccountDeletedEventImpl) event;
                list.add(new NISystemEventImpl(122, 1,
                        new Object[]{spEvent.getUsername()}, new String[]{spEvent.getUsername()}));
            }

        } else if (event instanceof NIAuthenticationPolicyEvent) {
            // The policy helper yields at most one record. It returns null when no branch applies
            // or when a policy test was run by a CIM agent account, and this check keeps those
            // nulls out of the returned list.
            NISystemEvent systemEvent = generateEventFromNIAuthenticationPolicyEvent((NIAuthenticationPolicyEvent) event);
            if(systemEvent != null) {
                list.add(systemEvent);
            }
        } else if (event instanceof NICustomRoleEvent) {
            if (event instanceof NICustomRoleCreatedEventImpl) {
                NICustomRoleCreatedEventImpl spEvent = (NICustomRoleCreatedEventImpl) event;
                // Permissions go into the object array as returned and into the string array
                // through their toString form, so the recorded text depends on that type's
                // toString.
                list.add(new NISystemEventImpl(300, 1,
                        new Object[]{spEvent.getRoleName(), spEvent.getRoleDescription(), spEvent.getPermissions()},
                        new String[]{spEvent.getRoleName(), spEvent.getRoleDescription(), spEvent.getPermissions().toString()}));
            } else if (event instanceof NICustomRoleDeletedEventImpl) {
                NICustomRoleDeletedEventImpl spEvent = (NICustomRoleDeletedEventImpl) event;
                // The deleted-role record carries the name and description but not the
                // permissions, unlike the created-role record.
                list.add(new NISystemEventImpl(301, 1,
                        new Object[]{spEvent.getRoleName(), spEvent.getRoleDescription()}, new String[]{
                                spEvent.getRoleName(), spEvent.getRoleDescription()}));
            }
        }
        // A new ArrayList is built on each call, so the returned list is not shared between calls.
        return list;
    }

    /**
     * Builds one record from a policy event by walking an instanceof chain, where the first match
     * wins. An unmatched type leaves systemEvent null, which the caller filters out. The
     * policy-tested branch can also leave it null.
     */
    private NISystemEvent generateEventFromNIAuthenticationPolicyEvent(NIAuthenticationPolicyEvent authPolicy) {
        NISystemEventImpl systemEvent = null;
        if (authPolicy instanceof NIAuthenticationPolicyRenamedEvent) {
            NIAuthenticationPolicyRenamedEvent spEvent = (NIAuthenticationPolicyRenamedEvent) authPolicy;
            systemEvent = new NISystemEventImpl(8, 1,
                    new Object[]{spEvent.getOldName(), spEvent.getNewName()}, new String[]{spEvent.getOldName(), spEvent.getNewName()});
        } else if (authPolicy instanceof NIRemoteAuthenticationPolicyCreatedEvent) {
            // The casts require the event's policy to be an NIEssAuthenticationPolicyImpl whose ID
            // is an NIAuthenticationPolicyID, since the policy name is read from that ID.
            NIEssAuthenticationPolicyImpl remoteAuthPolicy = (NIEssAuthenticationPolicyImpl) ((NIRemoteAuthenticationPolicyCreatedEvent) authPolicy).getPolicy();
            String policyName = ((NIAuthenticationPolicyID)remoteAuthPolicy.getID()).getPolicyName();
            List urls = remoteAuthPolicy.getAuthenticationServiceURLs();
            // Each URL is converted with toString into urlsStr, and the list's own toString
            // becomes the string field. With two URLs u1 and u2 the field reads "[u1, u2]", and an
            // empty URL list gives "[]". The object array keeps the original URL list and the
            // policy ID rather than its name.
            List urlsStr = new ArrayList();
            for (int i = 0; i < urls.size(); i++) {
                urlsStr.add(((URL) urls.get(i)).toString());
            }
            systemEvent = new NISystemEventImpl(93, 1,
                    new Object[]{remoteAuthPolicy.getID(), urls},
                    new String[]{policyName, urlsStr.toString()});
        } else if (authPolicy instanceof NIAuthenticationPolicyTestedEvent) {
            NIAuthenticationPolicyTestedEvent spEvent = (NIAuthenticationPolicyTestedEvent) authPolicy;
            // A test performed by a CIM agent account produces no record and leaves systemEvent
            // null.
            if (!(NISecurityDatabaseManager.getDatabaseHelper().isCIMAgentUserAccount(spEvent.getUserName())))
                systemEvent = new NISystemEventImpl(10, 1,
                        new Object[]{spEvent.getAuthPolicyName(), spEvent.getUserName(), spEvent.getTestResult()},
                        new String[]{spEvent.getAuthPolicyName(), spEvent.getUserName(), spEvent.getTestResult()});
        } else if (authPolicy instanceof NIAuthenticationPolicyActivatedEvent) {
            NIAuthenticationPolicyActivatedEvent spEvent = (NIAuthenticationPolicyActivatedEvent) authPolicy;
            // The object array holds the new policy, then the old one. The string array pairs
            // getAuthPolicyName() with the old policy's name, read from its
            // NIAuthenticationPolicyID. This requires getOldPolicy() to be non-null and its ID to
            // be of that type.
            systemEvent = new NISystemEventImpl(7, 1,
                    new Object[]{spEvent.getNewPolicy(), spEvent.getOldPolicy()},
                    new String[]{spEvent.getAuthPolicyName(), ((NIAuthenticationPolicyID)spEvent.getOldPolicy().getID()).getPolicyName()});
        } else if (authPolicy instanceof NIRemoteAuthenticationPolicySettingsModifiedEvent) {
            // Settings-modified and deleted events need no subtype fields, so the base reference
            // is used. Only the policy name is recorded, under the two different codes 95 and 94.
            NIAuthenticationPolicyEvent spEvent = authPolicy;
            systemEvent = new NISystemEventImpl(95, 1,
                    new Object[]{spEvent.getAuthPolicyName()},
                    new String[]{spEvent.getAuthPolicyName()});
        } else if (authPolicy instanceof NIRemoteAuthenticationPolicyDeletedEvent) {
            NIAuthenticationPolicyEvent spEvent = authPolicy;
            systemEvent = new NISystemEventImpl(94, 1,
                    new Object[]{spEvent.getAuthPolicyName()},
                    new String[]{spEvent.getAuthPolicyName()});
        } else if (authPolicy instanceof NILocalAuthenticationPolicyPasswdSettingModifiedEvent) {
            NILocalAuthenticationPolicyPasswdSettingModifiedEvent spEvent = (NILocalAuthenticationPolicyPasswdSettingModifiedEvent) authPolicy;
            // Each int setting is boxed with new Integer for the object array and rendered with
            // String.valueOf for the string array, in the same order: name, days to expire, failed
            // logins allowed, minimum age, minimum length, history length. For example, a
            // days-to-expire of 90 appears as Integer 90 and as "90".
            systemEvent = new NISystemEventImpl(64,
                    1,
                    new Object[]{spEvent.getAuthPolicyName(), new Integer(spEvent.getDaysToExpire()),
                                 new Integer(spEvent.getNumFailedLoginsAllowed()),
                                 new Integer(spEvent.getMinAge()), new Integer(spEvent.getMinLength()),
                                 new Integer(spEvent.getHistoryLength())},
                    new String[]{spEvent.getAuthPolicyName(), String.valueOf(spEvent.getDaysToExpire()),
                                 String.valueOf(spEvent.getNumFailedLoginsAllowed()),
                                 String.valueOf(spEvent.getMinAge()), String.valueOf(spEvent.getMinLength()),
                                 String.valueOf(spEvent.getHistoryLength())});
        } else if (authPolicy instanceof NILocalAuthenticationPolicyResetEvent) {
            // The check tests the NILocalAuthenticationPolicyResetEvent interface, but the cast
            // assumes the event is the NILocalAuthenticationPolicyResetEventImpl class. The object
            // slot holds the whole policy and the string slot only its name.
            NILocalAuthenticationPolicyResetEventImpl spEvent = (NILocalAuthenticationPolicyResetEventImpl) authPolicy;
            systemEvent = new NISystemEventImpl(65, 1,
                    new Object[]{spEvent.getPolicy()}, new String[]{spEvent.getAuthPolicyName()});
        } else if (authPolicy instanceof NILocalAuthenticationPolicyResynchronizedEvent) {
            // As with reset, the cast assumes the Impl class, and the record pairs the policy
            // object with its name.
            NILocalAuthenticationPolicyResynchronizedEventImpl spEvent = (NILocalAuthenticationPolicyResynchronizedEventImpl) authPolicy;
            systemEvent = new NISystemEventImpl(66,
                    1, new Object[]{spEvent.getPolicy()}, new String[]{spEvent.getAuthPolicyName()});
        } else if (authPolicy instanceof NIRemoteAuthenticationPolicyMappingAddedEvent) {
            NIRemoteAuthenticationPolicyMappingAddedEvent spEvent = (NIRemoteAuthenticationPolicyMappingAddedEvent) authPolicy;
            // Added and removed mappings record the same five fields in the same order: policy
            // name, role, scope, group name and user name. They differ only in the code, 67 versus
            // 102.
            systemEvent = new NISystemEventImpl(67,
                    1, new Object[]{spEvent.getAuthPolicyName(),
                                                           spEvent.getPolicyRole(),
                                                           spEvent.getPolicyScope(),
                                                           spEvent.getGroupName(),
                                                           spEvent.getUserName()},
                            new String[]{spEvent.getAuthPolicyName(),
                                         spEvent.getPolicyRole(),
                                         spEvent.getPolicyScope(),
                                         spEvent.getGroupName(),
                                         spEvent.getUserName()});
        } else if (authPolicy instanceof NIRemoteAuthenticationPolicyMappingRemovedEvent) {
            NIRemoteAuthenticationPolicyMappingRemovedEvent spEvent = (NIRemoteAuthenticationPolicyMappingRemovedEvent) authPolicy;
            systemEvent = new NISystemEventImpl(102,
                    1, new Object[]{spEvent.getAuthPolicyName(),
                                                           spEvent.getPolicyRole(),
                                                           spEvent.getPolicyScope(),
                                                           spEvent.getGroupName(),
                                                           spEvent.getUserName()},
                            new String[]{spEvent.getAuthPolicyName(),spEvent.getPolicyRole(),
                                         spEvent.getPolicyScope(), spEvent.getGroupName(),
                                         spEvent.getUserName()});
        } else if (authPolicy instanceof NIAuthenticationPolicyStateChangedEvent) {
            NIAuthenticationPolicyStateChangedEvent spEvent = (NIAuthenticationPolicyStateChangedEvent) authPolicy;
            // This is the only record whose second argument comes from the event's getSeverity()
            // rather than a constant. Old and new states are ints, boxed for the object array and
            // stringified, so a change from 1 to 2 gives "1" and "2".
            systemEvent = new NISystemEventImpl(9,
                                                spEvent.getSeverity(),
                                                new Object[]{spEvent.getAuthPolicyName(), new Integer(spEvent.getOldState()),
                                                             new Integer(spEvent.getNewState())},
                                                new String[]{spEvent.getAuthPolicyName(), String.valueOf(spEvent.getOldState()),
                                                             String.valueOf(spEvent.getNewState())});
        } else if (authPolicy instanceof NIRemoteAuthenticationPolicyLocalAdminChangedEvent) {
            NIRemoteAuthenticationPolicyLocalAdminChangedEvent spEvent = (NIRemoteAuthenticationPolicyLocalAdminChangedEvent) authPolicy;
            // The enabled flag is boxed as a Boolean and written as "true" or "false" via
            // String.valueOf. It sits between the policy name and the local admin value.
            systemEvent = new NISystemEventImpl (234,
                                                 1,
                                                 new Object[]{spEvent.getAuthPolicyName(), new Boolean(spEvent.isLocalAdminEnabled()),
                                                              spEvent.getLocalAdmin()},
                                                 new String[]{spEvent.getAuthPolicyName(), String.valueOf(spEvent.isLocalAdminEnabled()),
                                                              spEvent.getLocalAdmin()});
        }
        return systemEvent;
    }

    /**
     * Builds login, logout and login-failure records from a logged event. Returns null for a null
     * or non-NIUserLoggedEventImpl input. Otherwise returns a list of zero or one records, with
     * zero when the subtype matches none of the three branches.
     */
    private List generateSystemEventFromNIUserLoggedEvent(NIEventImpl event) {
        //validate the input
        if (event == null) return null;
        if (!(event instanceof NIUserLoggedEventImpl)) return null;

        List nisystemEvents = new ArrayList();
        if (event instanceof NIUserLoggedEventImpl) {
            if (event instanceof NIUserLoginFailedEventImpl) {
                NIUserLoginFailedEventImpl failedEvent = (NIUserLoginFailedEventImpl) event;
                // A failed login that locked the account is recorded with second argument 2
                // instead of 1. Both branches use the same code 127 and the same five fields,
                // ending with the policy name read through getPolicy().
                if (failedEvent.isLocked()) {
                    nisystemEvents.add(new NISystemEventImpl(127, 2,
                                                             new Object[]{failedEvent.getUsername(), failedEvent.getReason(),
                                                                          Boolean.valueOf(failedEvent.isLocked()),
                                                                          new Integer(failedEvent.getAttempNumber()),
                                                                          failedEvent.getPolicy()},
                                                             new String[]{failedEvent.getUsername(), failedEvent.getReason(),
                                                                          String.valueOf(failedEvent.isLocked()),
                                                                          String.valueOf(failedEvent.getAttempNumber()),
                                                                          failedEvent.getPolicy().getPolicyName()}));
                } else {
                    // In this branch the lock flag is written as "false", and the attempt count
                    // by concatenation, so 3 becomes "3". The locked branch writes "true" and uses
                    // String.valueOf.
                    nisystemEvents.add(new NISystemEventImpl(127, 1,
                                                             new Object[]{failedEvent.getUsername(), failedEvent.getReason(),
                                                                          Boolean.valueOf(failedEvent.isLocked()),
                                                                          new Integer(failedEvent.getAttempNumber()),
                                                                          failedEvent.getPolicy()},
                                                             new String[]{failedEvent.getUsername(), failedEvent.getReason(),
                                                                          String.valueOf(failedEvent.isLocked()),
                                                                          "" + failedEvent.getAttempNumber(),
                                                                          failedEvent.getPolicy().getPolicyName()}));
                }
            } else if (event instanceof NIUserLoggedOutEventImpl) {
                NIUserLoggedOutEventImpl failedEvent = (NIUserLoggedOutEventImpl) event;
                // The user address may be null. In that case the object array keeps null while the
                // string array gets an empty string, so both arrays keep the same length and
                // order. The client address is expected to be non-null, since getHostAddress() is
                // called on it directly.
                InetAddress userAddress = failedEvent.getUserAddress();
                String userHostAddress = userAddress == null ? "" : userAddress.getHostAddress();
                // NISecurityUtil.getHMC() is called once per array. The object form is the boxed
                // int and the string form is prefixed, so a value of 5 reads "HMCID: 5". The
                // client token is the last field in both arrays.
                nisystemEvents.add(new NISystemEventImpl(125, 1,
                                                         new Object[]{failedEvent.getUsername(),
                                                                      failedEvent.getClientAddress(),
                                                                      failedEvent.getClientType(),
                                                                      failedEvent.getClientVersion(),
                                                                      failedEvent.getPolicy(),
                                                                      userAddress, new Integer(NISecurityUtil.getHMC()),
                                                                      failedEvent.getClientToken()},
                                                         new String[]{failedEvent.getUsername(),
                                                                      failedEvent.getClientAddress().getHostAddress(),
                                                                      failedEvent.getClientType(),
                                                                      failedEvent.getClientVersion(),
                                                                      failedEvent.getPolicy().getPolicyName(),
                                                                      userHostAddress,
                                                                      "HMCID: " + NISecurityUtil.getHMC(),
                                                                      failedEvent.getClientToken()}));
            } else if (event instanceof NIUserLoginInEventImpl) {
                NIUserLoginInEventImpl failedEvent = (NIUserLoginInEventImpl) event;
                InetAddress userAddress = failedEvent.getUserAddress();
                String userHostAddress = userAddress == null ? "" : userAddress.getHostAddress();
                // The login record has the logout fields plus the user's role and scope after the
                // username, for ten values in each array. It uses the same null handling for the
                // user address and the same "HMCID: " prefix.
                nisystemEvents.add(new NISystemEventImpl(126, 1,
                                                         new Object[]{failedEvent.getUsername(),
                                                                      failedEvent.getUserRole(),
                                                                      failedEvent.getUserScope(),
                                                                      failedEvent.getClientAddress(),
                                                                      failedEvent.getClientType(),
                                                                      failedEvent.getClientVersion(),
                                                                      failedEvent.getPolicy(),
                                                                      userAddress, new Integer(NISecurityUtil.getHMC()),
                                                                      failedEvent.getClientToken()},
                                                         new String[]{failedEvent.getUsername(),
                                                                      failedEvent.getUserRole(),
                                                                      failedEvent.getUserScope(),
                                                                      failedEvent.getClientAddress().getHostAddress(),
                                                                      failedEvent.getClientType(),
                                                                      failedEvent.getClientVersion(),
                                                                      failedEvent.getPolicy().getPolicyName(),
                                                                      userHostAddress,
                                                                      "HMCID: " + NISecurityUtil.getHMC(),
                                                                      failedEvent.getClientToken()}));
            }
        }
        return nisystemEvents;
    }

    /**
     * Handles account security control events (failed login with lock, lock, unlock and
     * disconnect), each giving one record. A null or mismatched input returns null, and a subtype
     * matching no branch yields an empty list.
     */
    private List generateSystemEventFromNIUserAccountSecurityControlEvent(NIEventImpl event) {
        if (event == null) return null;
        if (!(event instanceof NIUserAccountSecurityControlEventImpl)) return null;

        List nisystemEvents = new ArrayList();
        if (event instanceof NIUserAccountSecurityControlEventImpl) {
            if (event instanceof NIUserFailedLoginAndLockedEventImpl) {
                NIUserFailedLoginAndLockedEventImpl failedEvent = (NIUserFailedLoginAndLockedEventImpl) event;
                // This record uses second argument 2 and stores the failure reason and the attempt
                // count. The count is boxed as an Integer and stringified, so a third attempt
                // gives 3 and "3".
                nisystemEvents
                        .add(new NISystemEventImpl(198, 2,
                                                   new Object[]{failedEvent.getUsername(),
                                                                failedEvent.getLoginFailedReason(),
                                                                new Integer(failedEvent.getAttemptNumber())},
                                                   new String[]{failedEvent.getUsername(),
                                                                failedEvent.getLoginFailedReason(),
                                                                String.valueOf(failedEvent.getAttemptNumber())}));
            } else if (event instanceof NIUserLockedEventImpl) {
                NIUserLockedEventImpl failedEvent = (NIUserLockedEventImpl) event;
                // Lock and unlock records carry only the username, under codes 124 and 132.
                nisystemEvents.add(new NISystemEventImpl(124, 1,
                                                         new Object[]{failedEvent.getUsername()},
                                                         new String[]{failedEvent.getUsername()}));
            } else if (event instanceof NIUserUnlockedEventImpl) {
                NIUserUnlockedEventImpl failedEvent = (NIUserUnlockedEventImpl) event;
                nisystemEvents.add(new NISystemEventImpl(132, 1,
                                                         new Object[]{failedEvent.getUsername()}, new String[]{
                                                                 failedEvent.getUsername()}));
            } else if (event instanceof NIUserDisconnectedEventImpl) {
                NIUserDisconnectedEventImpl failedEvent = (NIUserDisconnectedEventImpl) event;
                // The user address gets the same null handling as in the logout record. This
                // record adds the disconnect reason and originator and places the user address
                // last, for eight values in each array.
                InetAddress userAddress = failedEvent.getUserAddress();
                String userHostAddress = userAddress == null ? "" : userAddress.getHostAddress();
                nisystemEvents.add(new NISystemEventImpl(123,
                                                         1,
                                                         new Object[]{failedEvent.getUsername(),
                                                                      failedEvent.getClientAddress(),
                                                                      failedEvent.getClientType(),
                                                                      failedEvent.getClientVersion(),
                                                                      failedEvent.getPolicy(),
                                                                      failedEvent.getDisconnectedReason(),
                                                                      failedEvent.getOriginator(),
                                                                      userAddress},
                                                         new String[]{failedEvent.getUsername(),
                                                                      failedEvent.getClientAddress().getHostAddress(),
                                                                      failedEvent.getClientType(),
                                                                      failedEvent.getClientVersion(),
                                                                      failedEvent.getPolicy().getPolicyName(),
                                                                      failedEvent.getDisconnectedReason(),
                                                                      failedEvent.getOriginator(), userHostAddress}));
            }

        }
        return nisystemEvents;
    }

    /**
     * Maps the modified event's getType() value to a record. Types 1 and 2 record only the
     * username, 3 the old and new role, 4 the old and new scope, and 5 the old and new access
     * mode. Any other type matches no case and leaves the list empty; null or mismatched input
     * returns null.
     */
    private List generateSystemEventFromNIUserAccountModifiedEvent(NIEventImpl event) {
        if (event == null) return null;

        if (!(event instanceof NIUserAccountModifiedEventImpl)) return null;

        List nisystemevents = new ArrayList();
        NIUserAccountModifiedEventImpl modifiedEvent = (NIUserAccountModifiedEventImpl) event;
        // Each case ends with break, because falling through would add a second record meant for
        // the next type.
        switch (modifiedEvent.getType()) {
            case 1 :
                nisystemevents.add(new NISystemEventImpl(129, 1,
                                                         new Object[]{modifiedEvent.getUsername()}, new String[]{
                                                                 modifiedEvent.getUsername()}));
                break;
            case 2 :
                nisystemevents.add(new NISystemEventImpl(128, 1,
                                                         new Object[]{modifiedEvent.getUsername()},
                                                         new String[]{modifiedEvent.getUsername()}));
                break;
            case 3 :
                nisystemevents.add(new NISystemEventImpl(131, 1,
                                                         new Object[]{modifiedEvent.getUsername(),
                                                                      modifiedEvent.getOldRole(),
                                                                      modifiedEvent.getNewRole()},
                                                         new String[]{modifiedEvent.getUsername(),
                                                                      modifiedEvent.getOldRole(),
                                                                      modifiedEvent.getNewRole()}));
                break;
            case 4 :
                nisystemevents.add(new NISystemEventImpl(130, 1,
                                                         new Object[]{modifiedEvent.getUsername(),
                                                                      modifiedEvent.getOldScope(),
                                                                      modifiedEvent.getNewScope()},
                                                         new String[]{modifiedEvent.getUsername(),
                                                                      modifiedEvent.getOldScope(),
                                                                      modifiedEvent.getNewScope()}));
                break;
            case 5 :
                // Access modes are stored as objects and rendered through their own toString, so
                // both the old and new values must be non-null for the string array to be built.
                nisystemevents.add(new NISystemEventImpl(312, 1,
                                                         new Object[]{modifiedEvent.getUsername(),
                                                                      modifiedEvent.getOldAccessMode(),
                                                                      modifiedEvent.getNewAccessMode()},
                                                         new String[]{modifiedEvent.getUsername(),
                                                                      modifiedEvent.getOldAccessMode().toString(),
                                                                      modifiedEvent.getNewAccessMode().toString()}));
                break;
        }
        return nisystemevents;
    }

}
