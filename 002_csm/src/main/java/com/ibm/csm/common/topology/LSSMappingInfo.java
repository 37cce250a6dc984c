/*
 * Holds one immutable record of a copy relationship from a box and LSS in a source role to a box
 * and LSS in a target role, tagged with its session, a direction flag, copy type and consistency
 * group name. It is built either from plain strings or from two ESSVolumeIdentification objects,
 * read back through getters, turned into a map for JSON output, and compared by value so it can be
 * used in hash-based collections.
 */
package com.ibm.csm.common.topology;

import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One copy relationship between a source LSS (or pool or I/O group) and a target one, and the
 * session and role pair it belongs to.
 */
public class LSSMappingInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String srcRole;
	private final String sourceBox;
	private final String sourceLSS;
	private final String tgtRole;
	private final String targetBox;
	private final String targetLSS;
	private final String session;
	private final boolean direction;
	private final String copyType;
	private final String consistencyGrpName;

	public LSSMappingInfo(String srcRole, String sourceBox, String sourceLSS, String tgtRole, String targetBox,
		String targetLSS, String session, boolean direction, String copyType, String consistencyGrpName) {
		this.srcRole = srcRole;
		this.sourceBox = sourceBox;
		this.sourceLSS = sourceLSS;
		this.tgtRole = tgtRole;
		this.targetBox = targetBox;
		this.targetLSS = targetLSS;
		this.session = session;
		this.direction = direction;
		this.copyType = copyType;
		this.consistencyGrpName = consistencyGrpName;
	}

	/**
	 * Takes the box name and LSS id from each volume identification; the LSS id becomes its
	 * decimal text through String.valueOf, so an id of 17 is stored as "17".
	 */
	public LSSMappingInfo(String srcRole, ESSVolumeIdentification source, String tgtRole,
		ESSVolumeIdentification target, String session, boolean direction, String copyType,
		String consistencyGrpName) {
		this(srcRole, source.getBoxName(), String.valueOf(source.getLSSId()), tgtRole, target.getBoxName(),
			String.valueOf(target.getLSSId()), session, direction, copyType, consistencyGrpName);
	}

	public String getSrcRole() {
		return srcRole;
	}

	public String getSourceBox() {
		return sourceBox;
	}

	public String getSourceLSS() {
		return sourceLSS;
	}

	public String getTgtRole() {
		return tgtRole;
	}

	public String getTargetBox() {
		return targetBox;
	}

	public String getTargetLSS() {
		return targetLSS;
	}

	public String getSession() {
		return session;
	}

	public boolean getDirection() {
		return direction;
	}

	public String getCopyType() {
		return copyType;
	}

	/**
	 * Returns the consistencyGrpName field; callers must use this getter name as spelled.
	 */
	public String getConsitencyGrpName() {
		return consistencyGrpName;
	}

	/**
	 * The JSON keys match the field names except consistencyGrpName, which is written as
	 * "consistencyGroupName"; direction goes in as a boxed Boolean, and null fields become null
	 * values.
	 */
	public Map<String, Object> buildJSONMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("srcRole", srcRole);
		map.put("sourceBox", sourceBox);
		map.put("sourceLSS", sourceLSS);
		map.put("tgtRole", tgtRole);
		map.put("targetBox", targetBox);
		map.put("targetLSS", targetLSS);
		map.put("session", session);
		map.put("direction", direction);
		map.put("copyType", copyType);
		map.put("consistencyGroupName", consistencyGrpName);
		return map;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also rejects null, so equals(null) is false without a separate check.
		if (!(o instanceof LSSMappingInfo)) {
			return false;
		}
		LSSMappingInfo m = (LSSMappingInfo) o;
		// All ten fields must match; Objects.equals treats two nulls as equal, so mappings with
		// the same unset fields still compare equal.
		return direction == m.direction && Objects.equals(srcRole, m.srcRole) && Objects.equals(sourceBox, m.sourceBox)
			&& Objects.equals(sourceLSS, m.sourceLSS) && Objects.equals(tgtRole, m.tgtRole)
			&& Objects.equals(targetBox, m.targetBox) && Objects.equals(targetLSS, m.targetLSS)
			&& Objects.equals(session, m.session) && Objects.equals(copyType, m.copyType)
			&& Objects.equals(consistencyGrpName, m.consistencyGrpName);
	}

	@Override
	public int hashCode() {
		// Hashes only boxes, LSSs and session; equal objects agree on these, so the hash stays
		// consistent with equals. Two mappings that differ only in copy type share a hash but are
		// not equal.
		return Objects.hash(sourceBox, sourceLSS, targetBox, targetLSS, session);
	}

	@Override
	public String toString() {
		// Direction is not printed, so two mappings differing only in direction give the same
		// text; null fields print as "null".
		return sourceBox + " " + sourceLSS + " (" + srcRole + ") -> " + targetBox + " " + targetLSS + " (" + tgtRole
			+ ") " + session + " " + copyType + " " + consistencyGrpName;
	}
}
