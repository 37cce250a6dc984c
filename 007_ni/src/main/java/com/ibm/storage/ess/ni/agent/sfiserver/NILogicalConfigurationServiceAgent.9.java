package com.ibm.storage.ess.ni.agent.sfiserver;
import com.ibm.storage.ess.logging.SmartLogger;
import com.ibm.storage.ess.ni.agent.common.NIConfigServiceAgent;
import com.ibm.storage.ess.ni.agent.common.convert.domain.NIESSConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIExtentPoolConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIRankConverter;
import com.ibm.storage.ess.ni.agent.common.convert.physical.NIDDMConverter;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.application.resource.NIEGCertDetails;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroup;
import com.ibm.storage.ess.ni.application.resource.NIEncyptionGroupCertType;
import com.ibm.storage.ess.ni.application.resource.NIExtentPool;
import com.ibm.storage.ess.ni.application.resource.NIKeyServerProtocol;
import com.ibm.storage.ess.ni.application.resource.NIRank;
import com.ibm.storage.ess.ni.application.resource.NIStorageDeviceFRU;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIQueryEncryptionGroupsResult;
import com.ibm.storage.ess.ni.application.results.NISefcStorageConfigResult;
import com.ibm.storage.ess.ni.ca.sestg.NISefcStorage;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.option.NIEncryptionGroupCertificateUpdate;
import com.ibm.storage.ess.ni.option.NIEncryptionGroupDeactivate;
import com.ibm.storage.ess.ni.option.NIEncryptionGroupOption;
import com.ibm.storage.ess.ni.option.NIEncryptionGroupRelable;
import com.ibm.storage.ess.ni.resource.NIESSImpl;
import com.ibm.storage.ess.ni.resource.NIEncryptionGroupImpl;
import com.ibm.storage.ess.ni.results.NIConfigResultImpl;
import com.ibm.storage.ess.ni.results.NIDeviceCertificateResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryEncryptionGroupsResultImpl;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * This agent turns encryption group requests into actions and queries on
 * IBM.EssStorageFacilityImage, and fills group results with counts from the segment pool, rank and
 * DDM resources.
 */
public class NILogicalConfigurationServiceAgent extends NIConfigServiceAgent implements NILogicalConfigurationService {

	private static final SmartLogger logger = new SmartLogger(
			NILogicalConfigurationServiceAgent.class, false);

	private static int id = 0;

