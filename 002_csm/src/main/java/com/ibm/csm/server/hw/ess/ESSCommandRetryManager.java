package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.hw.results.ess.QuerySGCVolumesResult;
import com.ibm.csm.common.hw.results.ess.QuerySessionResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.ess.api.query.result.AsyncPPRCStatusResult;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Utility class used to validate sense data to detect if a CQ operation has
 * failed and warrants a redrive of the failed copy server operation.
 * Specific return codes are also checked.
 */
public class ESSCommandRetryManager
{
	public static final int DEFAULT_REDRIVE_COMMAND_SECONDS = 15;
	/**
	 * This value is used as seconds like the others, so the default 120 becomes a 120000 ms delay.
	 */
	public static final int DEFAULT_REDRIVE_COMMAND_MINUTES = 120;
	public static final int DEFAULT_REDRIVE_COMMAND_NOW = 1;
	
	public static final int[] RETRY_RETURN_CODES_SHORT_DELAY = new int[]
	{ 0xde, 0x08, 0x0104 };
	public static final byte[] NI_RETURN_CODE_PREFIX = new byte[]
	{ (byte)0xec, (byte)0xfe, (byte)0xdc, (byte)0xad };
	/**
	 * Derived from the array, so it always equals the prefix length, which is 4.
	 */
	public static final int NI_RETURN_CODE_PREFIX_LENGTH = NI_RETURN_CODE_PREFIX.length;


	/** Keys used as ByteArrayMatcher metadata to select the redrive delay */
	public static final Object REDRIVE_SHORT = "REDRIVE_SHORT";
	public static final Object REDRIVE_LONG = "REDRIVE_LONG";
	public static final Object REDRIVE_NONE = "REDRIVE_NONE";
	public static final Object REDRIVE_OTHER_CLUSTER = "REDRIVE_OTHER_CLUSTER"; 

	/**
	 * These delays are read once when the class loads, so later configuration changes have no
	 * effect on them.
	 */
	private static final int redriveCommandSeconds =
		CSMConfiguration.get("csm.server.retry.delay.short",
		DEFAULT_REDRIVE_COMMAND_SECONDS);
	private static final int redriveCommandMinutes =
		CSMConfiguration.get("csm.server.retry.delay.long",
		DEFAULT_REDRIVE_COMMAND_MINUTES);
	private static final int redriveCommandNow =
		CSMConfiguration.get("csm.server.retry.delay.none",
		DEFAULT_REDRIVE_COMMAND_NOW);
	
    public static final int[] RETRY_RETURN_CODES =
		new int[] {0x64,  0x65,  0x79,  0x78,  0x7a,  0x8c,  0x8d};


	/**
	 * Bytes to Match -> ReturnData; Find partial match.
	 * NI_RETURN_CODE_PREFIX followed by...
	 * 0x00 0x00 0x0f 0x20
	 * 0x00 0x00 0x0f 0x21
	 * 0x00 0x00 0x0f 0x0f
	 * 0xbe 0x74 0x00 0x07
	 * 0x00 0x00 0x0f 0x26
	 * The first matching entry wins.
	 */
	public static final ByteArrayMatcher[] NI_RETRY_RETURN_SENSE_MATCHERS
		= new ByteArrayMatcher[]
	{
		new ByteArrayMatcher(NI_RETURN_CODE_PREFIX, REDRIVE_SHORT).
			addMatches(new byte[]
			{
				0x00, 0x00, 0x0f, 0x20
			} , NI_RETURN_CODE_PREFIX_LENGTH),

		new ByteArrayMatcher(NI_RETURN_CODE_PREFIX, REDRIVE_LONG).
			addMatches(new byte[]
			{
				0x00, 0x00, 0x0f, 0x21
			}, NI_RETURN_CODE_PREFIX_LENGTH),

		new ByteArrayMatcher(NI_RETURN_CODE_PREFIX, REDRIVE_NONE).
			addMatches(new byte[]
			{
				0x00, 0x00, 0x0f, 0x0f
			} , NI_RETURN_CODE_PREFIX_LENGTH),

		/*
		 * Redrive on the other cluster; this matcher also requests a
		 * requery of the LSS configuration.
		 */
		new ClusterRedriveByteArrayMatcher(NI_RETURN_CODE_PREFIX,
		    REDRIVE_OTHER_CLUSTER).addMatches(new byte[]{(byte)0xbe, 0x74, 0x00, 0x07},
		    NI_RETURN_CODE_PREFIX_LENGTH),
		
		new ByteArrayMatcher(NI_RETURN_CODE_PREFIX, REDRIVE_SHORT).
			addMatches(new byte[]
			{
				0x00, 0x00, 0x0f, 0x26
			} , NI_RETURN_CODE_PREFIX_LENGTH),
	};
	

