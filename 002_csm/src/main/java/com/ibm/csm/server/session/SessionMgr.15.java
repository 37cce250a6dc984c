package com.ibm.csm.server.session;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.events.TaskActionDCEvent;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.DualControlEventInfo;
import com.ibm.csm.common.results.query.VolumeRelationshipSummary;
import com.ibm.csm.common.schedule.ScheduledTaskInfo;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.schedule.ScheduleManager;
import java.util.Date;
import java.util.List;

/**
 * Entry point for session and scheduled-task requests. When dual control is enabled, task actions
 * from outside callers are queued for approval. The overloads that take a TaskActionDCEvent carry
 * out the action once the request is approved.
 */
public class SessionMgr implements SessionMgrInterface, CSMComponent
{
    /**
     * Helper method for remove Task
     * @param dcMgr
     * @param taskId
     * @return
     */
    @SuppressWarnings("unchecked")
    private CmdResult removeTaskWithDualControl (DualControlManager dcMgr,
            int taskId)
    {
        // Returns the ScheduledTaskInfo as the CmdResult. An id of -1 marks failure throughout: an
        // unknown task is returned as fetched, with no request queued.
        final String METHOD = "removeTaskWithDualControl";
        Log.entry(this, METHOD);

        DualControlEventInfo addResult;
        ScheduledTaskInfo taskInfo = ScheduleManager.getScheduleManager().getTask(taskId);

        if ( taskInfo.getId() != -1 )
        {
            List<String> sessions = taskInfo.getAffectedSessions();

            TaskActionDCEvent dcEvent =
                new TaskActionDCEvent (sessions.toArray(new String[sessions.size()]),
                                       dcMgr.getCurrentUser(),
                                       TaskActionDCEvent.TaskActionType.REMOVE,
                                       taskId,
                                       taskInfo.getName(),
                                       null);
            // The event lists every session the task affects, so one approval covers all of them.
            // The null is the start time, which a removal does not pass on.
            addResult = dcMgr.addRequest(dcEvent);

            if ( !addResult.isError() )
            {
                // There was no error adding task to dual control.
                taskInfo = ScheduleManager.getScheduleManager().setTaskPendingApproval(taskId, TaskActionDCEvent.TaskActionType.REMOVE);
                
                if ( taskInfo.getId() == -1 )
                {
                    // There was an error setting the task to pending approval. Reject the action.
                    Log.trace(this, METHOD, "pending approval could not be set in task " + taskId + ". Event is being rejected.");
                    // Only the request is withdrawn here. The result still returned carries id -1
                    // from setTaskPendingApproval, so the caller sees the failure rather than a
                    // queued request. The first event in the add result is the one rejected.
                    dcMgr.rejectRequest(addResult.getEvents()[0].getId(),
                                        "Internal Error setting pending approval");
                }
                else
                {
                    Log.message(this, METHOD, addResult);
                }
            }
            else
            {
                // There was an error adding task to dual control. Just return it. 
                taskInfo = new ScheduledTaskInfo(-1, addResult.getMsgKey(), addResult.getInserts());
            }
        }
        
        Log.message(this, METHOD, taskInfo );
        Log.exit(this, METHOD);

        return taskInfo;
    }

    
   /**
    * run the task configured by the id. 
    *  
    * @param id
    * @return A <code>ScheduledTaskInfo</code> that will hold the updated status of the task.
    * @throws CSMException 
    */
   public ScheduledTaskInfo runTaskNow(int id) throws CSMException 
   {
       // Defaults to an asynchronous run.
       return runTaskNow(id, false);
   }


   /**
    * run the task configured by the id. 
    *  
    * @param id
    * @return A <code>ScheduledTaskInfo</code> that will hold the updated status of the task.
    * @throws CSMException 
    */
   public ScheduledTaskInfo runTaskNow(int id, boolean synchronous) throws CSMException
   {
       DualControlManager dcMgr = DualControlManager.getDualControlManager();
       
       // Both conditions must hold for a request to be queued. With dual control off, or for the
       // internal server principal, the action runs at once.
       if ( dcMgr.isDualControlEnabled() && !isInternalCaller() )
       {
           return taskActionWithDualControl(dcMgr, id,
                   TaskActionDCEvent.TaskActionType.RUN,
                   null,
                   synchronous);
       }
       else
       {
           return ScheduleManager.getScheduleManager().runTaskNow(id, synchronous);
       }
   }


