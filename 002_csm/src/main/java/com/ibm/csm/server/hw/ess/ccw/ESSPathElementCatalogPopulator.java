/*
 * On a schedule, asks each hardware client of the box manager for all of its paths and writes
 * every path to the path management database. It then checks the Metro Mirror role pairs that
 * start on the queried box for fewer than two usable paths. It hands no elements to the catalog
 * and applies no changes; its effects are the path database rows and the status messages on each
 * session's StateMgr. The check indexes the paths by source/target LSS pairing in LSSPairing and
 * builds one RolePairPathStatus per session and role pair from the ESSMM drivers. For each role
 * pair it then adds or removes a LessThanTwoPathsStatusMessage. The public no-argument
 * checkForSinglePathCondition runs the same check from paths already stored in the database.
 */
package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.events.ElementCatalogPopulationID;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.policy.status.LessThanTwoPathsStatusMessage;
import com.ibm.csm.common.policy.status.SourceAndTargetLSSPair;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.ElementCatalogPopulator;
import com.ibm.csm.server.hw.ElementChangeTracker;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.PopulationException;
import com.ibm.csm.server.hw.ess.db.ESSPathManagement;
import com.ibm.csm.server.hw.ess.db.ESSPathUpdateException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The ESS path populator queries the paths of the ESS hardware clients, updates them in the path
 * management database and checks the Metro Mirror role pairs for fewer than two paths.
 */
final class ESSPathElementCatalogPopulator extends ElementCatalogPopulator {
	
	// Delay before calling the hardware
	private static final int WAIT_BEFORE_CALL_HW_MILLISECS = 1000;

	/**
	 * The constructor for the ESS path populator.
	 *
	 */
	public ESSPathElementCatalogPopulator( BoxManager boxManager ) {
		
		super( boxManager );
	}
	
	@Override
	protected int getSchedulingIntervalSecs() {
		
		// The interval is in seconds; 3600 is used when config.ess.path.refresh is not configured.
		int interval = CSMConfiguration.get( "config.ess.path.refresh", 3600 );
		return interval;
	}
	