	/**
	 * Extend ByteArrayMatcher to indicate that will cause us to requery LSS config to recover
	 * HyperSwap.
	 *@see ByteArrayMatcher
	 */
	private static class ClusterRedriveByteArrayMatcher extends ByteArrayMatcher {
	  private ClusterRedriveByteArrayMatcher(byte[] bytesToMatch, Object metaData) {
	    super(bytesToMatch, metaData);
	  }

	  @Override
	  public boolean isQueryLSSConfig() {
      // Only instances created in this class exist, because the constructor is private.
      return true;
    }
	}
	
	/**
	 * Bytes to Match -> ReturnData; Find partial match and exception checks.
	 */
	public static final ByteArrayMatcher[] MC_RETRY_RETURN_SENSE_MATCHERS
		= new ByteArrayMatcher[]
	{
		/*
		 * 0x1d at position 25, 0xf0 at position 7 and
		 * not 0x00 at position 8.
		 */
		new ByteArrayMatcher(REDRIVE_SHORT).
			addMatch((byte)0x1d, 25).addMatch((byte)0xf0, 7).
			addNotMatch((byte)0x00, 8),

		/*
		 * 0x1e at position 25, 0xf0 at position 7 and
		 * not 0x00 at position 8.
		 */
		new ByteArrayMatcher(REDRIVE_LONG).
			addMatch((byte)0x1e, 25).addMatch((byte)0xf0, 7).
			addNotMatch((byte)0x00, 8),
	};


	/**
	 *  Redrive with NO delay
	 * */
	public static final ESSCommandRetry RETRY_REDRIVE_NO_DELAY;

	/**
	 *  Redrive with SHORT delay
	 * */
	public static final ESSCommandRetry RETRY_REDRIVE_SHORT_DELAY;


	/**
	 * Redrive with LONG delay
	 * */
	public static final ESSCommandRetry RETRY_REDRIVE_LONG_DELAY;
	
	private final int maxAttempts;
	private int attempt;
	private boolean finished;
	private ESSCommandRetry commandRetry;

	
	/**
	 * Static initializers run in textual order, so this block must stay below the redriveCommand*
	 * fields. Above them, getSleepTimeMs would read 0 and every delay would be 0 ms.
	 */
	static
	{
		// Initialize OBJECT
        RETRY_REDRIVE_NO_DELAY = new ESSCommandRetry(getSleepTimeMs(REDRIVE_NONE));
        RETRY_REDRIVE_SHORT_DELAY = new ESSCommandRetry(getSleepTimeMs(REDRIVE_SHORT));
        RETRY_REDRIVE_LONG_DELAY = new ESSCommandRetry(getSleepTimeMs(REDRIVE_LONG));
	} // end static()

	

	/**
	 * Constructor
	 * 
	 * @param maxAttempts the maximum number of attempts before the retry manager
	 * 		  decides the command has failed
	 * 
	 */
	public ESSCommandRetryManager(final int maxAttempts)
	{
		super();

		this.maxAttempts = maxAttempts;
		// Attempts are counted from 1. With maxAttempts 3, attempts 1, 2 and 3 run, and the
		// nextAttempt call that reaches 4 sets finished. With maxAttempts 0 or less, one attempt
		// still runs and isLastAttempt is never true.
		this.attempt = 1;
		this.finished = false;
		this.commandRetry = null;
	}


	public void nextAttempt()
	{
		// attempt keeps growing if called after finished is set.
		attempt++;
		if (attempt > maxAttempts)
		{
			finished = true;
		}
	}
	
	public boolean hasNextAttempt()
	{
		return !finished;
	}

	/**
	 * True only on the final allowed attempt, for example attempt 3 of 3.
	 */
	public boolean isLastAttempt()
	{
		return attempt == maxAttempts;
	}
	
	public void finish()
	{
		finished = true;
	}

	public int getAttempt()
	{
		return attempt;
	}
	
