/*
 * Provides the SVC GM variant of the SVCMMDriver session driver. Create, delete, start, terminate,
 * freeze and failover each make sure a CmdFlags object exists, add
 * ContinuousCmdOption.ASYNCHRONOUS to it and pass the call to the superclass. getSequenceSpecifics
 * resolves the source and target clusters, queries the consistency group using an option chosen by
 * sequence direction, and reports the data exposure time and freeze state. The class also reports
 * copy type 2, ties change-volume capability to masterchangeSeq, and offers a static check of
 * whether copy rules enable change volumes.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.options.EnableChangeVolumeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.GMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.svc.ClusterNotFoundException;
import com.ibm.csm.server.hw.svc.SVCDataExposureMonitor;
import com.ibm.csm.server.hw.svc.SVCMemoryMap;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;

import java.util.ArrayList;

/**
 * Concrete instance of an SVC GM control interface to a CSM server session.
 *
 */
public class SVCGMDriver extends SVCMMDriver implements MMInterface
{
	private static final long serialVersionUID = 189839642L;
	
	public SVCGMDriver(String driverName, String sessionName, String sequenceName)
	{
		super(driverName, sessionName, sequenceName);
	}

	/*
	 * getSequenceSpecifics
	 */
	public SequenceSpecifics getSequenceSpecifics() throws ControlException
	{
		final String METHOD = "getSequenceSpecifics";
		
		try
		{
			// Either lookup can throw ClusterNotFoundException, which the catch below turns into a
			// ControlException.
			Element sourceElement = SVCMemoryMap.getClusterElementByID(sourceSystemName);
			Element targetElement = SVCMemoryMap.getClusterElementByID(targetSystemName);
			
			SVCRemoteCopyConsistencyGroup consistencyGroup = getConsistencyGroup();
			
			/*
			 * Query the consistency group for more information
			 */
			RemoteCopyCGFlags queryFlags = new RemoteCopyCGFlags(-2);
			
			// direction-dependent query option
			if(getSequenceDirection())
				queryFlags.addOption(509);
			else
				queryFlags.addOption(510);
			
			// The query result may be null or unsuccessful; both cases take the fallback branch
			// below rather than failing.
			QueryConsistencyGroupResult qr = CSM.getSvcHwMgr().queryConsistencyGroup(queryFlags, consistencyGroup);
			
			/*
			 * Build the result
			 */
			GMSVCSequenceSpecifics sequenceSpecifics = null;
			SVCRemoteCopyConsistencyGroup cg = null;
			// The monitor interval is read once here and passed to the result in both branches.
			int monitorQueryInterval = SVCDataExposureMonitor.getSVCDateExposureIntervalTime();
			String cgName = null;
			
			// cgName stays null when there is no consistency group, and the null name is passed
			// into the result.
			if(consistencyGroup != null)
				cgName = consistencyGroup.getConsistencyGroupName();
			
			if(qr != null && qr.isSuccessful())
			{
				// The exposure time and freeze time are read from the group returned by the query,
				// not from the group passed to it.
				cg = (SVCRemoteCopyConsistencyGroup)qr.getTheConsistencyGroup();
				
				sequenceSpecifics = new GMSVCSequenceSpecifics(type, new String[]{sourceElement.getElementID()}, new String[] {targetElement.getElementID()}, ioGroup, tgtIOGroup, monitorQueryInterval, cg.getDataExposureTime(), cgName);
				
				// The freeze flag is set only when a freeze time is present; otherwise the result
				// keeps its default for that flag.
				if(cg.getFreezeTime() != null)
					sequenceSpecifics.setFreeze_time_found(true);
			}
			else
			{
				// When the query fails, -1 is passed in place of the data exposure time, and the
				// freeze flag is never set.
				sequenceSpecifics = new GMSVCSequenceSpecifics(type, new String[]{sourceElement.getElementID()}, new String[]{targetElement.getElementID()}, ioGroup, tgtIOGroup, monitorQueryInterval, -1, cgName);
			}
			
			return sequenceSpecifics;
		}
		catch (ClusterNotFoundException cnfe)
		{
			Log.exception(this, METHOD, cnfe);
			// The error message carries the name of the cluster that could not be found.
			throw new ControlException("IWNH1204E", new String[] {cnfe.getDeviceName()});
		}
	}

