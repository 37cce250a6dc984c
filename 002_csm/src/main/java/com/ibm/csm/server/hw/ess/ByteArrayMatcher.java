package com.ibm.csm.server.hw.ess;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches sense data: an optional prefix at position 0, bytes that must stand at given positions
 * and bytes that must not. The meta data tells the caller what a match means.
 */
public class ByteArrayMatcher
{
	private final byte[] prefix;
	private final Object metaData;
	private final List<int[]> matches = new ArrayList<int[]>();
	private final List<int[]> notMatches = new ArrayList<int[]>();

	public ByteArrayMatcher(final Object metaData)
	{
		this(null, metaData);
	}

	public ByteArrayMatcher(final byte[] prefix, final Object metaData)
	{
		this.prefix = prefix;
		this.metaData = metaData;
	}

	/** The bytes must stand from position offset on. */
	public ByteArrayMatcher addMatches(final byte[] bytes, final int offset)
	{
		for (int i = 0; i < bytes.length; i++)
		{
			addMatch(bytes[i], offset + i);
		}
		return this;
	}

	public ByteArrayMatcher addMatch(final byte b, final int position)
	{
		matches.add(new int[] { b, position });
		return this;
	}

	public ByteArrayMatcher addNotMatch(final byte b, final int position)
	{
		notMatches.add(new int[] { b, position });
		return this;
	}

	/** Data too short for a position does not match. */
	public boolean match(final byte[] data)
	{
		if (data == null)
		{
			return false;
		}
		if (prefix != null)
		{
			if (data.length < prefix.length)
			{
				return false;
			}
			for (int i = 0; i < prefix.length; i++)
			{
				if (data[i] != prefix[i])
				{
					return false;
				}
			}
		}
		for (int[] m : matches)
		{
			if (m[1] >= data.length || data[m[1]] != (byte) m[0])
			{
				return false;
			}
		}
		for (int[] m : notMatches)
		{
			if (m[1] >= data.length || data[m[1]] == (byte) m[0])
			{
				return false;
			}
		}
		return true;
	}

	public Object getMetaData()
	{
		return metaData;
	}

	/** Whether a match asks for the LSS configuration to be queried again. */
	public boolean isQueryLSSConfig()
	{
		return false;
	}
}