   public CmdResult runTaskNow(TaskActionDCEvent event)
   {
       if ( !( DualControlManager.getDualControlManager().verifyPermissionForTask(event, true) ) )
       {
           // A permission failure returns a fixed message key with no inserts and changes nothing
           // on the task.
           return new CmdResult("IWNR4000E", new String[0]);
       }

       // Clears the pending-approval mark before acting. If that fails the task is not run, and
       // the failure result is returned instead.
       ScheduledTaskInfo result = ScheduleManager.getScheduleManager().setTaskPendingApproval(event.getTaskID(), TaskActionDCEvent.TaskActionType.NONE);
       
       if ( result.isSuccessful() )
       {
           return ScheduleManager.getScheduleManager().runTaskNow(event.getTaskID(), event.getSynchronous());
       }
       else
       {
           return result;
       }
   }


    /**
     * Helper method for run, start, and pause actions that routes event to
     * dual control
     *
     * @param dcMgr
     * @param taskId
     * @param action
     * @param startAt
     * @return
     */
    private ScheduledTaskInfo taskActionWithDualControl (DualControlManager dcMgr,
                                                     int taskId,
                                                     TaskActionDCEvent.TaskActionType action,
                                                     Date startAt)
    {
        // Overload for actions with no synchronous option; it always passes false.
        return taskActionWithDualControl(dcMgr, taskId, action, startAt, false);
    }


    /**
     * Helper method for run, start, and pause actions that routes event to
     * dual control
     *
     * @param dcMgr
     * @param taskId
     * @param action
     * @param startAt
     * @param synchronous
     * @return
     */
    @SuppressWarnings("unchecked")
    private ScheduledTaskInfo taskActionWithDualControl (DualControlManager dcMgr,
                                                     int taskId,
                                                     TaskActionDCEvent.TaskActionType action,
                                                     Date startAt,
                                                     boolean synchronous)
    {
        // Same flow as removeTaskWithDualControl, but the action type, start time and synchronous
        // flag are carried in the event. The task is marked pending with that action.
        final String METHOD = "taskActionWithDualControl";
        Log.entry(this, METHOD);

        DualControlEventInfo addResult;
        ScheduledTaskInfo taskInfo = ScheduleManager.getScheduleManager().getTask(taskId);

        if ( taskInfo.getId() != -1 )
        {
            List<String> sessions = taskInfo.getAffectedSessions();

            TaskActionDCEvent dcEvent =
                new TaskActionDCEvent (sessions.toArray(new String[sessions.size()]),
                                       dcMgr.getCurrentUser(),
                                       action, taskId,
                                       taskInfo.getName(),
                                       startAt,
                                       synchronous);
            addResult = dcMgr.addRequest(dcEvent);

            if ( !addResult.isError() )
            {
                // There was no error adding task to dual control.
                taskInfo = ScheduleManager.getScheduleManager().setTaskPendingApproval(taskId, action);
                
                if ( taskInfo.getId() == -1 )
                {
                    // There was an error setting the task to pending approval. Reject the action.
                    Log.trace(this, METHOD, "pending approval could not be set in task " + taskId + ". Event is being rejected.");
                    // If the task cannot be marked pending, the queued request is rejected so that
                    // no request is left waiting for a task that is not shown as pending.
                    dcMgr.rejectRequest(addResult.getEvents()[0].getId(),
                                        "Internal Error setting pending approval");
                }
                else
                {
                    Log.message(this, METHOD, addResult);
                }
            }
            else
            {
                // There was an error adding task to dual control. Just return it. 
                taskInfo = new ScheduledTaskInfo(-1, addResult.getMsgKey(), addResult.getInserts());
            }
        }
        
        Log.message(this, METHOD, taskInfo );
        Log.exit(this, METHOD);

        return taskInfo;
    }

    
   /**
    * enable the task configured by the id. 
    *  
    * @param id
    * @return
    * @throws CSMException 
    */
   public ScheduledTaskInfo startTask(int id) throws CSMException 
   {
       // A null start time is passed through unchanged to the schedule manager.
       return startTask(id, null);
   }


   /**
    * enable the task configured by the id. 
    *  
    * @param id
    * @return
    * @throws CSMException 
    */
   public ScheduledTaskInfo startTask(int id, Date startAt) throws CSMException
   {
       DualControlManager dcMgr = DualControlManager.getDualControlManager();
       
       if ( dcMgr.isDualControlEnabled() && !isInternalCaller() )
       {
           return taskActionWithDualControl(dcMgr, id,
                   TaskActionDCEvent.TaskActionType.ENABLE,
                   startAt);
       }
       else
       {
           return ScheduleManager.getScheduleManager().startTask(id, startAt);
       }
   }


