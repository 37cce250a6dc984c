package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds mirror_change_rpo. Both RPO arguments and the target are optional, and only the scope is
 * always sent.
 */
public class ChangeRpoCommand extends XIVCommand {

	private final static String NAME = "mirror_change_rpo";

	private final static String TAG_RPO = "rpo";
	private final static String TAG_REMOTE_RPO = "remote_rpo";
	private final static String TAG_TARGET = "target";

	private MirrorScope mirrorScope = null;
	/**
	 * Only values above 0 are sent, so 0 or a negative value leaves that RPO out. For example,
	 * localRpo 30 with remoteRpo 0 sends rpo=30 and no remote_rpo.
	 */
	private int localRpo = 0;
	private int remoteRpo = 0;
	private String target = null;

	/**
	 * Constructor to build the change rpo command for the given mirror scope.
	 * 
	 * @param mirrorScope
	 * @param localRpo
	 * @param remoteRpo
	 * @param target
	 */
	public ChangeRpoCommand(final MirrorScope mirrorScope, final int localRpo, final int remoteRpo, final String target) {
		super(NAME);

		if (mirrorScope == null) {
			throw new IllegalArgumentException("mirror scope object must not be null");
		}

		// set class fields
		this.mirrorScope = mirrorScope;
		this.localRpo = localRpo;
		this.remoteRpo = remoteRpo;
		this.target = target;
	}

	@Override
	public Collection<Option> getParameters() {
		final Collection<Option> parameters = new ArrayList<Option>();

		// add the volume or consistency group parameter
		parameters.add(new NameValueArgument(this.mirrorScope.getTag(), this.mirrorScope.getName()));

		// add the rpo parameter if specified
		if (localRpo > 0) {
			parameters.add(new NameValueArgument(TAG_RPO, this.localRpo));
		}

		// add the remote_rpo parameter if specified
		if (remoteRpo > 0) {
			parameters.add(new NameValueArgument(TAG_REMOTE_RPO, this.remoteRpo));
		}

		// add the target parameter if specified
		if (target != null) {
			parameters.add(new NameValueArgument(TAG_TARGET, target));
		}

		// return the parameters
		return parameters;
	}
}