	public void processResult(final AsyncPPRCStatusResult result)
	{
		// Each processResult call replaces the previous outcome rather than merging with it.
		commandRetry = resultContainsRetryReturnCodes(result);
	}
	
	public void processResult(final RelationshipResult result)
	{
		commandRetry = resultContainsRetryReturnCodes(result);
	}
	
	public void processResult(final ESSPathStateResult result)
	{
		commandRetry = resultContainsRetryReturnCodes(result);
	}

	public void processResult(final QuerySessionResult result)
	{
		commandRetry = resultContainsRetryReturnCodes(result);
	}

	/**
	 * Process a QuerySGCVolumes result
	 * @param result
	 */
	public void processResult(final QuerySGCVolumesResult result)
	{
		commandRetry = resultContainsRetryReturnCodes(result);
	}

	public boolean isRetryNeeded()
	{
		// False until a result has been processed.
		return null == commandRetry ? false : commandRetry.isRetry();
	}
	
	public boolean isQueryLSSConfig()
	{
		return null == commandRetry ? false : commandRetry.isQueryLSSConfig();
	}

	public long getSleepTimeMS()
	{
		// -1 means no result has been processed yet. A matched key with no known delay yields
		// -1000 instead.
		return null == commandRetry ? -1 : commandRetry.getSleepTime();
	}
	
