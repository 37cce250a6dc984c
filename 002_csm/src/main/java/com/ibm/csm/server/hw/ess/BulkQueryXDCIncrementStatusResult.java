/*
 * Holds the increment status of each LSS in one Global Mirror session, gathered through the nested
 * builder and fixed at build time. The constructor copies the builder's map into a new
 * LinkedHashMap and wraps it unmodifiable, so the result keeps insertion order and later builder
 * calls cannot change it. The message key and inserts go to the HWCmdResult base.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.HWCmdResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCIncrementStatusResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The increment status (out-of-sync tracks) of each LSS of a Global Mirror session, keyed by the
 * LSS (a volume identification with volume 0).
 */
public class BulkQueryXDCIncrementStatusResult extends HWCmdResult {

	private static final long serialVersionUID = 1L;

	private final int sessionNumber;

	private final String sessionName;

	private final String sequenceName;

	private final Map<ESSVolumeIdentification, QueryXDCIncrementStatusResult> resultMap;

	private BulkQueryXDCIncrementStatusResult(BulkQueryXDCIncrementStatusResultBuilder builder) {
		super(builder.msgKey, builder.inserts);
		this.sessionNumber = builder.sessionNumber;
		this.sessionName = builder.sessionName;
		this.sequenceName = builder.sequenceName;
		// Copying before wrapping keeps the result apart from the builder's map: a builder used
		// again after build() changes only itself, and any attempt to modify the map from
		// getResultMap throws UnsupportedOperationException.
		this.resultMap = Collections.unmodifiableMap(new LinkedHashMap<ESSVolumeIdentification, QueryXDCIncrementStatusResult>(
				builder.results));
	}

	public int getSessionNumber() {
		return sessionNumber;
	}

	public String getSessionName() {
		return sessionName;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public Map<ESSVolumeIdentification, QueryXDCIncrementStatusResult> getResultMap() {
		return resultMap;
	}

	/**
	 * Gathers the results of the LSSs of a session.
	 */
	public static class BulkQueryXDCIncrementStatusResultBuilder {

		private int sessionNumber;

		private String sessionName;

		private String sequenceName;

		/**
		 * This message key applies unless msgKey() replaces it; the inserts likewise default to an
		 * empty array.
		 */
		private String msgKey = "IWNH1000I";

		private String[] inserts = new String[0];

		private final Map<ESSVolumeIdentification, QueryXDCIncrementStatusResult> results = new LinkedHashMap<ESSVolumeIdentification, QueryXDCIncrementStatusResult>();

		public BulkQueryXDCIncrementStatusResultBuilder sessionNumber(int sessionNumber) {
			this.sessionNumber = sessionNumber;
			return this;
		}

		public BulkQueryXDCIncrementStatusResultBuilder sessionName(String sessionName) {
			this.sessionName = sessionName;
			return this;
		}

		public BulkQueryXDCIncrementStatusResultBuilder sequenceName(String sequenceName) {
			this.sequenceName = sequenceName;
			return this;
		}

		public BulkQueryXDCIncrementStatusResultBuilder msgKey(String msgKey) {
			this.msgKey = msgKey;
			return this;
		}

		public BulkQueryXDCIncrementStatusResultBuilder inserts(String[] inserts) {
			this.inserts = inserts;
			return this;
		}

		public BulkQueryXDCIncrementStatusResultBuilder addResult(ESSVolumeIdentification lss, QueryXDCIncrementStatusResult result) {
			// put replaces the result stored under an equal LSS key but keeps that key's first
			// position in the order, so adding the same LSS twice leaves one entry.
			results.put(lss, result);
			return this;
		}

		/**
		 * Each call builds a new result from the builder's current state, and the builder stays
		 * usable afterwards.
		 */
		public BulkQueryXDCIncrementStatusResult build() {
			return new BulkQueryXDCIncrementStatusResult(this);
		}
	}
}
