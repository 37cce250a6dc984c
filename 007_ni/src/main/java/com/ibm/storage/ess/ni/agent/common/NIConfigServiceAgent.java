/*
 * Every request method follows one pattern: the converter turns an NI resource or ID into an RMC
 * selection string or attribute array, one call on an McSession does the work, and an McException
 * is caught and turned into a result whose flag is false and whose code is the exception's code,
 * so RMC refusals reach callers as results rather than exceptions. The session is
 * NIMcSessionManager.localSession except where a caller passes its own to executeQuery or
 * executeQueryAction. The wider executeQuery overloads come down to the four-argument query, the
 * delete with options comes down to executeAction, and failed query actions build their typed
 * result by reflection in failure.
 */
package com.ibm.storage.ess.ni.agent.common;

import com.ibm.rsct.rmcjni.McActionRsp;
import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.rmcjni.McClassActionRsp;
import com.ibm.rsct.rmcjni.McException;
import com.ibm.rsct.rmcjni.McSession;
import com.ibm.rsct.util.CtStructuredData;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIBatchResourceConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceCreationConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceModificationConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceQueryActionConverter;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.application.resource.NIVolumeBackupType;
import com.ibm.storage.ess.ni.application.results.NIConfigCreatedResult;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.results.NIConfigBatchResultImpl;
import com.ibm.storage.ess.ni.results.NIConfigCreatedResultImpl;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIConfigResultImpl;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the configuration agents of an LPAR: carries out the NI requests on the RMC resource
 * classes of the storage image (query, create, change, delete, actions) through the local RMC
 * session, the converter of each class turning RMC attributes into NI objects and back. A request
 * the resource manager refuses gives an unsuccessful result with its error code.
 */
public abstract class NIConfigServiceAgent {
    private static final Logger logger = NILoggerFactory.getLogger(NIConfigServiceAgent.class);

    protected NIConfigQueryResult executeQuery(String className, String selectString, NIResourceConverter converter)
            throws NIServerException {
        // Same query on the local RMC session.
        return executeQuery(className, selectString, converter, NIMcSessionManager.localSession);
    }

    protected NIConfigQueryResult executeQuery(String className, String selectString, NIResourceConverter converter,
            McSession session) throws NIServerException {
        // Filled inside the try but declared outside it, so that a failed query still hands back
        // the list built so far, which is empty when queryResources itself throws.
        List resources = new ArrayList();
        try {
            // Each row holds one resource's attributes, and the converter maps each row to exactly
            // one NI resource, keeping RMC's order.
            McAttribute[][] found = session.queryResources(className, selectString);
            for (int i = 0; i < found.length; i++) {
                resources.add(converter.toResource(found[i]));
            }
            // Code 0 stands for success throughout this class.
            return new NIConfigQueryResultImpl(resources, true, 0);
        } catch (McException e) {
            logger.warning("query of " + className + " where " + selectString + " failed: " + e.getMessage());
            // The failure is logged here, but the caller only learns of it through the false flag
            // and the RMC error code.
            return new NIConfigQueryResultImpl(resources, false, e.getCode());
        }
    }

    /** The query with the flags of the local session's callers, which an in-memory session needs not. */
    protected NIConfigQueryResult executeQuery(String className, String selectString, NIResourceConverter converter,
            McSession session, boolean cached, boolean allAttributes) throws NIServerException {
        // Gives the same result as the four-argument form for the same class, selection, converter
        // and session.
        return executeQuery(className, selectString, converter, session);
    }

    /** The query of some attributes only; the session gives all of them. */
    protected NIConfigQueryResult executeQuery(String className, String selectString, String[] properties,
            Object sortBy, Object filter, NIResourceConverter converter, McSession session, boolean cached,
            boolean allAttributes) throws NIServerException {
        // The sortBy and filter arguments do not reach the session either, so resources come back
        // in RMC's order and unfiltered.
        return executeQuery(className, selectString, converter, session);
    }