	/**
	 * Deletes the encryption group component from the ESS. If an array of
	 * NIEncryptionGroupOption is specified, only the first NIEncryptionGroupOption
	 * will be used; others will be ignored.
	 * 
	 * @param egID an encryption group ID
	 * @param options a delete encryption group option array, only the first
	 *                option will be used
	 * @result a result containing a success value.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIConfigResult deleteEncryptionGroup(NIEncryptionGroupID egID, NIEncryptionGroupOption[] options)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// The null check must come before getID and getESS are called on the ID.
		if ((egID == null)) {
			// a null input ID, return an invalid input param error
			return new NIConfigResultImpl(null, false, -1099694077L);
		}
		// IDs up to 16 are accepted without a server call. Anything higher is rejected before any
		// query runs.
		if (egID.getID() > 16) {
			// ID beyond the number of encryption groups supported, return an
			// encryption group not supported error
			return new NIConfigResultImpl(egID, false, -1099632604L);
		}

		NIEncryptionGroupOption deactiveOption = null;
		if (options == null) {
			deactiveOption = NIEncryptionGroupDeactivate.Option;
		} else {
			// Only the first element is read. Later elements are ignored.
			deactiveOption = (NIEncryptionGroupOption) options[0];
		}

		NIESSConverter converter = new NIESSConverter();

		// The group is queried first to learn its key server protocol. If the query fails or does
		// not return exactly one group, the deactivate option is passed on unchanged.
		NIQueryEncryptionGroupsResult queryResults = getEncryptionGroups(
				new NIEncryptionGroupID[] { egID });
		NIEncryptionGroup queryredEG = null;
		if (queryResults.isSuccessful() && queryResults.getEncryptionGroups().size() == 1) {
			queryredEG = (NIEncryptionGroup) queryResults.getEncryptionGroups().get(0);

			// for an IPP encryption group the default deactivate option is not passed
			// on, that is, it becomes null.
			if ((queryredEG.getGroupProtocol() == NIKeyServerProtocol.IPP)
					&& (deactiveOption == NIEncryptionGroupDeactivate.Option)) {
				deactiveOption = null;
			}

		}

		NIConfigResult result = executeAction("IBM.EssStorageFacilityImage", egID.getESS(), converter,
				"deleteEncryptionGroup",
				converter.toDeleteEncryptionGroupAction(egID, deactiveOption));

		// The delete result is rebuilt around egID, keeping the server's success flag and code.
		return new NIConfigResultImpl(egID, result.isSuccessful(), result.getCode());
	}

	/**
	 * Deletes the encryption group component from the ESS using the default
	 * deactivate option.
	 * 
	 * @param egID an encryption group ID
	 * @result a result containing a success value.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIConfigResult deleteEncryptionGroup(NIEncryptionGroupID egID)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// Null options select the default deactivate option, which is then dropped for IPP groups.
		return deleteEncryptionGroup(egID, null);
	}

	/**
	 * Update both primary and secondary label with a specified encryption group.
	 * 
	 * @param egID           an encryption group ID.
	 * @param primaryLabel   a String, the primary label to be set for an encryption
	 *                       group
	 * @param secondaryLabel a String, the secondary label to be set for an
	 *                       encryption group
	 * @result an NIConfigResult containing a success value.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIConfigResult relabelEncryptionGroup(NIEncryptionGroupID egID, String primaryLabel,
			String secondaryLabel) throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		return relabelEncryptionGroup(egID, primaryLabel, secondaryLabel, null);
	}

	/**
	 * Update both primary and secondary label with a specified encryption group.
	 * If an array of NIEncryptionGroupOption is specified, these
	 * NIEncryptionGroupOptions will be used.
	 * 
	 * @param egID           an encryption group ID.
	 * @param primaryLabel   a String, the primary label to be set for an encryption
	 *                       group
	 * @param secondaryLabel a String, the secondary label to be set for an
	 *                       encryption group
	 * @param options        an array of NIEncryptionGroupOptions to select options
	 * @result an NIConfigResult containing a success value.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIConfigResult relabelEncryptionGroup(NIEncryptionGroupID egID, String primaryLabel,
			String secondaryLabel, NIEncryptionGroupOption[] options) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
		// A null certificate type is replaced with IBM only when the first option is a certificate
		// update.
		return relabelEncryptionGroup(egID, primaryLabel, secondaryLabel, options, null);
	}

	/**
	 * Update both primary and secondary label with the specified encryption group.
	 * If an array of NIEncryptionGroupOption is specified, these
	 * NIEncryptionGroupOptions will be used.
	 * 
	 * @param egID           an encryption group ID.
	 * @param primaryLabel   a String, the primary label to set for the encryption
	 *                       group
	 * @param secondaryLabel a String, the secondary label to set for the encryption
	 *                       group
	 * @param options        an array of NIEncryptionGroupOptions to select options
	 * @param type           an NIEncryptionGroupCertType to select the certificate
	 *                       type
	 * @result an NIConfigResult containing a success value.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIConfigResult relabelEncryptionGroup(NIEncryptionGroupID egID, String primaryLabel,
			String secondaryLabel, NIEncryptionGroupOption[] options, NIEncyptionGroupCertType type)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {

		if ((egID == null)) {
			// null input ID, return an invalid input param error
			return new NIConfigResultImpl(null, false, -1099694077L);
		}
		if (egID.getID() > 16) {
			// ID beyond the number of encryption groups supported, return an
			// encryption group not supported error
			return new NIConfigResultImpl(egID, false, -1099632604L);
		}

		NIQueryEncryptionGroupsResult queryResults = getEncryptionGroups(
				new NIEncryptionGroupID[] { egID });
		NIEncryptionGroup existingEG = null;
		if (!queryResults.isSuccessful() || queryResults.getEncryptionGroups().size() != 1) {
			// This code is checked before the list size, so a query that reports missing
			// encryption support gets the not-supported result even though it also returned no
			// group.
			if (queryResults.getCode() == -1106046970) {
				(logger).error("querying the existing labels failed, encryption not supported");
				return new NIConfigResultImpl(egID, false, -1106046948L);
			} else if (queryResults.getEncryptionGroups().size() != 1) {
				(logger).error("couldn't query the given encryption group, ID must be invalid");
				return new NIConfigResultImpl(egID, false, -1106046947L);
			} else {
				(logger).error("unable to successfully query the encryption group, reason code is "
						+ queryResults.getCode() + ", returning error result");
				return new NIConfigResultImpl(egID, false, -1099688139L);
			}
		}

		existingEG = (NIEncryptionGroup) queryResults.getEncryptionGroups().get(0);
		NIKeyServerProtocol protocol = existingEG.getGroupProtocol();
		// KMIP groups take no key labels. Null and empty labels both count as none, and both are
		// sent as empty strings.
		if (protocol == NIKeyServerProtocol.KMIP) {
			if (((primaryLabel != null) && (primaryLabel.length() != 0))
					|| ((secondaryLabel != null) && (secondaryLabel.length() != 0))) {

				(logger).error("For KMIP encryption group, cannot specify key label.");

				return new NIConfigResultImpl(egID, false, -1106046954L);
			} else {
				primaryLabel = "";
				secondaryLabel = "";
			}
		} else { // non-KMIP groups use primary/secondary labels
			// When both labels are null, the group's current labels are reused, so a call that
			// only changes options keeps the existing labels.
			if ((primaryLabel == null) && (secondaryLabel == null)) {
				primaryLabel = existingEG.getKeyLabel();
				secondaryLabel = existingEG.getSecondaryKeyLabel();
			}
			// A missing secondary label copies the primary. This path skips the equality check
			// below, so both labels may end up the same.
			if (secondaryLabel == null) {
				secondaryLabel = primaryLabel;
			} else {
				// An explicit secondary label equal to the primary is rejected. This also happens
				// when both labels were null and the group's current labels are already equal. A
				// null primary with a non-null secondary passes, because equals(null) is false.
				if (secondaryLabel.equals(primaryLabel)) {
					return new NIConfigResultImpl(egID, false, -1099688140L);

				}
			}
		}

		NIESSConverter converter = new NIESSConverter();

		NIEncryptionGroupOption relabelOption = null;
		NIEncryptionGroupOption inactiveOption = null;
		// With no options array, the default relabel and deactivate options are used, and the type
		// is left as given.
		if (options == null) {
			relabelOption = NIEncryptionGroupRelable.Option;
			inactiveOption = NIEncryptionGroupDeactivate.Option;
		} else {
			relabelOption = (NIEncryptionGroupOption) options[0];
			// The certificate type defaults to IBM only for the certificate-update option. For any
			// other option it is passed on as given, possibly null.
			if (relabelOption instanceof NIEncryptionGroupCertificateUpdate) {

				if (type == null) { // default certificate type for the certificate update option
					type = NIEncyptionGroupCertType.IBM;
				}

			}

			// The second element, when present and non-null, is the deactivate option. A missing
			// or null second element falls back to the default.
			if (options.length > 1) {
				if (options[1] == null) {
					inactiveOption = NIEncryptionGroupDeactivate.Option;
				} else {
					inactiveOption = (NIEncryptionGroupOption) options[1];
				}
			} else {
				inactiveOption = NIEncryptionGroupDeactivate.Option;
			}

		}

		// for an IPP encryption group the default deactivate option is not passed
		// on, that is, it becomes null.
		if ((protocol == NIKeyServerProtocol.IPP) && (inactiveOption == NIEncryptionGroupDeactivate.Option)) {
			inactiveOption = null;
		}

		NIConfigResult result = executeAction("IBM.EssStorageFacilityImage", egID.getESS(), converter,
				"relabelEncryptionGroup", converter.toRelabelEncryptionGroupAction(egID, primaryLabel,
						secondaryLabel, relabelOption, type, inactiveOption));

		// The server's code is passed through unchanged, and the result carries the requested ID.
		return new NIConfigResultImpl(egID, result.isSuccessful(), result.getCode());
	}

	/**
	 * Modify the name of the encryption group specified.
	 * 
	 * @param egID           an encryption group ID
	 * @param encryptionName a String, the encryption name to be set for the
	 *                       encryption group specified in egID
	 * @result a result containing a success value.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIConfigResult modifyEncryptionGroupName(NIEncryptionGroupID egID, String encryptionName)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {

		// Unlike delete and relabel, this sends the action without first querying the group.
		NIESSConverter converter = new NIESSConverter();

		NIConfigResult result = executeAction("IBM.EssStorageFacilityImage", egID.getESS(), converter,
				"modifyEncryptionGroupName",
				converter.toModifyEncryptionGroupNameAction(egID, encryptionName));

		return new NIConfigResultImpl(egID, result.isSuccessful(), result.getCode());
	}

	/**
	 * This exports each group's device certificate and folds it into the group's existing
	 * certificate details, in place. A failed or unsuccessful export leaves that group as it was
	 * and moves on to the next. Groups without a details object are not given one.
	 */
	private void queryDetailCertInfo(NIQueryEncryptionGroupsResultImpl results) {
		List egList = results.getEncryptionGroups();
		if ((egList == null) || (egList.size() <= 0)) {
			return;
		}

		NIEncryptionGroupImpl eg;

		for (Iterator i = egList.iterator(); i.hasNext();) {

			eg = (NIEncryptionGroupImpl) i.next();

			NIESSConverter converter = new NIESSConverter();
			NIDeviceCertificateResultImpl deviceCertResult = null;

			try {
				deviceCertResult = (NIDeviceCertificateResultImpl) executeQueryAction(
						"IBM.EssStorageFacilityImage", eg.getID().getESS(), converter,
						"exportDeviceCertificate", converter
								.toExportDeviceCertificateAction((NIEncryptionGroupID) eg.getID(), ""),
						NIDeviceCertificateResultImpl.class);

				if ((deviceCertResult != null) && (deviceCertResult.isSuccessful())) {

					byte[] certBytes = deviceCertResult.getCertificate();

					NIEGCertDetails egCertDetails = eg.getEncryptionGroupCertDetails();
					if (egCertDetails != null) {
						egCertDetails.updateDetailsFromByte(certBytes, false);
					}

				}
			} catch (NIServerException e) {
				(logger).throwable(e);
			}

		}

	}