   public ScheduledTaskInfo startTask(TaskActionDCEvent event)
   {
       if ( !( DualControlManager.getDualControlManager().verifyPermissionForTask(event, true) ) )
       {
           return new ScheduledTaskInfo(-1, "IWNR4000E", new String[0]);
       }

       // As in runTaskNow(TaskActionDCEvent), the pending mark is cleared first. The start time
       // comes from the approved event, not from a new request.
       ScheduledTaskInfo result = ScheduleManager.getScheduleManager().setTaskPendingApproval(event.getTaskID(), TaskActionDCEvent.TaskActionType.NONE);
       
       if ( result.isSuccessful() )
       {
           return ScheduleManager.getScheduleManager().startTask(event.getTaskID(), event.getStartAt());
       }
       else
       {
           return result;
       }
   }


   /**
    * A task is deactivated, or paused.  It is set to a disabled state so it will not run based on it's schedule.  
    *  
    * @param id
    * @return
    * @throws CSMException 
    */
   public ScheduledTaskInfo pauseTask(int id) throws CSMException
   {
       DualControlManager dcMgr = DualControlManager.getDualControlManager();
       
       if ( dcMgr.isDualControlEnabled() && !isInternalCaller() )
       {
           return taskActionWithDualControl(dcMgr, id,
                   TaskActionDCEvent.TaskActionType.DISABLE,
                   null);
       }
       else
       {
           return ScheduleManager.getScheduleManager().pauseTask(id);
       }
   }


    public ScheduledTaskInfo pauseTask(TaskActionDCEvent event)
    {
        if ( !( DualControlManager.getDualControlManager().verifyPermissionForTask(event, true) ) )
        {
            return new ScheduledTaskInfo(-1, "IWNR4000E", new String[0]);
        }

        ScheduledTaskInfo result = ScheduleManager.getScheduleManager().setTaskPendingApproval(event.getTaskID(), TaskActionDCEvent.TaskActionType.NONE);
        
        if ( result.isSuccessful() )
        {
            return ScheduleManager.getScheduleManager().pauseTask(event.getTaskID());
        }
        else
        {
            return result;
        }
    }


   /**
    * All scheduled tasks are deactivated, or paused.  They are set to disabled states so they will not run based on their set schedules.  
    *  
    * @return
    * @throws CSMException 
    */
   public RMCmdResult pauseAllTasks() throws CSMException 
   { 
      // Not routed through dual control; it runs directly for any caller.
      return ScheduleManager.getScheduleManager().pauseAll(); 
   }
   

   /**
    * Retrieve all the configured tasks
    * @return
    * @throws CSMException 
    */
   public List<ScheduledTaskInfo> getTasks() throws CSMException{ return ScheduleManager.getScheduleManager().getTasks();}
   
   
   /**
    * retrieve a parent task
    * @param id
    * @return
    * @throws CSMException 
    */
   public ScheduledTaskInfo getTask(int id) throws CSMException{ return ScheduleManager.getScheduleManager().getTask(id);}

   
   /**
    * Retrieve all the tasks containing at least session with the given ID as one of it's holdings.
    * @param sessionName - the name of a session that is affected by each of the tasks returned on this list.
    * @return
    * @throws CSMException 
    */
   public List<ScheduledTaskInfo> getTask(String sessionName) throws CSMException { return ScheduleManager.getScheduleManager().getTask(sessionName); }

   
   /**
    * Determine whether or not the caller is the internal server principal,
    * which is allowed to bypass Dual Control.
    *
    * @return true: if the caller is internal
    */
   private boolean isInternalCaller()
   {
       // Both the principal type and the exact, case-sensitive name must match; a type 3 principal
       // with any other name still goes through dual control.
       final String server = "Server";
       CSMPrincipal user = CSMAccessController.getCurrentUser();
       // principal type 3 denotes an internal caller
       if ( 3 == user.getType())
       {
           if (server.equals(user.getName()) )
           {
               return true;
           }
       }
       return false;
   }


    /************************************************************
     *
     * Volume Relationship Summary Methods
     *
     ***********************************************************/
    public VolumeRelationshipSummary getVolumeRelationshipSummary()
    {
        // The summary methods delegate to the repository with no dual control or caller check.
        return Repository.pair.getVolumeRelationshipSummary();
    }


    public VolumeRelationshipSummary getVolumeRelationshipSummaryForAllKnownVolumes()
    {
        return Repository.pair.getVolumeRelationshipSummaryForAllKnownVolumes();
    }


    public VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenBox(String boxID)
    {
        return Repository.pair.getVolumeRelationshipSummaryForVolumesWithGivenBox(boxID);
    }

    
    public VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenSubBox(String lssOrIOgroup)
    {
        return Repository.pair.getVolumeRelationshipSummaryForVolumesWithGivenSubBox(lssOrIOgroup);
    }

    
    public VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenBoxType(String boxType)
    {
        return Repository.pair.getVolumeRelationshipSummaryForVolumesWithGivenBoxType(boxType);
    }

}
