package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Remote copy operations on XIV pairs. Each batch call returns one result per volume, and the
 * results are mapped back onto the pairs.
 */
public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements
        MMInterface {

	/**
	 * Deactivate multiple mirrors, first from the primary XIV and, where needed, at the secondary XIV.
	 */
	protected CommandResult deactivateVolumeMirrors( Collection<PairExtended> pairs, Date timestamp ) {
		final String METHOD = "deactivateVolumeMirrors";
		Log.entry( this, METHOD );
		IXIVHardwareClient primaryXIV = getPrimaryHWClient( );
		boolean direction = getSequenceDirection( );
		Collection<String> sourceVolumes = PairCollections.getVolumeNames( pairs, direction );
		// pairs that need to be deactivated at the secondary XIV, and pairs to retry without a target
		ArrayList<PairExtended> deactivateAtSecondaryPairs = new ArrayList<PairExtended>();
		ArrayList<PairExtended> retryDeactivateNoTarget = new ArrayList<PairExtended>();
		String primaryTarget = null;
		String secondaryTarget = null;
		try {
			// this is switched b/c we are talking to primary hardware client
			primaryTarget = getSecondaryBoxName( );
			secondaryTarget = getPrimaryBoxName( );

		} catch ( ControlException e ) {
			Log.exception( this, METHOD, e );
		}
		CommandResult result;

		if ( isInHyperswapMode( ) ) {
			result = primaryXIV.deactivateVolumeHyperswap( sourceVolumes );
		} else {
			result = primaryXIV.deactivateVolumeMirrors( sourceVolumes, primaryTarget );
		}
		// put the results on the pair objects
		boolean allSuccessful = true;
		int i = 0;
		CommandResult pairResult;
		for( PairExtended pEx : pairs ) {
			// Result entries are matched to pairs by position, so the hardware client must return
			// one result per volume in the same order as the pairs collection was iterated to
			// build sourceVolumes.
			pairResult = result.getTheResults()[ i ];
			if ( isDeactivationResultSuccessful( pairResult ) ) {			
				// A pair is marked Suspended only when its target is neither available nor
				// defined. Otherwise its state is left for later steps.
				if ( !isPairTargetAvailableOrDefined(pEx) ) {
					// set the states
					pEx.setNewState( "Suspended" );
					pEx.setNewPendingState( "" );
					pEx.setNewIsShadowing( false );
					pEx.setNewMsgID( "IWNR2012I", timestamp );
				}
			} else if ( "LOCAL_PEER_IS_NOT_MASTER".equals( pairResult.getStringReturnCode() ) ) {
				Log.debug( this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname() ) +
						" failed to deactivate with: " + pairResult.getStringReturnCode() );
				// this list needs deactivated @ secondary XIV
				deactivateAtSecondaryPairs.add( pEx );
			} else if ( "VOLUME_TARGET_MISMATCH".equals( pairResult.getStringReturnCode() ) ) {
				Log.debug( this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname() ) +
						" failed to deactivate with: " + pairResult.getStringReturnCode() );
				retryDeactivateNoTarget.add( pEx );
				
			} else {
				Log.debug( this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname() ) +
						" failed to deactivate with: " + pairResult.getStringReturnCode() );
				PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
				allSuccessful = false;
			}
			i++;
		}
		// retry any pairs w/o a target.
		if ( !retryDeactivateNoTarget.isEmpty() ) {
			Log.debug( this, METHOD, "Need to deactivate pairs without a target" );
			if ( isInHyperswapMode( ) ) {
				// The retry resends every source volume, not only the mismatched ones, so index i
				// still lines up with the full pairs collection. Pairs already handled in the
				// first pass are walked again.
				result = primaryXIV.deactivateVolumeHyperswap( sourceVolumes );
			} else {
				// A null target lets the hardware deactivate mirrors whose recorded target differs
				// from the primary's secondary box name.
				result = primaryXIV.deactivateVolumeMirrors( sourceVolumes, null );
			}
			// put the results on the pair objects
			i = 0;
			for( PairExtended pEx : pairs ) {
				pairResult = result.getTheResults()[ i ];
				if ( isDeactivationResultSuccessful( pairResult ) ) {			
					if ( !isPairTargetAvailableOrDefined(pEx) ) {
						// set the states
						pEx.setNewState( "Suspended" );
						pEx.setNewPendingState( "" );
						pEx.setNewIsShadowing( false );
						pEx.setNewMsgID( "IWNR2012I", timestamp );
					}
				} else if ( "LOCAL_PEER_IS_NOT_MASTER".equals( pairResult.getStringReturnCode() ) ) {
					Log.debug( this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname() ) +
							" failed to deactivate with: " + pairResult.getStringReturnCode() );
					// this list needs deactivated @ secondary XIV
					if ( !deactivateAtSecondaryPairs.contains( pEx ) ) {
						deactivateAtSecondaryPairs.add( pEx );
					}
				} else {
					Log.debug( this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname() ) +
							" failed to deactivate with: " + pairResult.getStringReturnCode() );
					PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
					allSuccessful = false;
				}
				i++;
			}
		}
		
		// now deal with the target pairs that need deactivated at secondary XIV
		if ( !deactivateAtSecondaryPairs.isEmpty() ) {
			Log.debug( this, METHOD, "Need to deactivate pairs at secondary" );
			// Uses the opposite-side volume names, because the secondary client addresses the pair
			// by its own local volume.
			Collection<String> targetVolumes = PairCollections.getVolumeNames( deactivateAtSecondaryPairs, !direction );
			CommandResult deactivateAtSecondaryResult;
			if ( isInHyperswapMode( ) ) {
				deactivateAtSecondaryResult = getSecondaryHWClient( ).deactivateVolumeHyperswap( targetVolumes );
			} else {
				deactivateAtSecondaryResult = getSecondaryHWClient( ).deactivateVolumeMirrors( targetVolumes, secondaryTarget);
			}
			// put the results on the pair objects
			i = 0;
			for( PairExtended pEx : deactivateAtSecondaryPairs ) {
				pairResult = deactivateAtSecondaryResult.getTheResults()[ i ];
				if ( isDeactivationResultSuccessful( pairResult ) ) {			
					if ( !isPairTargetAvailableOrDefined(pEx) ) {
						// set the states
						pEx.setNewState( "Suspended" );
						pEx.setNewPendingState( "" );
						pEx.setNewIsShadowing( false );
						pEx.setNewMsgID( "IWNR2012I", timestamp );
					}
				} else {
					Log.debug( this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname() ) +
							" failed to deactivate @ secondary with: " + pairResult.getStringReturnCode() );
					PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
					allSuccessful = false;
				}
				i++;
			}
		}

		// Only the last primary call's result is returned. Failures from the secondary pass show
		// up only on the pairs and by leaving the result type unchanged.
		if (allSuccessful) {
			// finally set the result
	        result.setResultType( 0 );
	        result.setMsgKey( "IWNR2012I" );
		}
		
		Log.exit( this, METHOD, result );
		return result;
	}

    /** 
     * Change role of target volumes that are not part of a consistency group to Slave.
     */
    protected void changeTargetVolumeRolesToSlave( Collection<PairExtended> pairs, Date timestamp ) throws ControlException {
        final String METHOD = "changeTargetRoleToSlave";
        Log.entry( this, METHOD, pairs );
        // if no pairs, everything's done
        if ( pairs == null || pairs.isEmpty() ) {
            Log.exit( this, METHOD, "no pairs in cg" );
            return;
        }
        Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG( pairs );
        if( !pairsNotInCG.isEmpty() ) {

            // only need to deal with Non - CG pairs
            // multisite hyperswap pairs are first changed to sMaster
            if ( isPartOfMultisite( ) && isInHyperswapMode( ) ) {
                // For multisite hyperswap pairs, sMaster must be set before Slave.
                hwChangeRole( pairsNotInCG, false, XIVMirrorRole.sMaster, timestamp);
            }
            
            // make sure the secondary volume is slave
            hwChangeRole( pairsNotInCG, false, XIVMirrorRole.Slave, timestamp);

            Collection<PairExtended> pairsToTerminateAtTarget = new ArrayList<PairExtended>();
            Collection<PairExtended> pairsToTerminateAtSource = new ArrayList<PairExtended>();

            // pick the pairs to terminate based on the return code
            for( PairExtended pEx : pairsNotInCG ) {
                if ( "MIRROR_IS_INITIAL".equals( pEx.getHWReturnCode()) || "HA_IS_INITIAL".equals( pEx.getHWReturnCode() ) ) {
                    pairsToTerminateAtTarget.add( pEx );
                } else if ( "VOLUME_NO_MIRROR".equals( pEx.getHWReturnCode() ) || "VOLUME_IS_NOT_HA".equals( pEx.getHWReturnCode() ) ) {
                    pairsToTerminateAtSource.add( pEx );
                } 
            }
            Collection<PairExtended> pairsToCreateMirrors = new ArrayList<PairExtended>();

            // terminate pairs at target
            if ( !pairsToTerminateAtTarget.isEmpty() ) {
                Log.debug( this, METHOD, "Terminating " + pairsToTerminateAtTarget.size() + " pairs at the target..."  );
                // Initial-state mirrors are removed on the target side, and volumes with no mirror
                // are removed on the source side.
                hwTerminatePairs( pairsToTerminateAtTarget, false, timestamp);
                for( PairExtended pEx : pairsToTerminateAtTarget ) {
                    // Only pairs whose termination recorded a success message are recreated.
                    // Failed ones keep their error.
                    if ( pEx.isNewMsgIDSuccess() ) {
                        pairsToCreateMirrors.add( pEx );
                    } else {
                        Log.debug( this, METHOD, "Unable to recreate pair " + pEx.getSourceNickname() + 
                                (pEx.getDirection()? "-> " : "<- ") + pEx.getTargetNickname() + " due to error." );
                    }
                }
            }

            // terminate pairs at source.
            if ( !pairsToTerminateAtSource.isEmpty() ) {
                Log.debug( this, METHOD, "Terminating " + pairsToTerminateAtSource.size() +
                        " pairs at the source..." );
                hwTerminatePairs( pairsToTerminateAtSource, true, timestamp );
                for( PairExtended pEx : pairsToTerminateAtSource ) {
                    if ( pEx.isNewMsgIDSuccess() ) {
                        pairsToCreateMirrors.add( pEx );
                    } else {
                        Log.debug( this, METHOD, "Unable to recreate pair " + pEx.getSourceNickname() + 
                                (pEx.getDirection()? "-> " : "<- ") + pEx.getTargetNickname() + " due to error." );
                    }
                }
            }

            // recreate the terminated pairs
            if ( !pairsToCreateMirrors.isEmpty() ) {
                // Secondary volumes are unlocked before the mirrors are recreated on them.
                unlockSecondaryVolumes( pairsToCreateMirrors, timestamp );
                createDefinedPairs( pairsToCreateMirrors, timestamp );
            }
        } else {
            Log.trace( this, METHOD, "all TA pairs are in CG" ); 
        }
        
        Log.exit( this, METHOD );
    }
    
    /**
     * Change the role of the pairs' volumes on the source or target XIV, retrying without
     * multisite and without a target where the hardware asks for it.
     */
    protected CmdResult hwChangeRole( Collection<PairExtended> pairs, boolean atSource, XIVMirrorRole role, Date timestamp ) {
        final String METHOD = "changeRoleToSlave";
        Log.entry( this, METHOD, pairs, atSource, timestamp );
        IXIVHardwareClient client = atSource ? getPrimaryHWClient() :
        getSecondaryHWClient();
        boolean seqDir = getSequenceDirection( );
        // atSource && src->tgt OR !atSource && tgt->src
        boolean isSrcVol =  atSource && seqDir  || !atSource && !seqDir;
        Collection<String> volumeNames =  PairCollections.getVolumeNames( pairs, isSrcVol ); 
        String target = null;
        try {
            target = (atSource) ? getSecondaryBoxName( ) : getPrimaryBoxName( );
        } catch ( ControlException e) {
            Log.exception( this, METHOD, e );
        }
        CommandResult result;
        if ( isPartOfMultisite( ) ) {
            result = client.changeVolumeMultisiteRoles( volumeNames, role );
            // Only the first volume's return code is checked. If it is not multisite, the whole
            // batch is resent through the non-multisite call.
            if( !result.isSuccessful() && 
                "VOLUME_IS_NOT_MULTISITE".equals( result.getTheResults()[ 0 ].getStringReturnCode() ) ) {
                // fall back when the volume is not multisite
                if ( isInHyperswapMode( ) ) {
                    // The hyperswap call is given Slave instead of sMaster. The changed role is
                    // also used by the retries and role checks below.
                    if ( XIVMirrorRole.sMaster.equals( role ) ) {
                        role = XIVMirrorRole.Slave;
                    }
                    result = client.changeVolumeHyperswapRole( volumeNames, role, target );
                } else {
                    result = client.changeVolumeMirrorRoles( volumeNames, role, target );
                }
            }
        } else {
            if ( isInHyperswapMode( ) ) {
                result = client.changeVolumeHyperswapRole( volumeNames, role, target );
            } else {
                result = client.changeVolumeMirrorRoles( volumeNames, role, target );
            }
        }
        ArrayList<PairExtended> retryPairsNoTarget = new ArrayList<PairExtended>();
        ArrayList<PairExtended> retryPairsNoMultisite = new ArrayList<PairExtended>();
        int i = 0;
        CommandResult pairResult;
        for( PairExtended pEx : pairs ) {
            pairResult = result.getTheResults()[ i ];
            if ( !pairResult.isSuccessful() ) {
                Log.debug( this, METHOD, "Pair w/ source " 
                        + ( isSrcVol ? pEx.getSourceNickname() : pEx.getTargetNickname() ) + " failed to change role with: "
                        + pairResult.getStringReturnCode() );
                if ( "VOLUME_TARGET_MISMATCH".equals( pairResult.getStringReturnCode()) ) {
                    Log.debug( this, METHOD, "retrying pair with no target" );
                    retryPairsNoTarget.add( pEx );
                } else if ( "VOLUME_IS_NOT_MULTISITE".equals( pairResult.getStringReturnCode()) ) {
                    Log.debug( this, METHOD, "retrying pair without multisite" );
                    retryPairsNoMultisite.add( pEx );
                } else if ( isPartOfMultisite( ) && 
                        ( ( role.equals( XIVMirrorRole.Slave ) && 
                                "MULTISITE_SLAVE_CAN_ONLY_BE_CHANGED_TO_MASTER".equals( pairResult.getStringReturnCode() ) ) ||
                                ( role.equals( XIVMirrorRole.sMaster ) &&
                                        "MULTISITE_SMASTER_CAN_ONLY_BE_CHANGED_TO_MASTER".equals( pairResult.getStringReturnCode() ) ) ||
                                        "MIRROR_IS_STANDBY".equals( pairResult.getStringReturnCode() ) ) ) {
                    pEx.setNewMsgID( "IWNR2011I", timestamp);
                    Log.debug( this, METHOD, "multisite role is already set correctly" );
                } else {
                    PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
                }
            } else {
                pEx.setNewMsgID( "IWNR2011I", timestamp);
            }
            i++;
        }
        // retry pairs w/o multisite enabled
        if ( !retryPairsNoMultisite.isEmpty() ) {
            // Each retry sends only its own list of volumes, so index i follows that list rather
            // than pairs.
            volumeNames = PairCollections.getVolumeNames( retryPairsNoMultisite, isSrcVol ); 
            if ( isInHyperswapMode( ) ) {
                result = client.changeVolumeHyperswapRole( volumeNames, role, target );
            } else {
                result = client.changeVolumeMirrorRoles( volumeNames, role, target );
            }
            i = 0;
            for( PairExtended pEx : retryPairsNoMultisite ) {
                pairResult = result.getTheResults()[ i ];
                if ( !pairResult.isSuccessful() ) {
                    if ( "VOLUME_TARGET_MISMATCH".equals( pairResult.getStringReturnCode()) ) {
                        Log.debug( this, METHOD, "retrying pair with no target" );
                        // A pair retried without multisite can still hit a target mismatch, so the
                        // no-target pass has to run after this one.
                        retryPairsNoTarget.add( pEx );
                    } else {
                        Log.debug( this, METHOD, "Pair w/ source " 
                                + ( isSrcVol ? pEx.getSourceNickname() : pEx.getTargetNickname() ) + " failed to change role with: "
                                + pairResult.getStringReturnCode() );
                        PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
                    }
                } else {
                    pEx.setNewMsgID( "IWNR2011I", timestamp);
                }
                i++;
            }
        }
        // retry and fail pairs w/o a target
        if ( !retryPairsNoTarget.isEmpty() ) {
            volumeNames = PairCollections.getVolumeNames( retryPairsNoTarget, isSrcVol ); 
            if ( isInHyperswapMode( ) ) {
                result = client.changeVolumeHyperswapRole( volumeNames, role, null );
            } else {
                result = client.changeVolumeMirrorRoles( volumeNames, role, null );
            }
            i = 0;
            for( PairExtended pEx : retryPairsNoTarget ) {
                pairResult = result.getTheResults()[ i ];
                if ( !pairResult.isSuccessful() ) {
                    Log.debug( this, METHOD, "Pair w/ source " 
                            + ( isSrcVol ? pEx.getSourceNickname() : pEx.getTargetNickname() ) + " failed to change role with: "
                            + pairResult.getStringReturnCode() );
                    PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
                } else {
                    pEx.setNewMsgID( "IWNR2011I", timestamp);
                }
                i++;
            }
        }
        // Returns only the last hardware call's result. Per-pair outcomes are on the pairs.
        Log.exit( this, METHOD, result );
        return result;
    }

	public CmdResult addVolumeMirrorsToCG( Collection<PairExtended> pairs, Date timestamp ) {
		// Uses the primary consistency group.
		return addVolumeMirrorsToCG( pairs, getPrimaryConsistencyGroup( ), timestamp, true );
	}

}
