package com.ibm.storage.mdm.cli.rm.mchandler;

import com.ibm.csm.cli.log.CSMCLILog;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.schedule.ScheduledTaskInfo;
import com.ibm.storage.common.meta.client.MetaClass;
import com.ibm.storage.common.meta.client.MetaMethod;
import com.ibm.storage.common.meta.client.MetaParameter;
import com.ibm.storage.common.meta.client.MetaProcessException;
import com.ibm.storage.mdm.cli.rm.RmGlobal;
import com.ibm.storage.mdm.cli.rm.RmMetaClassHandler;

import java.util.Date;
import java.util.regex.Matcher;

/**
 * 
 * Metaclass handler for runtask command 
 *
 */
public class RuntaskHandler extends RmMetaClassHandler
{
	
    public RuntaskHandler()
        {
        super("RM_Runtask");
        }

    /** runs the scheduled task now with the supplied id
     * 
     * @param mm
     * @param mc
     * @throws MetaProcessException
     */
    public void  runtask (MetaMethod mm, MetaClass mc) throws MetaProcessException
        {	
    	CSMCLILog.log.entry(this, "runtask");
    	
    	// Get arguments from command
        String id = mm.getParamByName("id").getValue();
        // The ID is checked here so that the Integer.valueOf calls in the confirmation and in
        // runTaskNow get a numeric string.
        validateInteger(mm, id);
        boolean synchronous = false;
        String synchronousStr = mm.getParamByName("synchronous").getValue();
        // A synchronous value counts as yes under the isYesValue override below.
        if (isYesValue(synchronousStr))
        	synchronous = true;

        ScheduledTaskInfo cmdResult = null;
        try{
        	// get RM proxy
        	SessionMgrInterface rmClient = getRmGlobal().getRMClientProxy();
      	
        	// handle command prompt
        	handleConfirmation(mm, rmClient, id);
        	
        	// run the task now
        	CSMCLILog.log.trace(this, "runtask", "calling run for task = " + id + " synchronous="+synchronous);
        	cmdResult = rmClient.runTaskNow(Integer.valueOf(id), synchronous);
        	// A nonzero result type is a failure and is thrown at once. A null result falls
        	// through and is reported after the exit log.
        	if ( null != cmdResult && cmdResult.getResultType() != CmdResult.INFO ) {
        		CSMCLILog.log.trace(this, "runtask", "run task call failed with result type = ", new String[]
        		                                                                                          {String.valueOf(cmdResult.getResultType()) });
        		throw getRmMetaProcessExceptionLocal(mm, cmdResult);
        	}        	
        	
        	
        }
        catch(CSMException exception)
        {
        	CSMCLILog.log.exception(this, "runtask", exception);
            throw getRmCliMetaProcessExceptionLocal(mm,
                    "common.csmexception", new String[]
                    { RmGlobal.getTimestamp(), exception.getMessage() });
        }

        CSMCLILog.log.exit(this, "runtask");
        // Success is also reported by throwing. The method never returns normally.
        throw getRmMetaProcessExceptionLocal(mm, cmdResult);
        }
        
    /** override default confirm command prompt
     * 
     * @param mm method 
     * @param rmAction action name 
     * @return true if confirmed to continue
     * @throws MetaProcessException
     */
    protected boolean showDefaultCommandPrompt(MetaMethod mm, String rmAction)
			throws MetaProcessException {
		// This delegates to RmGlobal so the shared prompt logic is used instead of the inherited
		// default.
		return RmGlobal.showDefaultCommandPrompt(mm, rmAction);
	}

    /** override default showCommandPrompt
     * 
     * @param mm method 
     * @param cmdPrompt object contains prompts
     * @throws MetaProcessException
     */
    protected boolean showCommandPrompt(MetaMethod mm, CmdPrompt cmdPrompt)
			throws MetaProcessException {
		return RmGlobal.showCommandPrompt(mm, cmdPrompt);
	}
    
    /** validate integer string.  throw exception if not
     * 
     * @param mm
     * @param intVal 
     * @throws MetaProcessException
     */
    protected void validateInteger(MetaMethod mm, String intVal) throws MetaProcessException {
		RmGlobal.validateInteger(mm, intVal);
	}
    
    /** throws an exception if user refuses the command.
     * 
     * @param mm
     * @param rmClient
     * @param id
     * @throws MetaProcessException
     */
    protected void handleConfirmation(MetaMethod mm, SessionMgrInterface rmClient, String id) throws MetaProcessException {
    	// make sure command is confirmed if not in quiet mode
    	boolean quiet = false;
		MetaParameter mp = mm.getParamByName("quiet");
		if (mp!=null && mp.getValue()!=null ) 
			quiet = isYesValue(mp.getValue());
		// In quiet mode the task is never looked up, so an unknown ID is first seen by runTaskNow.
		if ( !quiet ) {
			try{
				ScheduledTaskInfo sti = rmClient.getTask(Integer.valueOf(id));
				// If getTask returns null, nothing is prompted and the task still runs.
				if (sti!=null) {
					String name = sti.getName();
					String message = s_cliMessages
							.getString("RM_Runtask.runtask.confirm");
					// Only the first {$id} and the first {$name} placeholders are filled in.
					message = message.replaceFirst("\\{\\$id\\}",
							id);
					message = message.replaceFirst("\\{\\$name\\}",
							Matcher.quoteReplacement(name));

					if (!RmGlobal.commandPrompt(message))
						throw getRmCliMetaProcessExceptionLocal(mm,
								"RM_Runtask.runtask.refuse",
								new Object[] { new Date() });
				}
			} catch (MetaProcessException e) {
				// keep the refusal instead of reporting the task as not found
				throw e;
			} catch (Exception e) {
				// Any other failure during lookup or prompting, such as a proxy error, is reported
				// as task not found.
				throw getRmCliMetaProcessExceptionLocal(mm,
						"RM_Runtask.runtask.tasknotfound",
						new Object[] { new Date() });
			}

		}
    }
    
    @Override
    protected boolean isYesValue(String value)
    {
        if (value == null)
        {
            return false;
        }

        // Y, Yes, True and T match in any case, plus the text stored under the YES property. Null
        // is never yes.
        return value.equalsIgnoreCase("Y") || 
        		value.equalsIgnoreCase("Yes") || 
        		value.equalsIgnoreCase("True") || 
        		value.equalsIgnoreCase("T") ||
        		value.equalsIgnoreCase(RmGlobal.getProperty("Yes".toUpperCase()));
    }

    @Override
    protected boolean isNoValue(String value)
    {
        if (value == null)
        {
            return false;
        }

        // N, No, False and F match in any case, plus the text stored under the NO property. Null
        // is never no.
        return value.equalsIgnoreCase("N") || 
        		value.equalsIgnoreCase("No") ||
        		value.equalsIgnoreCase("False") || 
        		value.equalsIgnoreCase("F") ||
        		value.equalsIgnoreCase(RmGlobal.getProperty("No".toUpperCase()));
    }

    
}
