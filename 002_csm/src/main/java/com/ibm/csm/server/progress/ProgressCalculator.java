/*
 * Base class for the per-sequence progress calculators, holding the session's state manager and
 * the sequence name. Subclasses supply calculateProgress and use the helpers here to size pairs,
 * total their capacity, detect an Unknown pair and build a status message. That message carries
 * source and target roles, split from the sequence name at its first hyphen and swapped when the
 * sequence direction is reversed.
 */
package com.ibm.csm.server.progress;

import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.CapacityType;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.rules.GMPracticeOneSiteSVCRules;
import com.ibm.csm.common.policy.rules.MMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MMPracticeOneSiteSVCRules;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.CapacityTools;

import java.util.Collection;

public abstract class ProgressCalculator {

	protected StateMgr stateMgr;
	protected String sequenceName;
	
	public ProgressCalculator(StateMgr stateMgr, String sequenceName) {
		setStateMgr(stateMgr);
		setSequenceName(sequenceName);
	}
	
	protected void setStateMgr(StateMgr stateMgr) {
		this.stateMgr = stateMgr;
	}
	
	/**
	 * The session name is not stored; it is read from the state manager each time, so a state
	 * manager must be set before this is called.
	 */
	public String getSessionName() {
		return stateMgr.getSessionName();
	}
	
	public void setSequenceName(String sequenceName) {
		this.sequenceName = sequenceName;
	}
	
	public String getSequenceName() {
		return sequenceName;
	}

	/**
	 * This method is responsible for returning the progress of the sequence.
	 * 
	 * @return A Progress object 
	 */
	public abstract Progress calculateProgress();

	protected long getPairSize(PairLocal pair) {
		return CapacityTools.getVolSize(pair.getSourceID(), pair.getSourceSize());
	}
	
	/**
	 * Sums source sizes, keeping cylinders only when every pair is in cylinders: pairs of 100 and
	 * 50 cylinders give 150 CYLINDERS, but if any pair is not in cylinders the result is the byte
	 * total of all pairs. An empty collection gives 0 CYLINDERS.
	 */
	protected Capacity calculateTotalCapacity(Collection<PairLocal> pairs) {
		long totalBytes = 0;
		long totalCylinders = 0;
		boolean allAreCyls = true;
		for (PairLocal pair: pairs) {
			// If any of the capacities are not cylinders, then count as bytes.
			// Otherwise, count as cylinders
			if (pair.getSourceSize().getType() != CapacityType.CYLINDERS)
				allAreCyls = false;
			else
				totalCylinders += pair.getSourceSize().getValue();
			// Bytes are always added, including for cylinder pairs, so the byte total is complete
			// if a later pair turns out not to be in cylinders.
			totalBytes += CapacityTools.getBytes(pair.getSourceSize());
		}

		if (allAreCyls) {
			return new Capacity(CapacityType.CYLINDERS, totalCylinders);
		} else {
			return new Capacity(CapacityType.BYTES, totalBytes);
		}
	}
	
	/**
	 * Reads the sequence's pairs fresh from the repository on every call.
	 */
	protected boolean isOnePairUnknown() {
		Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());
		return isOnePairUnknown(pairs);
	}

	protected boolean isOnePairUnknown(Collection<PairLocal> pairs) {

		for (PairLocal pair : pairs) {
			// The match ignores case, so "UNKNOWN" or "unknown" also count.
			if ("Unknown".equalsIgnoreCase(pair.getState())) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Builds a status message containing the progress and the source and target roles
	 * of the sequence.
	 * 
	 * @param msg the message id
	 * @param progress the progress value
	 * @return CmdResult the formatted message
	 */
	protected CmdResult createStatusMessage(String msg, int progress) {
		// The message arguments are, in order, the progress number, the source role and the target
		// role.
		SequenceInfo sequenceInfo = stateMgr.getSequenceInfo(getSequenceName());
		SequenceNameParser parser = new SequenceNameParser(sequenceInfo);
		return new CmdResult(msg, new String[]{Integer.toString(progress), parser.getSourceRole(), parser.getTargetRole()});
	}
	
	/**
	 * This is a private class responsible for extracting the source role and target role values from the sequence name.
	 *
	 */
	private class SequenceNameParser {
		private String sourceRole;
		private String targetRole;
		
		public SequenceNameParser(SequenceInfo sequence) {
			parse(sequence);
		}
		
		private void parse(SequenceInfo sequence) {
			String sequenceName = sequence.getSequenceName();
			
			// The sequence name must contain a hyphen: for "H1-H2" the source is "H1" and the
			// target "H2"; with no hyphen the index is -1 and substring throws.
			int hyphenIndex = sequenceName.indexOf('-');
			String source = sequenceName.substring(0, hyphenIndex);
			String target = getSequenceName().substring(hyphenIndex + 1);
			
			// A false direction swaps the roles, so "H1-H2" then reports H2 as source and H1 as
			// target.
			if (getDirection(sequence)) {
				sourceRole = source;
				targetRole = target;
			} else {
				targetRole = source;
				sourceRole = target;
			}
		}
		
		protected boolean getDirection(SequenceInfo sequence) {
			
			// Under the three practice one-site rule sets, the sequence "H2-I2" is always treated
			// as reversed whatever its stored direction.
			if (copyRulesRequiresHackedDirection() && isSequenceH2I2(sequence)) {
				return false;
			} else {
				return sequence.getSeqDirection();
			}
		}
		
		protected boolean copyRulesRequiresHackedDirection() {
			CopyRules cr = getCopyRules();
			
			return (cr instanceof MMPracticeOneSiteRules) ||
					(cr instanceof MMPracticeOneSiteSVCRules) ||
					(cr instanceof GMPracticeOneSiteSVCRules);
		}
		
		protected boolean isSequenceH2I2(SequenceInfo sequence) {
			return "H2-I2".equals(sequence.getSequenceName());
		}
		
		protected CopyRules getCopyRules() {
			return stateMgr.getCopyRules();
		}
		
		public String getSourceRole() {
			return sourceRole;
		}
		
		public String getTargetRole() {
			return targetRole;
		}
		
	}
}