	/**
	 * The steps run in a fixed order: the running check, the HA check and a one-second pause all
	 * come before any hardware query.
	 */
	@Override
	protected List<Element> retrieveElements() throws PopulationException {
				
		final String METHOD = "retrieveElements() [" + this.getBoxName() + "]";
		if ( !this.isRunning() ) throw new PopulationException( "Not currently running" );
				
		//If local HA node does not process updates -- no need to call hardware.
		final HaManager ha = CSM.getHaManager();
		// A null HA manager lets the run proceed; only a node that cannot process updates skips
		// the hardware, returning an empty list.
		if ( ha != null && !ha.canLocalProcessUpdates() ) {
			Log.warning( this, METHOD, "Unable to process the ESS Path refresh since updates are disabled due to HA" );
			return new ArrayList<Element>();
		}

		try {
			// An interrupt during the pause restores the interrupt flag and ends this run without
			// calling the hardware.
			Thread.sleep( WAIT_BEFORE_CALL_HW_MILLISECS );
		} catch ( InterruptedException ex ) {
			Thread.currentThread().interrupt();
			throw new PopulationException( "Interrupted" );
		}
				
		// Get current time
		long timestamp1 = System.currentTimeMillis();
		
		// Every client from this box manager is cast to ESSHardwareClient; a client of another
		// type would throw ClassCastException out of this run.
		for ( HardwareClient client: this.getBoxManager().getHardwareClients() ) {
			ESSHardwareClient hwClient = (ESSHardwareClient) client;
			
			ESSPathStateResult pathResult;
			pathResult = hwClient.queryAllPaths();
			// Failures are only logged, and processing goes on, because an unsuccessful result may
			// still carry a path array.
			if ( !pathResult.isSuccessful() && pathResult.getTheResults() != null ) {
				// Print out the failure
				int arrLen = pathResult.getTheResults().length;
				String[] failureReport = new String[ arrLen ];
				for ( int i = 0; i < arrLen; i++ )
					failureReport[ i ] = pathResult.getTheResults()[ i ].toString();
				Log.trace( this, METHOD, "Failures occured when querying for paths: ", failureReport );
			} 
			// With no path array, this client gets no database update and no single-path check in
			// this cycle.
			if ( pathResult.getThePaths() == null ) {
				Log.trace( this, METHOD, "Path result was null for the paths from the ESS; will try again in a few: Result=" + pathResult );
				continue;
			}
			
			// Update the paths in the database
			int arrLen = pathResult.getThePaths().length;			
			Log.trace( this, METHOD, "Update " + arrLen + " paths in the database..." );
			// Each path is updated on its own, so one ESSPathUpdateException is logged and the
			// remaining paths are still written.
			for ( int i = 0; i < arrLen; i++ ) {
				try {
					ESSPathManagement.updatePath( pathResult.getThePaths()[ i ], hwClient.getHardwareLocation(), false );
				} catch ( ESSPathUpdateException ex ) {
					Log.trace( this, METHOD, "Error updating the path " + pathResult.getThePaths()[ i ] +
							                " in the path management database: " + ex.getMessage() );
					Log.exception( this, METHOD, ex );
				}
			}
			// Check the role pairs for fewer than two paths
			if( arrLen > 0 )
				checkForSinglePathCondition( pathResult.getThePaths() );
			
			// timestamp1 is taken once before the loop, so the logged runtime is cumulative across
			// the clients handled so far.
			long timestamp2 = System.currentTimeMillis();
			Log.trace( this, METHOD, "Finished querying all Paths from the ESS; there were " + arrLen + " total number of paths: runtime=" + (timestamp2 - timestamp1) );
		}

		// The result is always empty, which is why applyChanges and the change-tracker load below
		// do nothing.
		return new ArrayList<Element>(); //no longer querying the element catalog
	}

	@Override
	protected void applyChanges( ElementCatalogPopulationID populationID, ElementChangeTracker.ElementChangeSet changeSet ) {
	}

	@Override
	protected void loadElementsIntoChangeTrackerFromCatalog() throws CSMDBException {
		// Nothing to do, no change tracking for paths
	}
	
	/**
	 * Gathers the outcome for one session and role pair: whether any of its LSS pairings has fewer
	 * than two paths, whether any has no path record, and which source/target LSS pairs fell
	 * short.
	 */
	public class RolePairPathStatus {
		private boolean oneOrMorePairingsHaveLessThanTwoPaths = false;
		private boolean oneOrMorePairingsUnknown = false;
		private String rolePairName = null;
	    private String sessionName = null;
		private StateMgr sm = null;
		private HashSet<SourceAndTargetLSSPair> sourceTargetLSS = new HashSet<SourceAndTargetLSSPair>();
	
		public RolePairPathStatus(String sessionName, String rolePairName, StateMgr sm) {
			this.sessionName = sessionName;
			this.rolePairName = rolePairName;
			this.sm = sm;
		}
			
		public boolean isOneOrMorePairingsHaveLessThanTwoPaths() {
			return oneOrMorePairingsHaveLessThanTwoPaths;
		}

		public void setOneOrMorePairingsHaveLessThanTwoPaths(
				boolean oneOrMorePairingsHaveLessThanTwoPaths) {
			this.oneOrMorePairingsHaveLessThanTwoPaths = oneOrMorePairingsHaveLessThanTwoPaths;
		}

		public boolean isOneOrMorePairingsUnknown() {
			return oneOrMorePairingsUnknown;
		}

		public void setOneOrMorePairingsUnknown(boolean oneOrMorePairingsUnknown) {
			this.oneOrMorePairingsUnknown = oneOrMorePairingsUnknown;
		}
		
		public String getRolePairName() {
			return rolePairName;
		}

		public String getSessionName() {
			return sessionName;
		}
		