    protected NIConfigCreatedResult executeCreate(String className, NIResource resource,
            NIResourceCreationConverter converter) throws NIServerException {
        try {
            // defineResource returns the new resource's attributes, and the ID in the result is
            // read from those, not from the request.
            McAttribute[] created = NIMcSessionManager.localSession.defineResource(className,
                    converter.toMcAttributes_forCreate(resource));
            return new NIConfigCreatedResultImpl(converter.toResourceID(created), true, 0);
        } catch (McException e) {
            // Nothing was created, so the result carries the ID the caller asked for.
            return new NIConfigCreatedResultImpl(resource.getID(), false, e.getCode());
        }
    }

    protected NIConfigResult executeModify(String className, NIResource resource,
            NIResourceModificationConverter converter) throws NIServerException {
        try {
            // The selection built from the resource's ID picks the resources, and the modify
            // attributes are set on all that match.
            NIMcSessionManager.localSession.setAttributes(className, converter.toSelectString(resource.getID()),
                    converter.toMcAttributes_forModify(resource));
            return new NIConfigResultImpl(resource.getID(), true, 0);
        } catch (McException e) {
            return new NIConfigResultImpl(resource.getID(), false, e.getCode());
        }
    }

    protected NIConfigResult executeDelete(String className, NIResourceID id, NIResourceConverter converter)
            throws NIServerException {
        try {
            // Removes every resource the ID's selection string matches.
            NIMcSessionManager.localSession.undefineResource(className, converter.toSelectString(id));
            return new NIConfigResultImpl(id, true, 0);
        } catch (McException e) {
            return new NIConfigResultImpl(id, false, e.getCode());
        }
    }

    /** The deletion with options, which is the resource's delete action. */
    protected NIConfigResult executeDelete(String className, NIResourceID id, CtStructuredData options,
            NIResourceConverter converter) throws NIServerException {
        // For example, a volume delete with options becomes the action named delete on that
        // volume's selection, with the options as the action's input, so any error code comes from
        // the action.
        return executeAction(className, id, converter, "delete", options);
    }

    protected NIConfigResult executeAction(String className, NIResourceID id, NIResourceConverter converter,
            String actionName, CtStructuredData input) throws NIServerException {
        try {
            // The action's responses are dropped; the result records only that the call did not
            // throw.
            NIMcSessionManager.localSession.invokeAction(className, converter.toSelectString(id), actionName, input);
            return new NIConfigResultImpl(id, true, 0);
        } catch (McException e) {
            return new NIConfigResultImpl(id, false, e.getCode());
        }
    }

    /** An action of the resource class as a whole, for the resources of the ID's storage image. */
    protected NIConfigResult executeClassAction(String className, NIResourceID id, NIResourceConverter converter,
            String actionName, CtStructuredData input) throws NIServerException {
        try {
            // A null selection aims the action at the class rather than at one resource; the ID
            // only labels the result.
            NIMcSessionManager.localSession.invokeAction(className, null, actionName, input);
            return new NIConfigResultImpl(id, true, 0);
        } catch (McException e) {
            return new NIConfigResultImpl(id, false, e.getCode());
        }
    }

    /** A class action that creates or deletes a batch of resources; the result of each. */
    protected Object executeBatchClassAction(String className, NIResourceID id, NIBatchResourceConverter converter,
            String actionName, CtStructuredData input) throws NIServerException {
        try {
            // Each response's data is rewrapped as a class action response, and the converter
            // turns the array into per-resource results for the ID's storage image.
            McActionRsp[] responses = NIMcSessionManager.localSession.invokeAction(className, null, actionName, input);
            McClassActionRsp[] classResponses = new McClassActionRsp[responses.length];
            for (int i = 0; i < responses.length; i++) {
                classResponses[i] = new McClassActionRsp(responses[i].getData());
            }
            return converter.convertBatchResponseAction(id.getESS(), classResponses);
        } catch (McException e) {
            // On failure the caller gets a one-element array holding a single result for the ID
            // with the RMC code.
            return new NIConfigBatchResultImpl[] { new NIConfigBatchResultImpl(id, false, e.getCode(), true) };
        }
    }

