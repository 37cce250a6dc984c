package com.ibm.storage.ess.ni.agent.sfiserver;
import com.ibm.storage.ess.logging.SmartLogger;
import com.ibm.storage.ess.ni.agent.cache.NIAgentCache;
import com.ibm.storage.ess.ni.agent.common.NIConfigServiceAgent;
import com.ibm.storage.ess.ni.agent.common.NIQueryVolSerAgent;
import com.ibm.storage.ess.ni.agent.common.convert.domain.NIESSConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIAuxVolumeConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIExtentPoolConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIRankConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIVirtualRankConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIVolumeGroupConverter;
import com.ibm.storage.ess.ni.agent.sfiserver.ci.NICpssddInterface;
import com.ibm.storage.ess.ni.agent.sfiserver.common.NIOutstandingRequestTable;
import com.ibm.storage.ess.ni.agent.sfiserver.common.NIPabsByteOS;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIQueryVolumeHostAccessResultBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.fb.NIFbIoctlLunHard;
import com.ibm.storage.ess.ni.agent.sfiserver.fb.NIQueryVolumeHARDResultBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.fb.NIQueryVolumeHARDResultRangeBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.fb.NIVolumeHARDResultBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.utility.NIByteArrayServices;
import com.ibm.storage.ess.ni.application.resource.NIAuxVolume;
import com.ibm.storage.ess.ni.application.resource.NIVolumeHARDData;
import com.ibm.storage.ess.ni.application.results.NIConfigCreatedResult;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIExtentSummaryAuxVolResult;
import com.ibm.storage.ess.ni.application.results.NIExtentUsageVRResult;
import com.ibm.storage.ess.ni.application.results.NIFbHARDExtent;
import com.ibm.storage.ess.ni.application.results.NIQueryLICFeatureKeysResult;
import com.ibm.storage.ess.ni.application.results.NIQueryRankExtentsAuxVolResult;
import com.ibm.storage.ess.ni.application.results.NIQueryVolumeGroupResult;
import com.ibm.storage.ess.ni.application.results.NIQueryVolumeHARDResult;
import com.ibm.storage.ess.ni.application.results.NIQueryVolumeHostAccessResult;
import com.ibm.storage.ess.ni.application.results.NIQueryVolumeSerialResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIAuxVolumeID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import com.ibm.storage.ess.ni.identifiers.NIVirtualRankID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.iou.NIEscrow;
import com.ibm.storage.ess.ni.iou.NIEscrowFactory;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIConfigResultImpl;
import com.ibm.storage.ess.ni.results.NIExtentSummaryAuxVolResultImpl;
import com.ibm.storage.ess.ni.results.NIExtentUsageVRResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryLICFeatureKeysResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryRankExtentsAuxVolResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryVolumeGroupResultImpl;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The NILogicalConfigurationServiceAgent implements the
 * {@link com.ibm.storage.ess.ni.services.NILogicalConfigurationService}
 * interface.
 */