	/**
	 * This method gets the list of all encryption groups configured on the ESS,
	 * without leaving any out.
	 * 
	 * @param essID the ESS's ID
	 * @result one or more encryption groups IDs.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIQueryEncryptionGroupsResult getEncryptionGroupsAll(NIESSID essID)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		return getEncryptionGroupsAll(essID, false);
	}

	/*
	 * This method gets the list of all encryption groups configured on the ESS,
	 * without leaving any out.
	 * 
	 * @param essID the ESS's ID
	 * 
	 * @param getCertificateDetails flag to decide whether cert info should be
	 * queried
	 * 
	 * @result one or more encryption groups IDs.
	 * 
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 * the specified server is not currently available.
	 * 
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 * occurred on the specified server.
	 * 
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 * operation is not supported.
	 * 
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 * a server related authentication exception occurs.
	 */
	private NIQueryEncryptionGroupsResult getEncryptionGroupsAll(NIESSID essID,
			boolean getCertificateDetails) throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		NIESSConverter converter = new NIESSConverter();
		NIQueryEncryptionGroupsResultImpl results;

		results = (NIQueryEncryptionGroupsResultImpl) executeQueryAction("IBM.EssStorageFacilityImage",
				essID, converter, "queryEncryptionGroups", converter.toQueryEncryptionGroupsAction(),
				NIQueryEncryptionGroupsResultImpl.class);