    protected NIResult executeQueryAction(String className, NIResourceID id, NIResourceQueryActionConverter converter,
            String actionName, CtStructuredData input, Class resultClass) throws NIServerException {
        // Selects by the ID's own selection string on the local session.
        return executeQueryAction(className, id, converter, actionName, input, resultClass, converter.toSelectString(id),
                NIMcSessionManager.localSession);
    }

    protected NIResult executeQueryAction(String className, NIResourceID id, NIResourceQueryActionConverter converter,
            String actionName, CtStructuredData input, Class resultClass, String selectString, McSession session)
            throws NIServerException {
        try {
            return converter.convertQueryAction(actionName,
                    session.invokeAction(className, selectString, actionName, input),
                    id instanceof NIESSID ? (NIESSID) id : id.getESS());
        } catch (McException e) {
            logger.warning(actionName + " of " + className + " failed: " + e.getMessage());
            // Built as the caller's result class, so the caller's cast of the returned result
            // still holds.
            return failure(resultClass, e.getCode());
        }
    }

    /** A query action of the resource class as a whole. */
    protected NIResult executeQueryClassAction(String className, NIESSID essID,
            NIResourceQueryActionConverter converter, String actionName, CtStructuredData input, Class resultClass)
            throws NIServerException {
        try {
            return converter.convertQueryAction(actionName,
                    NIMcSessionManager.localSession.invokeAction(className, null, actionName, input), essID);
        } catch (McException e) {
            return failure(resultClass, e.getCode());
        }
    }

    /**
     * An unsuccessful result of the class the caller expects, made by its constructor: a flag is
     * false, a number is the error code, a list is empty and anything else is null.
     */
    private static NIResult failure(Class resultClass, int code) throws NIServerException {
        // Public constructors are tried one by one until one accepts the arguments, and the
        // array's order is not specified, so which one wins is not fixed.
        Constructor[] constructors = resultClass.getConstructors();
        for (int c = 0; c < constructors.length; c++) {
            Class[] types = constructors[c].getParameterTypes();
            // Parameters of any reference type other than List stay null, the array's default.
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == boolean.class) {
                    args[i] = Boolean.FALSE;
                } else if (types[i] == long.class) {
                    args[i] = Long.valueOf(code);
                } else if (types[i] == int.class) {
                    args[i] = Integer.valueOf(code);
                } else if (types[i] == List.class) {
                    args[i] = new ArrayList();
                } else if (types[i].isPrimitive()) {
                    // For example, a constructor taking (List, boolean, int) with code 5 gets
                    // (empty list, false, 5); a short or byte parameter gets an Integer, which
                    // newInstance refuses, so that constructor is skipped.
                    args[i] = types[i] == double.class ? (Object) Double.valueOf(0) : Integer.valueOf(0);
                }
            }
            try {
                return (NIResult) constructors[c].newInstance(args);
            } catch (Exception e) {
                // try the next constructor
            }
        }
        // Reached when the class has no public constructor or every one threw.
        throw new NIServerException(code, "request failed with code " + code);
    }

    /** The selection string that picks the resources of the IDs. */
    protected String createIdQueryString(NIResourceID[] ids, NIResourceConverter converter) throws NIServerException {
        // Joins the selections with OR, so two IDs give "A OR B"; an empty array gives an empty
        // string.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                buffer.append(" OR ");
            }
            buffer.append(converter.toSelectString(ids[i]));
        }
        return buffer.toString();
    }

    /** The selection string of the volumes, all taken as volumes of the backup type. */
    protected String createIdQueryString(NIVolumeID[] ids, NIResourceConverter converter, NIVolumeBackupType backupType)
            throws NIServerException {
        // Copies each ID with the same LSS, volume number and base volume number but the given
        // backup type, leaving the caller's IDs unchanged.
        NIVolumeID[] typed = new NIVolumeID[ids.length];
        for (int i = 0; i < ids.length; i++) {
            typed[i] = new NIVolumeID(ids[i].getLSS(), ids[i].getVolNumber(), ids[i].getBaseVolumeNum(), backupType);
        }
        return createIdQueryString(typed, converter);
    }
}