	/*
	 * createPair
	 */
	public CmdResult[] createPair(PairLocal localPair, CmdFlags flags, String taskID) throws ControlException
	{
		// A null argument is replaced with a new CmdFlags so that the asynchronous option can be
		// added. A non-null object from the caller is changed in place.
		if(flags == null)
			flags = new CmdFlags();
		
		flags.addCmdOption(ContinuousCmdOption.ASYNCHRONOUS);
		
		return super.createPair(localPair, flags, taskID);
	}
	
	/*
	 * addDetailedStatusMessage
	 */
	protected void addDetailedStatusMessage(CmdFlags flags)
	{
		final String METHOD = "addDetailedStatusMessage";
		// The method only logs its entry and exit and adds no status message, so it replaces
		// whatever the superclass would add.
		RMLog.log.entry(this, METHOD);
	
		RMLog.log.exit(this, METHOD);
	}

	/*
	 * deletePair
	 */
	public CmdResult[] deletePair(PairLocal localPair, CmdFlags flags, String taskID) throws ControlException
	{
		if(flags == null)
			flags = new CmdFlags();
		
		flags.addCmdOption(ContinuousCmdOption.ASYNCHRONOUS);
		
		return super.deletePair(localPair, flags, taskID);
	}
	
	/*
	 * deletePairs
	 */
	public CmdResult[] deletePairs(ArrayList<PairLocal> localPairs, CmdFlags flags, String taskID) throws ControlException
	{
		if(flags == null)
			flags = new CmdFlags();
		
		flags.addCmdOption(ContinuousCmdOption.ASYNCHRONOUS);
		
		return super.deletePairs(localPairs, flags, taskID);
	}
	
	/*
	 * setOptions
	 */
	public CmdResult[] setOptions()
	{
		// Callers get null here, not an empty array.
		return null;
	}

	/*
	 * start
	 */
	public CmdResult[] start(CmdFlags flags, String taskID) throws ControlException
	{
		if(flags == null)
			flags = new CmdFlags();
		
		flags.addCmdOption(ContinuousCmdOption.ASYNCHRONOUS);
		
		return super.start(flags, taskID);
	}

	/*
	 * terminate
	 */
	public CmdResult[] terminate(CmdFlags flags, String taskID) throws ControlException
	{
		if(flags == null)
			flags = new CmdFlags();
		
		flags.addCmdOption(ContinuousCmdOption.ASYNCHRONOUS);
		
		return super.terminate(flags, taskID);
	}

	/*
	 * freeze
	 */
	public CmdResult[] freeze(CmdFlags flags, String taskID) throws ControlException
	{
		if(flags == null)
			flags = new CmdFlags();
		
		flags.addCmdOption(ContinuousCmdOption.ASYNCHRONOUS);
		
		return super.freeze(flags, taskID);
	}
	
	/*
	 * failover
	 */
	public CmdResult[] failover(CmdFlags flags, String taskID) throws ControlException
	{
		if(flags == null)
			flags = new CmdFlags();
		
		flags.addCmdOption(ContinuousCmdOption.ASYNCHRONOUS);
		
		return super.failover(flags, taskID);
	}
	
	/*
	 * getCopyType
	 */
	@Override
	protected int getCopyType()
	{
		return 2;
	}
	
	@Override
	public boolean isChangeVolumeCapable()
	{
		// The driver counts as capable only after the inherited masterchangeSeq field has been
		// set.
		return masterchangeSeq != null;
	}
	
	public static boolean isUsingChangeVolumes(CopyRules copyRules)
	{
		// For example, null rules return false, and so do rules that lack the "Enable Change
		// Volumes" entry; only a present entry whose isSet() is true returns true.
		if(copyRules == null)
			return false;
		
		// The lookup casts the option to EnableChangeVolumeOption, so the entry under this key
		// must be of that type.
		EnableChangeVolumeOption ecvo = (EnableChangeVolumeOption)copyRules.getOptions().get("Enable Change Volumes");
		
		if(ecvo == null)
			return false;
		
		return ecvo.isSet();
	}
}