		/**
		 * This "session:rolePair" text, for example "S1:H1-H2", is the map key that merges drivers
		 * of the same role pair.
		 */
		@Override
		public String toString() {
			StringBuilder strB = new StringBuilder();
			strB.append(sessionName).append(":");
			strB.append(rolePairName);
			return strB.toString();
		}

		public StateMgr getStateMgr() {
			return sm;
		}

		public void addSourcAndTargetLSS(String sourceLSS, String targetLSS) {
			sourceTargetLSS.add(new SourceAndTargetLSSPair( sourceLSS, targetLSS ));	
		}

		public HashSet<SourceAndTargetLSSPair> getSourceTargetLSS() {
			return sourceTargetLSS;
		}
	}
	
	/**
	 * Holds the path counts for one source box/LSS to target box/LSS pairing; toString, with
	 * lower-case hex LSS numbers, is the key that path records and drivers both use, so each must
	 * be built the same way.
	 */
	public class LSSPairing {
		private String sourceBox = null;
		private int sourceLSS = -1;
		private String targetBox = null;
		private int targetLSS = -1;
		private int numberGoodPaths = 0;
		private int numberBadPaths = 0;
		private int numberPaths = 0;
		private ArrayList<ESSPathIdentification> paths = new ArrayList<ESSPathIdentification>();
		
		public LSSPairing( String sourceBox, int sourceLSS,
				String targetBox, int targetLSS, int numberGoodPaths, int numberErrorPaths, int numberPaths ) {
			
            this.sourceBox = sourceBox;
            this.sourceLSS = sourceLSS;
            this.targetBox = targetBox;
            this.targetLSS = targetLSS;
            this.numberGoodPaths = numberGoodPaths;
            this.numberBadPaths = numberErrorPaths;
            this.numberPaths = numberPaths;
		}
		
		/**
		 * Leaves the counts at zero; the driver-side pairing is only built to produce a lookup
		 * key.
		 */
		public LSSPairing( String sourceBox, int sourceLSS,
				String targetBox, int targetLSS ) {
			
            this.sourceBox = sourceBox;
            this.sourceLSS = sourceLSS;
            this.targetBox = targetBox;
            this.targetLSS = targetLSS;
		}
		
		@Override
		public String toString() {
			StringBuilder strB = new StringBuilder();
			strB.append(sourceBox).append(":");
			strB.append(Integer.toHexString(sourceLSS)).append(":");
			strB.append(targetBox).append(":");
			strB.append(Integer.toHexString(targetLSS));
			return strB.toString();
		}
		
		public void addPath(ESSPathIdentification path) {
			paths.add(path);
		}

		public String getSourceBox() {
			return sourceBox;
		}

		public int getSourceLSS() {
			return sourceLSS;
		}

		public String getTargetBox() {
			return targetBox;
		}

		public int getTargetLSS() {
			return targetLSS;
		}

		public int getNumberGoodPaths() {
			return numberGoodPaths;
		}
		
		public int getNumberBadPaths() {
			return numberBadPaths;
		}

		public void setNumberGoodPaths(int numberGoodPaths) {
			this.numberGoodPaths = numberGoodPaths;
		}

		public void setNumberBadPaths(int numberBadPaths) {
			this.numberBadPaths = numberBadPaths;
		}

		public int getNumberPaths() {
			return numberPaths;
		}
		

	}
	