		// If the group query itself fails, its result is returned unchanged, with no counts or PKR
		// times added.
		if (results.isSuccessful()) {
			if (getCertificateDetails) {
				queryDetailCertInfo(results);
			}

			// issue query action
			// build the selectString
			final String selectString = converter.toSelectString(essID);

			// try to get the ESS resources
			NIConfigQueryResult tempResult;

			// These are the only image properties read below. The supported count sizes the
			// per-group count arrays further down.
			String[] properties = { "storageFacilityImageMTMS", "numEncryptionGroupsSupported",
					"encryptionGroupsLastSuccessfulPKR", "encryptionGroupsLastFailedPKR", };

			// filter: STORAGE_FACIILITY_IMAGE_ID = '<ID matching essID>'
			tempResult = executeQuery("IBM.EssStorageFacilityImage", selectString, properties, null, null,
					converter, NIMcSessionManager.localSession, false, false);

			// A failed image query is only logged. The group list is still returned, with the
			// supported count and PKR times left as the group query set them.
			if (tempResult.isSuccessful()) {
				// recall the result list only has 1 ESS object in the list
				if (tempResult.getResourceList().size() > 0) {

					NIESSImpl essResource = (NIESSImpl) tempResult.getResourceList().get(0);

					int numberOfEncryptionGroupsSupported = essResource
							.getNumberOfEncryptionGroupsSupported();
					results.setNumberOfEncryptionGroupsSupported(numberOfEncryptionGroupsSupported);
					// Encryption counts as supported exactly when the image reports a nonzero
					// number of supported groups.
					results.setEncryptionSupported(numberOfEncryptionGroupsSupported != 0);

					String[][] egLastSuccessPKR = essResource.getEncryptionGroupsLastSuccessfulPKR();

					String[][] egLastFailedPKR = essResource.getEncryptionGroupsLastFailedPKR();

					for (Iterator it = results.getEncryptionGroups().iterator(); it.hasNext();) {

						NIEncryptionGroupImpl eghelper = (NIEncryptionGroupImpl) it.next();

						int ekmNum;
						long timestamp;
						Calendar time;
						int temp;

						// Each entry holds the encryption group ID, the key manager number and the
						// time in seconds. Null entries and entries without exactly 3 fields are
						// skipped. A non-numeric field makes parseInt throw NumberFormatException.
						if (egLastSuccessPKR != null) {

							for (int i = 0; i < egLastSuccessPKR.length; i++) {

								// each entry holds: encryption group ID, key manager number, time in seconds
								if (((egLastSuccessPKR[i] != null) && (egLastSuccessPKR[i].length == 3))
										&& (eghelper.getEncryptionGroupID() == Integer
												.parseInt(egLastSuccessPKR[i][0]))) {
									ekmNum = Integer.parseInt(egLastSuccessPKR[i][1]);

									timestamp = Long.parseLong(egLastSuccessPKR[i][2]);

									time = Calendar.getInstance(TimeZone.getDefault());

									// The key manager entry carries whole seconds, while Calendar
									// takes milliseconds, so 1000 seconds becomes 1000000 ms.
									time.setTimeInMillis(timestamp * 1000L);
									temp = eghelper.getEncryptionGroupsLastSuccessfulPKR().length;

									// The key manager number is 1-based. An array of length 2
									// accepts numbers 1 and 2, which go to slots 0 and 1. Any
									// larger number abandons the whole query.
									if (temp > (ekmNum - 1)) {
										eghelper.getEncryptionGroupsLastSuccessfulPKR()[(ekmNum - 1)] = time;
									} else {
										logger.error(
												"Failed to query encryption groups, the getEncryptionGroupsLastSuccessfulPKR length is not correct. length: "
														+ temp + " ekmNum: " + ekmNum);

										// This returns a fresh failed result with code 2 and no
										// groups, so everything gathered so far, including the
										// successful queryEncryptionGroups data, is discarded.
										return new NIQueryEncryptionGroupsResultImpl(null, false, 2L);
									}
								}
							}
						}
						if (egLastFailedPKR != null) {

							for (int i = 0; i < egLastFailedPKR.length; i++) {

								if (((egLastFailedPKR[i] != null) && (egLastFailedPKR[i].length == 3))
										&& (eghelper.getEncryptionGroupID() == Integer
												.parseInt(egLastFailedPKR[i][0]))) {
									ekmNum = Integer.parseInt(egLastFailedPKR[i][1]);

									timestamp = Long.parseLong(egLastFailedPKR[i][2]);

									time = Calendar.getInstance(TimeZone.getDefault());

									time.setTimeInMillis(timestamp * 1000L);

									temp = eghelper.getEncryptionGroupsLastFailedPKR().length;
									// The same 1-based rule applies as for the successful-PKR
									// times. A number past the array length fails the whole query.
									if (temp > (ekmNum - 1)) {
										eghelper.getEncryptionGroupsLastFailedPKR()[(ekmNum - 1)] = time;
									} else {
										logger.error(
												"Failed to query encryption groups, the getEncryptionGroupsLastFailedPKR length is not correct. length: "
														+ temp + " ekmNum: " + ekmNum);

										return new NIQueryEncryptionGroupsResultImpl(null, false, 2L);
									}
								}
							}
						}
					}

				} else {
					logger.error("Failed to query encryption groups, the resource list is empty.");
					// An empty image list fails the whole query with code 2 and no groups.
					return new NIQueryEncryptionGroupsResultImpl(null, false, 2L);
				}

			}

			else {

				logger.error(
						"Unable to query resource IBM.EssStorageFacilityImage about encryption groups information.");

			}

			// The arrays are sized supported + 1 so a group ID can index them directly. Slot 0
			// holds pools and ranks configured without encryption. With 4 groups supported, IDs 0
			// to 4 are valid indexes.
			int[] encryptionGroupPoolCount = new int[results
					.getNumberOfEncryptionGroupsSupported() + 1];
			int[] encryptionGroupRankCount = new int[results
					.getNumberOfEncryptionGroupsSupported() + 1];

			// 4) query extent pools for number of extent pools configured without
			// encryption and number of extent pools configured for each encryption group.
			int extentPoolsCount = 0;
			NIExtentPoolConverter extentPoolsConverter = new NIExtentPoolConverter();
			// With no select string, this counts every segment pool the local session returns, not
			// only those of essID.
			NIConfigQueryResult queryExtentPoolResult = executeQuery("IBM.EssSegmentPool", null,
					extentPoolsConverter, NIMcSessionManager.localSession, false, false);

			if (queryExtentPoolResult.isSuccessful()) {

				int numExtentPoolsWithoutEncryption = 0;
				int encryptionGroup;
				for (Iterator it = queryExtentPoolResult.getResourceList().iterator(); it.hasNext();) {

					NIExtentPool extentPool = (NIExtentPool) it.next();
					// This ID is used unchecked as an index into encryptionGroupPoolCount, so it
					// must lie between 0 and the supported group count.
					encryptionGroup = extentPool.getEncryptionGroupID().getID();

					if (encryptionGroup == 0) {
						numExtentPoolsWithoutEncryption++;
					}
					// A pool with ID 0 is counted both in numExtentPoolsWithoutEncryption and in
					// slot 0 of the array.
					encryptionGroupPoolCount[encryptionGroup] += 1;

				}

				results.setNumberOfExtentPoolsConfiguredWithoutEncryption(numExtentPoolsWithoutEncryption);

				// adding the count up
				extentPoolsCount += queryExtentPoolResult.getResourceList().size();

			} else {
				logger.error(
						"Unable to query resource IBM.EssSegmentPool about encryption groups information");

			}

			// 5) query ranks for number of ranks configured without encryption and number
			// of ranks configured for each encryption group.

			int ranksCount = 0;
			NIRankConverter rankConverter = new NIRankConverter();
			NIConfigQueryResult queryRankResult = executeQuery("IBM.EssRank", null, rankConverter,
					NIMcSessionManager.localSession, false, false);

			if (queryRankResult.isSuccessful()) {

				int numRanksWithoutEncryption = 0;
				int encryptionGroup;
				for (Iterator it = queryRankResult.getResourceList().iterator(); it.hasNext();) {

					NIRank rank = (NIRank) it.next();

					// As with pools, the rank's group ID indexes encryptionGroupRankCount directly
					// and must stay within its bounds.
					encryptionGroup = (rank.getEncryptionGroupID()).getID();

					if (encryptionGroup == 0) {

						numRanksWithoutEncryption++;
					}
					encryptionGroupRankCount[encryptionGroup] += 1;

				}

				results.setNumberOfRanksConfiguredWithoutEncryption(numRanksWithoutEncryption);

				ranksCount += queryRankResult.getResourceList().size();

			} else {
				logger.error("Unable to query resource IBM.EssRank about encryption groups information");

			}

			// 6) query noRanksOrExtentPoolsConfigured
			results.setNoRanksOrExtentPoolsConfigured((ranksCount + extentPoolsCount) == 0);

			// 7) query DDMS for encryption capable state
			NIConfigQueryResult queryDDMsResult = executeQuery("IBM.EssDDM", null, new NIDDMConverter(),
					NIMcSessionManager.localSession, false, false);
			if (queryDDMsResult.isSuccessful()) {

				boolean encrypting = false, nonEncrypting = false;
				for (Iterator it = queryDDMsResult.getResourceList().iterator(); it.hasNext();) {

					NIStorageDeviceFRU ddm = (NIStorageDeviceFRU) it.next();

					if (ddm.isDiskEncryptionSupported()) {
						encrypting = true;
						// These flags are only ever set to true here and are never cleared.
						results.setEncryptingDDMsInstalled(true);
					} else {
						nonEncrypting = true;
						results.setNonEncryptingDDMsInstalled(true);
					}

					// Once both kinds of DDM have been seen, neither flag can change any more, so
					// the rest of the list is skipped.
					if (encrypting && nonEncrypting) {
						break;
					}

				}

			} else {
				logger.error("Unable to query resource IBM.EssDDM about encryption groups information");
			}
			// These two values are set to false unconditionally, regardless of what the DDM query
			// found.
			results.setHeterogeneousDDMsSupported(false);
			results.setEncryptionIntermixAllowed(false);

			for (Iterator it = results.getEncryptionGroups().iterator(); it.hasNext();) {

				NIEncryptionGroupImpl eg = (NIEncryptionGroupImpl) it.next();

				int egID = eg.getEncryptionGroupID();

				// Each group takes its counts from the slot matching its own ID. Groups with no
				// pools or ranks read 0.
				eg.setNumberOfExtentPoolsConfigured(encryptionGroupPoolCount[egID]);

				eg.setNumberOfRanksConfigured(encryptionGroupRankCount[egID]);
			}

		} else { // queryEncryptionGroups action not successful

			logger.error(
					"Unable to execute queryEncryptionGroups action on resource IBM.EssStorageFacilityImage");
		}