public class NILogicalConfigurationServiceAgent extends NIConfigServiceAgent
		implements NILogicalConfigurationService {

	private static final SmartLogger logger = new SmartLogger(
			NILogicalConfigurationServiceAgent.class, false);

	/**
	 * Requests are sent through ci only after they are registered in ort under their request ID.
	 */
	private NICpssddInterface ci;
	private NIOutstandingRequestTable ort;

	private static int id = 0;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIQueryLICFeatureKeysResult queryFeatureKeys(final NIESSID essID)
			throws NIServerException {

		final NIESSConverter converter = new NIESSConverter();

		final NIQueryLICFeatureKeysResult result = (NIQueryLICFeatureKeysResult) this
				.executeQueryAction("IBM.EssStorageFacilityImage", essID,
						converter, "queryLICFeatureKeys",
						converter.toQueryLICFeatureKeysAction(),
						NIQueryLICFeatureKeysResultImpl.class);

		// The marker flag is set only on the Impl result type. Any other result is returned
		// unchanged.
		if (result instanceof NIQueryLICFeatureKeysResultImpl) {

			// report whether the noLIC marker file exists
			final File f = new File("/var/adm/searas/config/noLIC");
			// Only whether the marker file exists is reported; its contents are never read.
			final boolean exists = f.exists();
			((NIQueryLICFeatureKeysResultImpl) result).setNoLICExisted(exists);
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult getVolumeGroups(final NIVolumeID volumeID)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		final NIVolumeGroupConverter converter = new NIVolumeGroupConverter();

		NIQueryVolumeGroupResult result = (NIQueryVolumeGroupResult) this
				.executeQueryClassAction("IBM.EssVolumeGroup",
						volumeID.getESS(), converter, "queryVolumeGroups",
						converter.toQueryVolumeGroupsVolumes(volumeID),
						NIQueryVolumeGroupResultImpl.class);

		if (result.getCode() != 0) {
			// A nonzero code gives an unsuccessful result with a null resource list, and the code
			// is carried through.
			return new NIConfigQueryResultImpl(null, false, result.getCode());
		} else if (result.getVolumeGroupIDs().length == 0) {
			// Having no volume groups is a success with an empty list, not a failure.
			return new NIConfigQueryResultImpl(new Vector(), true,
					result.getCode());
		} else {
			// The overload that takes the IDs fetches the group objects themselves.
			return getVolumeGroups(result.getVolumeGroupIDs());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIQueryVolumeHostAccessResult[] queryVolumeHostAccessInfo(
			final NIVolumeID[] volumeIDs) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {

		final NIEscrow iou = NIEscrowFactory
				.getRealIouEscrow(NIQueryVolumeHostAccessResult.class);

		final Integer requestID = this.ort.getNIRequestID()
				.generateRequestID();

		// Set up the appropriate holder information
		final int count = volumeIDs.length;
		final NIQueryVolumeHostAccessResultBuilder builder = new NIQueryVolumeHostAccessResultBuilder(
				volumeIDs);
		final byte[] esni_tag_id = new byte[16];

		// The entry is stored before any batch is sent, so a reply to requestID always finds its
		// builder and escrow. Every batch shares this one requestID and builder, so all replies
		// collect into a single result.
		this.ort.storeOutstandingRequest(requestID, iou, builder, 120000L);

		NIPabsByteOS readBuf;
		// There is no increment here because the inner loop advances i. Volumes go out in batches
		// of at most 32, so 70 volumes are sent as 32, 32 and 6.
		for (int i = 0; i < count;) {
			readBuf = new NIPabsByteOS(247, requestID.intValue());

			// at most 32 volumes are sent per request
			final int end = count - i >= 32 ? 32 : count - i;
			for (int j = 0; j < end; j++, i++) {
				final int lss = volumeIDs[i].getLSS().getLSSNumber();
				final int lun = volumeIDs[i].getVolNumber();

				final byte[] ccw = this
						.createCCWforVolumeHostAccessQuery(volumeIDs[i]);
				// The tag holds the volume's position in the whole input array, not in the batch,
				// so the 35th volume is tagged 34 in the second batch.
				NIByteArrayServices.storeNumberIntoCCW(esni_tag_id, 0, 4, i);

				// The second argument counts down within a batch, from end to 1; for a batch of 6
				// it passes 6, 5, 4, 3, 2, 1.
				readBuf.addPabiArray(ccw, end - j, ccw.length, lss, lun,
						esni_tag_id);
			}

			this.ci.sendRequest(readBuf.toByteArray());
			readBuf.closeOS();
		}

		// The whole query yields one combined result, returned as a one-element array. With an
		// empty input no request is sent, but the escrow is still awaited.
		final NIQueryVolumeHostAccessResult[] r = new NIQueryVolumeHostAccessResult[1];
		r[0] = (NIQueryVolumeHostAccessResult) iou.issueIou();
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIQueryVolumeSerialResult queryVolumeSerial(
			final NILSSID lssID) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// The query is handed to the shared serial-number agent.
		return NIQueryVolSerAgent.queryVolumeSerial(lssID);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIQueryVolumeHARDResult[] queryVolumeHARD(final NIVolumeID[] volumeIDs)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		final NIQueryVolumeHARDResultBuilder builder = new NIQueryVolumeHARDResultBuilder(
				volumeIDs);

		final Integer requestID = this.ort.getNIRequestID()
				.generateRequestID();

		final NIFbIoctlLunHard hard = new NIFbIoctlLunHard();
		// The request ID travels in the ioctl as its tag, so replies can be matched back to the
		// stored entry.
		hard.essniTagID = requestID;

		final NIEscrow iou = NIEscrowFactory
				.getRealIouEscrow(NIQueryVolumeHARDResult.class);

		this.ort.storeOutstandingRequest(requestID, iou, builder, 60000L);

		// Iterate over all volumes to perform the query
		for (int i = 0; i < volumeIDs.length; i++) {
			// The LSS and volume numbers are cut to their low 8 bits. A volume number of 0x1A3
			// would be sent as 0xA3.
			hard.lssNum = (byte) (volumeIDs[i].getLSS().getLSSNumber() & 0xff);
			hard.volNum = (byte) (volumeIDs[i].getVolNumber() & 0xff);
			// One NIFbIoctlLunHard is reused for every volume, and only lssNum and volNum change
			// between sends. All sends share requestID, so the builder gathers every reply under
			// one entry.
			this.ci.sendSyncRequest(3, hard);
		}

		final NIQueryVolumeHARDResult[] r = new NIQueryVolumeHARDResult[1];
		r[0] = (NIQueryVolumeHARDResult) iou.issueIou();
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIQueryVolumeHARDResult[] queryVolumeHARD(final NIVolumeID beginRange,
			final NIVolumeID endRange) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {

		final NILSSID beginIDLSS = beginRange.getLSS();
		final NILSSID endIDLSS = endRange.getLSS();

		final int beginLSS = beginIDLSS.getLSSNumber();
		final int endLSS = endIDLSS.getLSSNumber();

		final Vector lssvolList = new Vector();

		if (beginLSS == endLSS) {
			// simply working with one LSS
			buildVolRangeForLss(beginLSS, beginRange.getVolNumber(),
					endRange.getVolNumber(), lssvolList);
		} else {
			// working with multiple LSS

			// handle the beginning lss and walk to the end computing each one
			// and
			// accumulating the subset of volumes
			buildVolRangeForLss(beginLSS, beginRange.getVolNumber(),
					NIAgentCache.CACHE.getLastVolNum(beginLSS), lssvolList);

			// LSSs strictly between the two endpoints are scanned from their first to their last
			// volume. For example, LSS 0x10 vol 0xF0 through LSS 0x12 vol 0x05 scans 0x10 from
			// 0xF0 to its last volume, all of 0x11, then 0x12 from its first volume to 0x05.
			for (int i = beginLSS + 1; i < endLSS; i++) {
				buildVolRangeForLss(i, NIAgentCache.CACHE.getFirstVolNum(i),
						NIAgentCache.CACHE.getLastVolNum(i), lssvolList);
			}
			// now take care of the end LSS
			buildVolRangeForLss(endLSS, NIAgentCache.CACHE.getFirstVolNum(endLSS),
					endRange.getVolNumber(), lssvolList);
		}

		// see if we have any volumes that we will be querying on
		if (lssvolList.size() > 0) {
			// now build up the range result builder
			final NIQueryVolumeHARDResultRangeBuilder builder = new NIQueryVolumeHARDResultRangeBuilder(
					beginRange, endRange, lssvolList.size());

			final Integer requestID = this.ort.getNIRequestID()
					.generateRequestID();

			final NIEscrow iou = NIEscrowFactory
					.getRealIouEscrow(NIQueryVolumeHARDResult.class);

			// This is registered only when at least one volume qualified. An empty list sends
			// nothing, stores nothing and returns null.
			this.ort.storeOutstandingRequest(requestID, iou, builder, 60000L);

			final NIFbIoctlLunHard hard = new NIFbIoctlLunHard();
			hard.essniTagID = requestID;

			byte[] buffer;
			// Iterate over all volumes to perform the query
			for (int i = 0; i < lssvolList.size(); i++) {
				buffer = (byte[]) lssvolList.get(i);
				// These list entries are the {lss, volume} byte pairs built by
				// buildVolRangeForLss, so no further masking is needed.
				hard.lssNum = buffer[0];
				hard.volNum = buffer[1];
				this.ci.sendSyncRequest(3, hard);
			}

			// set up the return result
			final NIQueryVolumeHARDResult[] r = new NIQueryVolumeHARDResult[1];
			r[0] = (NIQueryVolumeHARDResult) iou.issueIou();
			return r;
		} else {
			logger.debug_general("no volumes for this cluster");
		}
		return null;
	}

	/**
	 * Adds every existing volume in the given range of a locally owned LSS
	 * to the list as a {lss, volume} byte pair.
	 * 
	 * @param lssNum
	 * @param beginVolNum
	 * @param endVolNum
	 * @param lssvolList
	 */
	private void buildVolRangeForLss(final int lssNum, final int beginVolNum,
			final int endVolNum, final Vector lssvolList) {

		/* if we own the LSS let's see if the volume exists in it */
		if (NIAgentCache.CACHE.exists(lssNum) && NIAgentCache.CACHE.isLocallyOwned(lssNum)) {

			// Both bounds are inclusive. If beginVolNum is greater than endVolNum, nothing is
			// added.
			for (int i = beginVolNum; i <= endVolNum; i++) {
				if (NIAgentCache.CACHE.exists(lssNum, i)) {
					final byte[] buffer = new byte[2];
					// Only the low 8 bits of the LSS and volume numbers are kept.
					buffer[0] = (byte) (lssNum);
					buffer[1] = (byte) (i);
					lssvolList.add(buffer);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigResult[] applyVolumeHARD(final NIVolumeHARDData[] hardToApplyData)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		final NIVolumeHARDResultBuilder builder = new NIVolumeHARDResultBuilder(
				hardToApplyData);

		final Integer requestID = this.ort.getNIRequestID()
				.generateRequestID();

		final NIFbIoctlLunHard hard = new NIFbIoctlLunHard();
		// These format and length fields stay the same for every volume in this call. Only the
		// LSS, volume and extent fields are rewritten per volume.
		hard.extentFormat = 1;
		hard.extentSpecificationLen = 24;
		hard.essniTagID = requestID;

		final NIEscrow iou = NIEscrowFactory
				.getRealIouEscrow(NIConfigResult.class);

		this.ort.storeOutstandingRequest(requestID, iou, builder, 60000L);

		// Iterate over all volumes to apply the HARD extents
		for (int i = 0; i < hardToApplyData.length; i++) {
			final NIVolumeID id = (NIVolumeID) hardToApplyData[i].getID();
			hard.lssNum = (byte) (id.getLSS().getLSSNumber() & 0xff);
			hard.volNum = (byte) (id.getVolNumber() & 0xff);
			final Vector hards = hardToApplyData[i].getHARDList();

			// Getting the HARD list for a volume
			// we have an array of 32 of these extent entries
			int index = hards.size();
			// The copy below is limited to the first 32 entries of the list.
			if (index > 32) {
				index = 32;
			}

			// Convert all extent entries for this volume over and fire the
			// request.
			for (int j = 0; j < index; j++) {
				hard.hardExtents[j] = (NIFbHARDExtent) hards.get(j);
			}
			hard.numExtents = (short) hards.size();
			// The data length is the extent count times the 24-byte extent specification; 3
			// extents give 72.
			hard.extentDataLen = hard.numExtents * hard.extentSpecificationLen;
			this.ci.sendSyncRequest(2, hard);
		}

		final NIConfigResult[] r = new NIConfigResult[1];
		r[0] = (NIConfigResult) iou.issueIou();
		return r;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigCreatedResult[] createAuxVolumes(final NIAuxVolume[] aVols)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		final NIConfigCreatedResult[] results = new NIConfigCreatedResult[aVols.length];
		final NIAuxVolumeConverter converter = new NIAuxVolumeConverter();

		// Volumes are created one at a time in input order, and results[i] matches aVols[i]. An
		// exception stops the loop, and the remaining volumes are not attempted.
		for (int i = 0; i < aVols.length; i++) {
			results[i] = this.executeCreate("IBM.EssAuxiliaryVolume",
					aVols[i], converter);
		}

		return results;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigResult[] deleteAuxVolumes(final NIAuxVolumeID[] aVolIDs)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		final NIConfigResult[] results = new NIConfigResult[aVolIDs.length];

		for (int i = 0; i < aVolIDs.length; i++) {
			// A null ID makes no server call and yields a successful result with code 0. This
			// keeps results aligned index for index with aVolIDs.
			if (aVolIDs[i] != null) {
				results[i] = this.executeDelete("IBM.EssAuxiliaryVolume",
						aVolIDs[i], new NIAuxVolumeConverter());
			} else {
				results[i] = new NIConfigResultImpl(aVolIDs[i], true, 0L);
			}
		}

		return results;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult getAuxVolumes(final NIESSID essID)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		return this.executeQuery("IBM.EssAuxiliaryVolume", null,
				new NIAuxVolumeConverter());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult getAuxVolumes(final NIAuxVolumeID[] ids)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		return this.executeQuery("IBM.EssAuxiliaryVolume", createIdQueryString(
				ids, new NIAuxVolumeConverter()), new NIAuxVolumeConverter());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult getAuxVolumes(final NIExtentPoolID[] ids)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		return this.executeQuery("IBM.EssAuxiliaryVolume", createIdQueryString(
				ids, new NIExtentPoolConverter()), new NIAuxVolumeConverter());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigResult[] modifyAuxVolumes(final NIAuxVolume[] aVols)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		final NIConfigResult[] results = new NIConfigResult[aVols.length];
		// Each volume is modified separately, and results[i] matches aVols[i].
		for (int i = 0; i < aVols.length; i++) {
			results[i] = this.executeModify("IBM.EssAuxiliaryVolume",
					aVols[i], new NIAuxVolumeConverter());
		}
		return results;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult getVirtualRanks(final NIESSID essID)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		return this.executeQuery("IBM.EssVirtualRank", null,
				new NIVirtualRankConverter());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult getVirtualRanks(final NIVirtualRankID[] ids)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		return this.executeQuery("IBM.EssVirtualRank", createIdQueryString(
				ids, new NIVirtualRankConverter()), new NIVirtualRankConverter());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult queryAuxVolumes(final NIRankID id)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		final NIRankConverter converter = new NIRankConverter();
		return (NIConfigQueryResult) this.executeQueryAction("IBM.EssRank", id,
				converter, "queryAuxiliaryVolumes",
				converter.toQueryAuxVolumesAction(),
				NIConfigQueryResultImpl.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult queryVolumes(final NIVirtualRankID id)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		final NIVirtualRankConverter converter = new NIVirtualRankConverter();
		return (NIConfigQueryResult) this.executeQueryAction(
				"IBM.EssVirtualRank", id, converter, "queryLogicalVolumes",
				converter.toQueryVolumesAction(), NIConfigQueryResultImpl.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult queryVolumes(final NIVirtualRankID[] ids)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		final List vols = new ArrayList();
		NIConfigQueryResult result;
		for (int i = 0; i < ids.length; i++) {
			result = this.queryVolumes(ids[i]);

			// The first unsuccessful rank ends the query. Its result is returned as is, and
			// volumes gathered from earlier ranks are discarded.
			if (!result.isSuccessful()) {
				return result;
			} else {
				vols.addAll(result.getResourceList());
			}
		}
		// With an empty ids array, this returns a successful empty list.
		return new NIConfigQueryResultImpl(vols, true, 0L);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIQueryRankExtentsAuxVolResult queryRankExtentsAuxVol(final NIAuxVolumeID id)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		final NIAuxVolumeConverter converter = new NIAuxVolumeConverter();
		return (NIQueryRankExtentsAuxVolResult) this.executeQueryAction(
				"IBM.EssAuxiliaryVolume", id, converter, "queryRankExtents",
				converter.toQueryRankExtentsAction(),
				NIQueryRankExtentsAuxVolResultImpl.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIExtentSummaryAuxVolResult[] queryExtentSummaryAuxVol(
			final NIAuxVolumeID[] ids) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {

		final NIAuxVolumeConverter converter = new NIAuxVolumeConverter();
		final NIExtentSummaryAuxVolResult[] results = new NIExtentSummaryAuxVolResult[ids.length];

		// Each ID is queried on its own, and results[i] matches ids[i].
		for (int i = 0; i < ids.length; i++) {
			results[i] = (NIExtentSummaryAuxVolResult) this
					.executeQueryAction("IBM.EssAuxiliaryVolume", ids[i],
							converter, "queryExtentSummary",
							converter.toQueryExtentSummaryAction(),
							NIExtentSummaryAuxVolResultImpl.class);
		}

		return results;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIExtentUsageVRResult[] queryExtentUsageVR(final NIVirtualRankID[] ids)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		final NIExtentUsageVRResult[] results = new NIExtentUsageVRResult[ids.length];

		// Each virtual rank gets its own query through the private single-ID overload below, and
		// results[i] matches ids[i].
		for (int i = 0; i < ids.length; i++) {
			results[i] = this.queryExtentUsageVR(ids[i]);
		}

		return results;
	}

	/**
	 * Runs the queryExtentUsage action for one virtual rank.
	 */
	private NIExtentUsageVRResult queryExtentUsageVR(final NIVirtualRankID id)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		final NIVirtualRankConverter converter = new NIVirtualRankConverter();
		return (NIExtentUsageVRResult) this.executeQueryAction(
				"IBM.EssVirtualRank", id, converter, "queryExtentUsage",
				converter.toQueryExtentUsageAction(),
				NIExtentUsageVRResultImpl.class);
	}
}
