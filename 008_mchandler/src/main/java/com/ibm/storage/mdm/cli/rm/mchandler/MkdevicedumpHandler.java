/*
 * Creates a state save (device dump) on a storage device named on the command line. The flow is:
 * read the device id, dump type and quiet flag, check the device exists, and get a hardware
 * manager for it. The user confirms unless quiet is set, then the manager is asked for the state
 * save. Only ESS devices get a manager; any other type ends in an error. Every path ends in a
 * thrown MetaProcessException, which is how the result reaches the caller.
 */
package com.ibm.storage.mdm.cli.rm.mchandler;

import com.ibm.csm.cli.log.CSMCLILog;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.storage.common.meta.client.MetaClass;
import com.ibm.storage.common.meta.client.MetaMethod;
import com.ibm.storage.common.meta.client.MetaParameter;
import com.ibm.storage.common.meta.client.MetaProcessException;
import com.ibm.storage.mdm.cli.rm.RmGlobal;

import java.util.Date;

/**
 * 
 * This class implements the mkdevicedump command for an ESS 
 *
 */
public class MkdevicedumpHandler extends DeviceBase {

    private static final String META_CLASS_NAME = "RM_Mkdevicedump";

	public MkdevicedumpHandler() {
        super(META_CLASS_NAME);
    }

    /**
     * Command Handler for mkdevicedump <deviceID> -type <type>
     *
     * @param mm
     *            MetaMethod for mkdevicedump
     * @param mc
     *            MetaClass for RM_Mkdevicedump
     * @throws MetaProcessException
     */
	public void mkdevicedump(MetaMethod mm, MetaClass mc)
			throws MetaProcessException {

		final String METHOD = "mkdevicedump";
		CSMCLILog.log.entry(this, METHOD);

		// get parameters
		String deviceID = mm.getParamByName("device_id").getValue()
				.toUpperCase();
		String type = mm.getParamByName("type").getValue();
		
		// Quiet stays false unless the parameter is present and holds a yes value, so the prompt
		// is the default.
		boolean quiet = false;
		MetaParameter mp = mm.getParamByName("quiet");
		if (mp != null && mp.getValue() != null)
			quiet = isYesValue(mp.getValue());
		
		// verify device is in config and get device type
		RmGlobal.validateDevice(mm, deviceID);
		
		// getHwMgr returns only for ESS devices and throws otherwise, so the cast below only ever
		// sees the ESS proxy.
		IHwMgr hwMgr=getHwMgr(mm, deviceID);
		ESSMgrInterface essMgr = (ESSMgrInterface) hwMgr;
		
		// dump type determines the confirmation text and whether the statesave is disruptive
		boolean disruptive = true;
		// A type other than warmstart or odd keeps these defaults: a disruptive state save,
		// prompted with an empty confirmation text.
		String confirm = "";
		if (type.equalsIgnoreCase("warmstart")) {
			confirm = s_cliMessages.getString("RM_Mkdevicedump.mkdevicedump.confirmwarmstart");
			disruptive = true;
		} else if (type.equalsIgnoreCase("odd")) {
			confirm = s_cliMessages.getString("RM_Mkdevicedump.mkdevicedump.confirmodd");
			disruptive = false;
		}
		// A refusal aborts before the device is touched, reporting the current date and the
		// command name.
		if (!quiet && !RmGlobal.commandPrompt(confirm))
			throw getRmCliMetaProcessExceptionLocal(mm, "common.refusal", new Object[] {new Date(),"mkdevicedump"});

		// create statesave
		CmdResult res = null;
		// issue command
		String essName = getDeviceName(deviceID);
		try {
			// The manager is addressed by the device name that getDeviceName maps from the id, not
			// by the id itself.
			res = essMgr.createStateSave(essName, disruptive);
		} catch (CSMException e) {
			CSMCLILog.log.exception(this, METHOD, e);
			throw getRmCliMetaProcessExceptionLocal(mm,
					"common.csmexception", new String[] {
							RmGlobal.getTimestamp(), e.getMessage() });
		}
        CSMCLILog.log.exit(this, METHOD);
        // Success is also delivered as a thrown exception built from the command result.
        throw getRmMetaProcessExceptionLocal(mm, res);
    }

	/**
	 * For XIV and SVC devices this reports an unsupported device, and for any other type a
	 * validation error.
	 */
	private IHwMgr getHwMgr(MetaMethod mm, String deviceID)
			throws MetaProcessException {
		if (isEssType(deviceID))
			return getRmGlobal().getESSHWClientProxy();
		else if (isXIVType(deviceID) || isSVCType(deviceID))
			throw getRmCliMetaProcessExceptionLocal(
					mm,
					"RM_Global.unsupporteddevice.1",
					new String[] {
							RmGlobal.getTimestamp(),deviceID });
		else			
			throw getRmCliMetaProcessExceptionLocal(
					mm, "RM_Global.validateDevice.7",
	                new String[] { RmGlobal.getTimestamp(), deviceID });
	}
}
