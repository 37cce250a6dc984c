package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionOverview;

/**
 * Turns a state manager's current and previous session data into the client-facing SessionInfo and
 * SessionOverview objects. Each call reads fresh data from the state manager, and nothing is
 * cached between calls.
 */
public class SessionInfoBuilder
{
    private StateMgr session;

    //--------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------
    public SessionInfoBuilder( StateMgr session )
    {
        this.session = session;
    }

    /**
     * Build sessionInfo object with data from the session State Manager.
     * @return sessInfo
     */
    public SessionInfo buildSessionInfo()
    {
        // The constructor arguments are positional: current values first, then the same fields
        // from getPrevious(), then site, role and progress data. Swapping two arguments of the
        // same type still compiles.
        ChangeRecordingSessionData data = session.getSessionData();

        // sessionInfo created with data from the session state manager
        //----------------------------------------------------------------------------------------------------------
        SessionInfo sessInfo = new SessionInfo(
          data.getName(),
          session.getCopyRules(),
          data.getState(),
          data.getStatus(),
          data.getDescription(),
          data.isRecoverable(),
          data.isShadowing(),
          data.isErrorFound(),
          data.getCopySetCount(),
          session.getSequences(),
          data.getHardwareTypes(),
          getProductionRoleWithoutMode( data.getProductionRole() ),
          -1,
          data.getGroup(),
          data.getPrevious().getState(),
          data.getPrevious().getStatus(),
          data.getPrevious().getDescription(),
          data.getPrevious().isRecoverable(),
          data.getPrevious().isShadowing(),
          data.getPrevious().isErrorFound(),
          data.getPrevious().getCopySetCount(),
          data.getPrevious().getHardwareTypes(),
          -1,
          data.getPrevious().getGroup(),
          session.getDisconnectedBoxes().toArray( new String[0] ),
          session.getSessionSites(),
          data.getProductionRole(),
          session.isTransitioning(),
          session.getAvailableCommands(),
          data.getHyperswapStatus(),
          data.getPrevious().getHyperswapStatus(),
          session.getSessionProgress()
        );
        // Attributes and backup info are not constructor arguments, so they are set afterwards.
        // SessionOverview gets neither.
        sessInfo.setAttributes( session.getSessionAttributes() );

        sessInfo.setGroup( data.getGroup() );

        sessInfo.setBackupInfo( session.getBackupInfo() );

        return ( sessInfo );
    }

    /**
     * Same argument order as buildSessionInfo, minus the sequences, which the overview does not
     * carry.
     */
    public SessionOverview buildSessionOverview() {
    	ChangeRecordingSessionData data = session.getSessionData();        
    	
    	SessionOverview s = new SessionOverview(
                data.getName(),
                session.getCopyRules(),
                data.getState(),
                data.getStatus(),
                data.getDescription(),
                data.isRecoverable(),
                data.isShadowing(),
                data.isErrorFound(),
                data.getCopySetCount(),
                data.getHardwareTypes(),
                getProductionRoleWithoutMode( data.getProductionRole() ),
                -1,
                data.getGroup(),
                data.getPrevious().getState(),
                data.getPrevious().getStatus(),
                data.getPrevious().getDescription(),
                data.getPrevious().isRecoverable(),
                data.getPrevious().isShadowing(),
                data.getPrevious().isErrorFound(),
                data.getPrevious().getCopySetCount(),
                data.getPrevious().getHardwareTypes(),
                -1,
                data.getPrevious().getGroup(),
                session.getDisconnectedBoxes().toArray( new String[0] ),
                session.getSessionSites(),
                data.getProductionRole(),
                session.isTransitioning(),
                session.getAvailableCommands(),
                data.getHyperswapStatus(),
                data.getPrevious().getHyperswapStatus(),
                session.getSessionProgress()
        	);
    	
    	return s;
    }
    
    //****************************************************************************************************/
    // Protected methods
    //****************************************************************************************************/
    /**
     * Gets the production role for the session but tries to remove the production mode from the role if
     * possible since clients do not need to be aware of it.
     * Examples:  ROLE_1 -- ROLE_1  (there is no production mode)
     *            ROLE_2*MirrorToNoDifferentRole -- ROLE_2 (has a production mode - should remove it)
     *
     * @return the production role without its mode
     */
    protected String getProductionRoleWithoutMode( String productionRole )
    {
        String prodRole = productionRole;
        // A null role falls back to the first role in the copy rules, so the copy rules must
        // define at least one role.
        if ( prodRole == null )
        {
            // for current replications, we will return the source role as the production role
            prodRole = session.getCopyRules().getRoles()[0];
        }
        else
        {
            // this code in this case is simply removing the production mode, when there is one
            int delLoc = prodRole.indexOf( "*" );
            // Only the text before the first "*" is kept. "ROLE_2*MirrorToNoDifferentRole" becomes
            // "ROLE_2", "A*B*C" becomes "A", and a role starting with "*" becomes an empty string.
            if ( delLoc != -1 )
            {
                prodRole = prodRole.substring( 0, delLoc );
            }
        }
        return prodRole;
    }
}