	/**
	 * Given the REDRIVE_* constant, look up the delay time in seconds
	 * @param key REDRIVE_* constant to look up
	 * @return -1 or delay time (seconds) for the given REDRIVE_* key
	 */
	public static int getSleepTimeSec(final Object key)
	{
		// Unknown or null keys fall through to -1.
		if (REDRIVE_SHORT.equals(key))
		{
			return redriveCommandSeconds;
		}
		else if (REDRIVE_LONG.equals(key))
		{
			return redriveCommandMinutes;
		}
		else if (REDRIVE_NONE.equals(key))
		{
			return redriveCommandNow;
		}
		else if (REDRIVE_OTHER_CLUSTER.equals(key))
		{
			// Redrive on the other cluster uses the no-delay time
			return redriveCommandNow; 
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Given the REDRIVE_* constant, look up the delay time in milliseconds
	 * @param key REDRIVE_* constant to look up
	 * @return -1000 or delay time (ms) for the given REDRIVE_* key
	 */
	public static long getSleepTimeMs(final Object key)
	{
		int timeSec = getSleepTimeSec(key);
		// The product is an int computed before widening to long, so configured delays must stay
		// at or below 2147483 seconds. For example, 15 gives 15000, and an unknown key (-1) gives
		// -1000.
		return timeSec * 1000;
	}

	/**
	 * Final checks for async results...
	 */
	public static ESSCommandRetry resultContainsRetryReturnCodes(final AsyncPPRCStatusResult result)
	{
		// A null result yields an empty retry rather than null. Async results have no sub-results
		// to merge.
		ESSCommandRetry retry = new ESSCommandRetry();

		if (null == result)
		{
			return retry;
		}
		retry.merge(createCommandRetry(result.getResponseData(), result.getReturnCode()));
		return retry;
	}

	/**
	 * Merges the retry information of the result and of all of its sub-results.
	 * 
	 * @return the merged retry information, never null
	 */
	public static ESSCommandRetry resultContainsRetryReturnCodes(final RelationshipResult result)
	{
		ESSCommandRetry retry = new ESSCommandRetry();
		if (null == result)
		{
			return retry;
		}
		// The top-level codes are merged first, then each non-null sub-result.
		retry.merge(createCommandRetry(result.getByteArrayReturnInfo(), result.getCommandReturnCode()));

		RelationshipResult[] results = result.getTheResults();
		if (null == results)
		{
			return retry;
		}
		for (int i=0; i<results.length; i++)
		{
			RelationshipResult rr = results[i];
			if (null != rr)
			{
				retry.merge(createCommandRetry(rr.getByteArrayReturnInfo(), rr.getCommandReturnCode()));
			}
		}
		return retry;
	}
	
	/**
	 * Given the RelationshipResult, return a Collection of those Relationship entries
	 * which succeeded (do not need a redrive).
	 * 
	 * @param result
	 * @return RelationshipEntry objects which succeeded
	 */
	public static Collection<RelationshipEntry> getResultsWhichSucceeded(final RelationshipResult result)
	{
		Collection<RelationshipEntry> successful = new ArrayList<RelationshipEntry>();
		if (null == result)
		{
			return successful;
		}
		RelationshipResult[] results = result.getTheResults();
		if (null == results)
		{
			return successful;
		}
		Relationship<?, ?>[] relationships = result.getTheRelationships();
		if (null == relationships)
		{
			return successful;
		}
		// results and relationships are parallel arrays paired by index. A null array gives an
		// empty answer, but unequal lengths throw IllegalArgumentException.
		if (relationships.length != results.length)
		{
			throw new IllegalArgumentException("Sizes are not equivalent: relataionships.size = "
				+relationships.length+", results.length = "+results.length);
		}
		for (int i=0; i<results.length; i++)
		{
			RelationshipResult rr = results[i];
			Relationship<?, ?> rel = relationships[i];
			if (null != rr)
			{
				ESSCommandRetry retry = createCommandRetry(rr.getByteArrayReturnInfo(), rr.getCommandReturnCode());
				if (!retry.isRetry())
				{
					// Only each sub-result's own sense data and return code decide this. The
					// top-level result's codes are not consulted.
					successful.add(new RelationshipEntry(rr, rel));
				}
			}
		}
		return successful;
	}

	/**
	 * Given the RelationshipResult, return the source volume keys which need retry.
	 * 
	 * @param result
	 * @return volume keys
	 */
	public static int[] getSourceVolumesToRetry(final RelationshipResult result)
	{
		return getVolumesToRetry(result, true);
	}

	/**
	 * Given the RelationshipResult, return the target volume keys which need retry.
	 * 
	 * @param result
	 * @return volume keys
	 */
	public static int[] getTargetVolumesToRetry(final RelationshipResult result)
	{
		return getVolumesToRetry(result, false);
	}

	/**
	 * Given the RelationshipResult, return the source volume identifications which need retry.
	 * 
	 * @param result
	 * @return volume identifications
	 */
	public static ESSVolumeIdentification[] getSourceVolumeIdentificationsToRetry(final RelationshipResult result)
	{
		return getVolumeIdentificationsToRetry(result, true);
	}

	/**
	 * Given the RelationshipResult, return the target volume identifications which need retry.
	 * 
	 * @param result
	 * @return volume identifications
	 */
	public static ESSVolumeIdentification[] getTargetVolumeIdentificationsToRetry(final RelationshipResult result)
	{
	    return getVolumeIdentificationsToRetry(result, false);
	}
	
	/**
	 * Get Volume Identifications which need a retry.
	 * @param result
	 * @param source
	 * @return volume identifications which need a retry
	 */
	private static ESSVolumeIdentification[] getVolumeIdentificationsToRetry(final RelationshipResult result, final boolean source)
	{
		ArrayList<ESSVolumeIdentification> volumesToRetry = new ArrayList<ESSVolumeIdentification>();
		if (null == result)
		{
			return new ESSVolumeIdentification[0];
		}
		RelationshipResult[] results = result.getTheResults();
		if (null == results)
		{
			return new ESSVolumeIdentification[0];
		}
		Relationship<?, ?>[] relationships = result.getTheRelationships();
		if (null == relationships)
		{
			return new ESSVolumeIdentification[0];
		}
		if (relationships.length != results.length)
		{
			throw new IllegalArgumentException("Sizes are not equivalent: relataionships.size = "
				+relationships.length+", results.length = "+results.length);
		}
		for (int i=0; i<results.length; i++)
		{
			RelationshipResult rr = results[i];
			Relationship<?, ?> rel = relationships[i];
			if (null != rr)
			{
				ESSCommandRetry retry = createCommandRetry(rr.getByteArrayReturnInfo(), rr.getCommandReturnCode());
				if (retry.isRetry())
				{
					if (source)
					{
						// The relationship endpoints must be ESSVolumeIdentification, or this
						// throws ClassCastException.
						volumesToRetry.add(((ESSVolumeIdentification)rel.getSource()));
					}
					else
					{
						volumesToRetry.add(((ESSVolumeIdentification)rel.getTarget()));
					}
				}
			}
		}
		return volumesToRetry.toArray(new ESSVolumeIdentification[volumesToRetry.size()]);
	}
	
	/**
	 * Get the volume keys to retry.  If source is true, then source volume keys are returned,
	 * else target volume keys are returned.
	 * 
	 * @param result
	 * @param source
	 * @return volume keys
	 */
	private static int[] getVolumesToRetry(final RelationshipResult result, final boolean source)
	{
		ArrayList<Integer> volumesToRetry = new ArrayList<Integer>();

		if (null == result)
		{
			return new int[0];
		}

		RelationshipResult[] results = result.getTheResults();
		if (null == results)
		{
			return new int[0];
		}

		Relationship<?, ?>[] relationships = result.getTheRelationships();
		if (null == relationships)
		{
			return new int[0];
		}

		if (relationships.length != results.length)
		{
			throw new IllegalArgumentException("Sizes are not equivalent: relataionships.size = "
				+relationships.length+", results.length = "+results.length);
		}

		for (int i=0; i<results.length; i++)
		{
			RelationshipResult rr = results[i];
			Relationship<?, ?> rel = relationships[i];
			if (null != rr)
			{
				ESSCommandRetry retry = createCommandRetry(rr.getByteArrayReturnInfo(), rr.getCommandReturnCode());
				if (retry.isRetry())
				{
					if (source)
					{
						volumesToRetry.add(((ESSVolumeIdentification)rel.getSource()).getVolumeID());
					}
					else
					{
						volumesToRetry.add(((ESSVolumeIdentification)rel.getTarget()).getVolumeID());
					}
				}
			}
		}
		return integerCollectionToIntArray(volumesToRetry);
	}

	/**
	 * Convert a Collection of Integers to an int array
	 * @param integers
	 * @return int[] array
	 */
	private static int[] integerCollectionToIntArray(final ArrayList<Integer> integers)
	{
		int[] arr = new int[integers.size()];
		for (int i=0; i<arr.length; i++)
		{
			arr[i] = integers.get(i);
		}
		return arr;
	}
	
	/**
	 * check the returned codes to determine if retry
	 */
	public static ESSCommandRetry resultContainsRetryReturnCodes(final QuerySGCVolumesResult result)
	{
		ESSCommandRetry retry = new ESSCommandRetry();
		if (null == result)
		{
			return retry;
		}
		retry.merge(createCommandRetry(result.getByteArrayReturnInfo(), result.getCommandReturnCode()));

		QuerySGCVolumesResult[] results = result.getTheResults();
		if (null == results)
		{
			return retry;
		}
		for (int i=0; i<results.length; i++)
		{
			QuerySGCVolumesResult rr = results[i];
			if (null != rr)
			{
				retry.merge(createCommandRetry(rr.getByteArrayReturnInfo(), rr.getCommandReturnCode()));
			}
		}
		return retry;
	}
	/**
	 * Given the QuerySGCVolumesResult, return a Collection of those QuerySGCVolumesResult entries
	 * which succeeded (do not need a redrive).
	 * 
	 * @param result
	 * @return QuerySGCVolumesResult objects which succeeded
	 */
	public static Collection<QuerySGCVolumesResult> getResultsWhichSucceeded(final QuerySGCVolumesResult result)
	{
		Collection<QuerySGCVolumesResult> successful = new ArrayList<QuerySGCVolumesResult>();
		if (null == result)
		{
			return successful;
		}
		QuerySGCVolumesResult[] results = result.getTheResults();
		if (null == results)
		{
			return successful;
		}
		for (QuerySGCVolumesResult volResult : results)
		{
			if (null != volResult)
			{
				ESSCommandRetry retry = createCommandRetry(volResult.getByteArrayReturnInfo(), volResult.getCommandReturnCode());
				if (!retry.isRetry())
				{
					// A new QuerySGCVolumesResult built from the entry is added, not the entry
					// itself.
					successful.add(new QuerySGCVolumesResult(volResult));
				}
			}
		}
		return successful;
	}
	/**
	 * Given the QuerySGCVolumesResult, return the volumes which need retry.
	 * 
	 * @param result
	 * @return volume keys
	 */
	public static int[] getVolumesToRetry(final QuerySGCVolumesResult result)
	{
		ArrayList<Integer> volumesToRetry = new ArrayList<Integer>();

		if (null == result)
		{
			return new int[0];
		}

		QuerySGCVolumesResult[] results = result.getTheResults();
		if (null == results)
		{
			return new int[0];
		}

		for (QuerySGCVolumesResult volResult : results)
		{
			if (null != volResult)
			{
				ESSCommandRetry retry = createCommandRetry(volResult.getByteArrayReturnInfo(), volResult.getCommandReturnCode());
				if (retry.isRetry())
				{
					// volResult.getVolume() must be non-null for entries that need a retry.
					volumesToRetry.add(volResult.getVolume().getVolumeID());
				}
			}
		}
		return integerCollectionToIntArray(volumesToRetry);
	}
	public static ESSCommandRetry resultContainsRetryReturnCodes(final QuerySessionResult result)
	{
		ESSCommandRetry retry = new ESSCommandRetry();
		if (null == result)
		{
			return retry;
		}
		retry.merge(createCommandRetry(result.getByteArrayReturnInfo(), result.getCommandReturnCode()));
		return retry;
	}
	
	/**
	 * Merges the retry information of the result and of all of its sub-results.
	 * 
	 * @return the merged retry information, never null
	 */
	public static ESSCommandRetry resultContainsRetryReturnCodes(final ESSPathStateResult result)
	{
		ESSCommandRetry retry = new ESSCommandRetry();

		if (null == result)
		{
			return retry;
		}

		retry.merge(createCommandRetry(result.getByteArrayReturnInfo(), result.getCommandReturnCode()));

		ESSPathStateResult[] results = result.getTheResults();
		if (null == results)
		{
			return retry;
		}

		for (int i=0; i<results.length; i++)
		{
			ESSPathStateResult rr = results[i];
			if (null != rr)
			{
				retry.merge(createCommandRetry(rr.getByteArrayReturnInfo(), rr.getCommandReturnCode()));
			}
		}
		return retry;
	}
	
	/*
	 * Builds the retry information from the sense data and the return code.
	 */
	public static ESSCommandRetry createCommandRetry(final byte[] senseData, final int returnCode)
	{
		// Sense-data matches come first, then return codes are merged in. The no-delay list is
		// checked before the short-delay list, so a code found there never also picks up the short
		// delay.
		ESSCommandRetry retry = senseDataMatchesRetryRequest(senseData);

		if (intArrayContains(returnCode, RETRY_RETURN_CODES))
		{
			retry.merge(RETRY_REDRIVE_NO_DELAY);
		}
		else if (intArrayContains(returnCode, RETRY_RETURN_CODES_SHORT_DELAY))
		{
			retry.merge(RETRY_REDRIVE_SHORT_DELAY);
		}

		return retry;
	}

	/**
	 * @param senseData sense data checked against the NI and MC matchers
	 * @return match actions
	 */
	private static ESSCommandRetry senseDataMatchesRetryRequest(final byte[] senseData)
	{
		// Within each matcher array only the first match counts. The NI and MC results are both
		// merged.
		ESSCommandRetry retry = senseDataMatchesRetryRequestInMatcher(senseData, NI_RETRY_RETURN_SENSE_MATCHERS);
		retry.merge(senseDataMatchesRetryRequestInMatcher(senseData, MC_RETRY_RETURN_SENSE_MATCHERS));
		return retry;
	}

	/**
	 * @param senseData sense data to check
	 * @param matcherArray the NI/MC retry matcher array to check
	 * @return match actions
	 */
	private static ESSCommandRetry senseDataMatchesRetryRequestInMatcher(final byte[] senseData,
			final ByteArrayMatcher[] matcherArray)
	{
		// A null sense array yields an empty retry, but createCommandRetry still checks the return
		// code.
		if (null != senseData)
		{
			for (ByteArrayMatcher matcher : matcherArray)
			{
				if (matcher.match(senseData))
				{
					// REDRIVE_OTHER_CLUSTER maps to the no-delay time. With the default of 1
					// second this gives 1000 ms.
					long time = getSleepTimeMs(matcher.getMetaData());
					ESSCommandRetry retry = new ESSCommandRetry(time);
					// Copied from the matcher, so the cluster-redrive sense entry asks the caller
					// for an LSS configuration requery.
					retry.setQueryLSSConfig(matcher.isQueryLSSConfig());
					return retry;
				}
			}
		}
		return new ESSCommandRetry();
	}


	
	/**
	 * @return true if input 'int' was found in array
	 */
	public static final boolean intArrayContains(final int input, final int[] intArray)
	{
		// intArray must be non-null.
		for (int j = 0; j < intArray.length; j++)
		{
			if (intArray[j] == input)
			{
				return true;
			}
		}
		return false;
	}
	
} // end class()