		return results;
	}

	/**
	 * This method gets the list of encryption groups configured on the ESS,
	 * leaving out the groups in state 3 whose DRK state is 1.
	 * 
	 * @param essID the ESS's ID
	 * @result one or more encryption groups IDs.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server or the the ESS NI Server failed.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIQueryEncryptionGroupsResult getEncryptionGroups(NIESSID essID)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {

		// This path never fetches certificate details.
		NIQueryEncryptionGroupsResult results = getEncryptionGroupsAll(essID);

		if (results.isSuccessful()) {
			for (Iterator it = results.getEncryptionGroups().iterator(); it.hasNext();) {
				NIEncryptionGroupImpl group = (NIEncryptionGroupImpl) it.next();
				// Groups in state 3 whose DRK state is 1 are dropped from the returned list in
				// place. getEncryptionGroupsAll keeps them.
				if ((group.getState() == 3) && (group.getDRKState() == 1)) {
					it.remove();
				}
			}
		}
		return results;
	}

	/**
	 * This method gets the encryption groups configured on the ESS whose IDs are
	 * given in the input parameters.
	 * 
	 * @param egIDs an array of encryption groups IDs
	 * @result one or more encryption groups IDs.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIQueryEncryptionGroupsResult getEncryptionGroups(NIEncryptionGroupID[] egIDs)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		return getEncryptionGroups(egIDs, false);

	}

	@Override
	public NIQueryEncryptionGroupsResult getEncryptionGroups(NIEncryptionGroupID[] egIDs,
			boolean getCertificateDetails) throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		// Only the first ID is checked for null. Its ESS is used for the single query, and the
		// other IDs serve only to filter the returned groups.
		if ((egIDs == null) || (egIDs.length == 0) || (egIDs[0] == null)) {
			// null input ID, return an invalid input param error
			return new NIQueryEncryptionGroupsResultImpl(null, false, -1099694077L);
		}

		NIQueryEncryptionGroupsResult results = getEncryptionGroupsAll(egIDs[0].getESS(),
				getCertificateDetails);

		if (results.isSuccessful()) {
			// TreeSet.contains matches by the IDs' natural ordering through compareTo, not by
			// equals.
			TreeSet requestList = new TreeSet();

			// add every id in our list
			for (int i = 0; i < egIDs.length; i++) {
				requestList.add(egIDs[i]);
			}

			// only allow in our list
			for (Iterator it = results.getEncryptionGroups().iterator(); it.hasNext();) {
				NIEncryptionGroup group = (NIEncryptionGroup) it.next();
				if (!requestList.contains(group.getID())) {
					// Groups are removed from the returned list in place, so a requested ID with
					// no matching group simply produces no entry.
					it.remove();
				}
			}
		}

		return results;
	}

	@Override
	public NISefcStorageConfigResult[] createSefcStorageWithReptype(
			NISefcStorage[] sefc_repType_storages) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
		// This shares the same NISefcStorageAgent.createSefcStorage call as createSefcStorage.
		return NISefcStorageAgent.createSefcStorage(this, sefc_repType_storages);
	}

	@Override
	public NISefcStorageConfigResult[] createSefcStorage(NISefcStorage[] nISefcStorages)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		return NISefcStorageAgent.createSefcStorage(this, nISefcStorages);
	}

	@Override
	public NISefcStorageConfigResult[] modifySefcStorage(NISefcStorage[] nISefcStorages)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		return NISefcStorageAgent.modifySefcStorage(this, nISefcStorages);
	}

}
