package com.ibm.storage.ess.ni.systemevent;

import com.ibm.storage.ess.ni.application.resource.NISystemEvent;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventEventImpl;
import com.ibm.storage.ess.ni.identifiers.NISystemEventID;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

/**
 * System Event database interface
 */
public interface NISystemEventDatabase
{
    /**
     * Open the database
     */
    public boolean open();
    
    /**
     * Close the database
     */
    public void    close();
    
    /**
     * get system event with primary key
     * @param  NISystemEventID
     * @return NISystemEventImpl
     */
    public NISystemEventImpl getSystemEvent( NISystemEventID sysEvtID );

    /**
     * add a System Event.
     * You have to call the open method before call this method.
     * @param   NISystemEventImpl
     * @return  the primary key for the system event
     */
    public int addSystemEvent(NISystemEventImpl sysEvt);
    
    /**
     * add system events.
     * @param   The list contains NISystemEventImpl.
     * @return  int[0]: the primary key for the added system events
     *          int[1]: the primary key for the add system event events
     */    
    public int[] addSystemEvents(List<NISystemEventImpl> events);

    /**
     * remove System Event.
     * You have to call the open method before call this method.
     * @param   The list of NISystemEventID contains primary key of the system event will be removed
     * @return  the number of the deleted system events 
     */
    public int removeSystemEvent(NISystemEventID... sysEvtIDs);
    
      
    /**
     * update system event severity and activeStatus.
     * @param     update system event severity and activeStatus.
     * @return    the number of the updated system events 
     */
    public int updateSystemEvent(NISystemEventID sysEvtID, int severity, boolean activeStatus);
    
    /**
     * get all system events form database
     * @return    list of NISystemEventImpl
     */
    public List getSystemEvents();

    /**
     * get system events started from startNum
     * @param start event id
     * @param number of events to be selected
     * @return details of system events 
     */
    public List getSystemEvents( NISystemEventID startNum, int numberOfEvent);
    
    /**
    * get system events of some severities
    * @param the array of severities
    * @return details of system events.
    */
    public List getSystemEventbySeverity(int[] severities)
                                        throws SQLException;
   
    /**
     * set active status of system events to inactive
     * @param NISystemEventImply list which contain the system events
     * @return system event status that store in database.
     */
    public List setInactive(List<NISystemEventImpl> listSysEvtToInactive);
    
    /**
     * add System Event Event.
     * @param   NISystemEventEventImpl
     * @return  the primary key for the event id
     */
    public int addSystemEventEvent(NISystemEventEventImpl sysEvt);
    
    /**
     * get system event event with given primary key
     * @param NISystemEventID
     * @return System Event Event to be returned to event handler
     */
    public NISystemEventEventImpl getSystemEventEvent( NISystemEventID sysEvtEvtID);

    /**
     * get all system event events in database
     * @return List of NISystemEventEventImpl 
     */
    public List getSystemEventEvents();
    
    /**
     * get all system event events with specified event type 
     * @param the given event type
     * @return List of NISystemEventEventImpl 
     */
      public List getSystemEventEvents(int type);
    
    /**
     * Check if there is a system event with a specified severity and source updated since time parameter
     *
     * @param int severity
     * @param String source
     * @param Calendar time 
     * @return true if there is a system event with a specified severity and source updated since time parameter
     */
    public boolean hasNewerSystemEvent (int severity, String source, Calendar time);
    
    /**
     * Return a list of system events with some severity and updated since the time parameter.
     * @param severity 
     * @param time the calendar
     * @return List of System Events
     */
    public List<NISystemEvent> getSystemEvents(int severity, Calendar time);
    
    /**
     * Return a restricted amount of system events with some severity and updated since the time parameter.
     * @param severity 
     * @param event count limit
     * @param time the calendar
     * @return List of System Events
     */
    public List<NISystemEvent> getSystemEvents(int severity, int count, Calendar time);
    
    /** 
     * remove a system event event
     * @param event id of the system event event which needs to be removed
     */
    public int removeSystemEventEvent(NISystemEventID sysEvtEvtID);
    
    /**
     * query the system events that expired based on expired day 
     */
    public ResultSet getExpiredEvent();
    
    /**
     * query the system event number.
     * You have to call the open method before call this method.
     * @return   event number.
     */
    public int getSystemEventCount();
  
    /**
     * query the system events which will be removed.
     * You have to call the open method before call this method.
     */
    public List getToDeleteEvent();
  
    /**
     * query the system event limit number
     * @return  the system event limit number
     */
    public int getSystemEventLimitationNum();
    
    /**
     * compress the event database.
     */
    public void compressDBFile();
    
    /**
     * recreate database from the backup sys evt data, or create the new database.  
     */
    public void creatEvtFileFromDB();
    
    /**
     * get system evetns of some severities for the time period.
     * 
     * @param: the start time of the period. It could be null.
     * @param: the end time of the period.  It could be null. 
     * @param: the severities
     */
    public List getSystemEvents(Calendar startTime, Calendar endTime, int[] severities);
    
    /**
     * get system events range between start and end and some severities. in the specific order.
     * 
     * @param: the start time of the period. It could be null.
     * @param: the end time of the period.  It could be null. 
     * @param: the severities
     * @param: the starting point
     * @param: the count limit
     * @param: the event order sequence . If it is true, reen order by event id ascending.
     *                                     If it is false, reen order by event id descending. 
     */
    public List getSystemEventsRange(Calendar startTime, Calendar endTime, int[] severities, NISystemEventID startFrom, int eventCount, boolean inQueryOrder);
  
    
    /**
     * get the system event which has the maximum event Id
     */
    public NISystemEventImpl getSystemEventWithMaxEventId() throws SQLException;  

   
    /**
     * Return a list of system events with specific event type.
     * @param event type 
     * @return List of System Events
     */
    
    public List<NISystemEvent> getSystemEventsByType(int type);
    
    /**
     * lock the database
     */
    public void lockDataBase();
    
    /**
     * unlock the database
     */
    public void unlockDataBase();
}