	/**
	 * Prefers connected ESS clients; only when none exist does it fall back to all connected
	 * clients, whose cast to ESSHardwareClient can then fail.
	 */
	public void checkForSinglePathCondition() {
			
		final String METHOD = "checkForSinglePathCondition";
		ArrayList<HardwareClient> connectedClients = new ArrayList<HardwareClient>();
		ArrayList<HardwareClient> essConnectedClients = new ArrayList<HardwareClient>();
		for (HardwareClient client : this.getBoxManager().getHardwareClients()) {
			if( client.isConnected() ) {
				connectedClients.add(client);
				if( client instanceof ESSHardwareClient )
					essConnectedClients.add(client);
			}
		}
		// Use essConnectedClients, if non-empty. 
		List<HardwareClient> loopOnClientList;
		loopOnClientList = connectedClients;
		if( !essConnectedClients.isEmpty() )
			loopOnClientList = essConnectedClients;
		for ( HardwareClient client : loopOnClientList ) {
			try {
				ESSHardwareClient hwClient = (ESSHardwareClient) client;
				// Paths come from the database by hardware location, not from a new hardware
				// query; any Throwable for one client is logged and the loop moves on.
				ArrayList<ESSPathIdentification> pathList = ESSPathManagement.getPaths(hwClient.getHardwareLocation());
				checkForSinglePathCondition( pathList.toArray( new ESSPathIdentification[pathList.size()] ) );
			} catch( Throwable e ) {
				Log.exception( this, METHOD, e );
			}
		}
	}

	
	/**
	 * Assumes all paths share one source box, taken from the first path; only drivers whose source
	 * box matches it, ignoring case, are evaluated, so an empty array changes no messages.
	 */
	private void checkForSinglePathCondition( ESSPathIdentification[] pathResults ){
		
    	final String METHOD = "checkFoSinglePathCondition";
    	Log.entry(this, METHOD);
    	if(pathResults != null) {
    		String sourceBoxPathQuery = null;
    		HashMap<String, LSSPairing> lssPairingMap = new HashMap<String, LSSPairing>();
    		for(ESSPathIdentification path : pathResults ){
    			if( sourceBoxPathQuery == null ) sourceBoxPathQuery = path.getSourceBoxName();
                LSSPairing newLSSPairing = new LSSPairing( path.getSourceBoxName(), path.getSourceLSS(),
                		 path.getTargetBoxName(), path.getTargetLSS(), path.getNumberOfGoodPaths(),
                		 path.getNumberOfErrorPaths(), path.getNumberOfPaths() );
                // When a second path record has the same pairing key, the first record's counts
                // are kept and a trace is logged.
                LSSPairing pairingFromMap = lssPairingMap.get(newLSSPairing.toString());
                if(pairingFromMap == null) {
                	lssPairingMap.put( newLSSPairing.toString(), newLSSPairing );
                } else {
                	Log.trace(this, METHOD, "THIS SHOULD NOT HAVE HAPPENED");
                }	
    		}
 
    		// With the warning disabled, no pairing is evaluated, and every matching role pair's
    		// message is removed below.
    		boolean disablePathWarning = CSMConfiguration.get("com.ibm.csm.server.disablePathWarning", false); 
    		Log.debug(this, METHOD, "disablePathWarning: " + disablePathWarning );
    		HashMap<String, RolePairPathStatus> rolePairPathStatus = new HashMap<String, RolePairPathStatus>();
    		for( DriverLocal driver : Repository.driver.findAllDriversByControlClass( "ESSMM" ) ) {
    			String sessionName = driver.getSessionName();
    			String sequenceName = driver.getSequenceName();
    			StateMgr sm = StateMgr.getStateMgr( sessionName );
    			// Drivers count only when their session has a StateMgr and the sequence is
    			// participating, shadowing and in Metro Mirror mode.
    			if( sm == null || !sm.isSequenceParticipating( sequenceName ) || !sm.isSequenceShadowing( sequenceName ) ||
    					!sm.isRolePairInMMMode( sequenceName ) )
    				continue;
    			DriverControl dc = driver.getCgInfo();
    			if ( dc instanceof ESSMMDriver ) {
    				ESSMMDriver essmmdriver = (ESSMMDriver) dc;
    				String sourceBox = essmmdriver.getSourceBox();
    				int sourceLSS = essmmdriver.getSourceLSS();
    				String targetBox = essmmdriver.getTargetBox();
    				int targetLSS = essmmdriver.getTargetLSS();
    				// When the sequence direction is false, source and target are swapped so that
    				// the box compared below is the one copying in the current direction.
    				if( !essmmdriver.getSequenceDirection() ) {
    					sourceBox =	essmmdriver.getTargetBox();
    					sourceLSS = essmmdriver.getTargetLSS();
    					targetBox = essmmdriver.getSourceBox();
    					targetLSS = essmmdriver.getSourceLSS();
    				}
    				// Drivers whose source is another box are skipped, so this pass leaves their
    				// role pairs' messages as they are.
    				if( sourceBoxPathQuery != null && sourceBoxPathQuery.equalsIgnoreCase(sourceBox) ){
    		   			RolePairPathStatus pathStatusForDriver = new RolePairPathStatus( sessionName, sequenceName, sm );
    					RolePairPathStatus updateStatus = rolePairPathStatus.get( pathStatusForDriver.toString() );
    	    			// The first driver of a role pair creates its status; later drivers of the
    	    			// same session and role pair add to that same object.
    	    			if( updateStatus == null ) {
    	    				rolePairPathStatus.put( pathStatusForDriver.toString(), pathStatusForDriver );
    	    				updateStatus = rolePairPathStatus.get( pathStatusForDriver.toString() );
    	    			}
    	    			if( !disablePathWarning ) {
    	    				LSSPairing driverPairing = new LSSPairing( sourceBox, sourceLSS, targetBox, targetLSS );
    	    				LSSPairing pairingFromMap = lssPairingMap.get( driverPairing.toString() );
    	    				if(pairingFromMap != null) {
    	    					int numGoodPaths = pairingFromMap.getNumberGoodPaths();
    	    					// When neither good nor bad counts are reported, the total is used
    	    					// instead; good 0, bad 0, total 3 gives 3 and no warning, while
    	    					// good 1, bad 2 gives 1 and a warning.
    	    					if ( numGoodPaths == 0 && pairingFromMap.getNumberBadPaths() == 0 ) {
    	    						numGoodPaths = pairingFromMap.getNumberPaths();
    	    					}
    	    					if( numGoodPaths < 2 ) {
    	    						updateStatus.setOneOrMorePairingsHaveLessThanTwoPaths( true );
    	    						// The message strings use upper-case hex, so LSS 10 appears as
    	    						// "A".
    	    						String sourceStr = sourceBox + ":" + Integer.toHexString( sourceLSS ).toUpperCase();
    	    						String targetStr = targetBox + ":" + Integer.toHexString( targetLSS ).toUpperCase();
    	    						updateStatus.addSourcAndTargetLSS( sourceStr, targetStr );
    	    					}
    	    				} else {
    	    					// A driver pairing with no matching path record is marked unknown
    	    					// rather than short of paths.
    	    					updateStatus.setOneOrMorePairingsUnknown( true );
    	    				}
    	    			}
    				}
    			}
    		}    		
    		// For each role pair: disabled removes the message, any short pairing adds it, and a
    		// role pair with neither short nor unknown pairings has it removed; unknown-only pairs
    		// leave it untouched.
    		for( RolePairPathStatus pathStatus : rolePairPathStatus.values() ) {
    			StatusMessage statusMessage = new LessThanTwoPathsStatusMessage( pathStatus.getSessionName(), 
    						pathStatus.getRolePairName(), sourceBoxPathQuery, pathStatus.getSourceTargetLSS() );
    			if( disablePathWarning ) {
    				pathStatus.getStateMgr().removeStatusMessage(statusMessage);
    			} else {
    				if( pathStatus.isOneOrMorePairingsHaveLessThanTwoPaths() ) {
    					pathStatus.getStateMgr().addStatusMessage(statusMessage);
    				} else if( !pathStatus.isOneOrMorePairingsUnknown() ) {    						
    					pathStatus.getStateMgr().removeStatusMessage(statusMessage);
    				}
    			}
    		}
    	}
	}

}
