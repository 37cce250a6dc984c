package com.ibm.csm.server.util;

public class CCWUtils
{
	/**
	 * Check if we should throttle copies: only when the source
	 * is not a 2105 and the target is a 2105.
	 */
	public static boolean shouldThrottle(String source, String target)
	{
		/* the type is the part before the first separator */
		String source_type = parseTypeFromEssName(source);
		String target_type = parseTypeFromEssName(target);
		boolean result = false;

		// A name with no '.' gives a null type and never throttles. For example, "2107.75.98765"
		// to "2105.12.34567" throttles, but "2105.1.2" to "2105.3.4" does not.
		if (null != source_type &&
			null != target_type &&
			!source_type.equals("2105") &&
			target_type.equals("2105"))
		{
			result = true;
		}

		return result;
	}

	/**
	 * Returns the storage boxname for ESS storage boxes.
	 *
	 * essType              - The storage box type, e.g. 2107
	 * essPlantOfManufacure - The storage box plant, e.g. 75
	 * essSequence          - The storage box serial, e.g. 98765
	 */
	public static String buildCCWBoxName(int essType, String essPlantOfManufacture, String essSequence)
	{
		/* Do some edge-case checking */
		StringBuffer sb = new StringBuffer();
		// A negative type becomes 0, so the name then starts "00".
		essType = validateEssType(essType);
		// A null plant, or one that is not exactly two characters, becomes "00", giving "000" in
		// the name.
		essPlantOfManufacture = validatePlantOfManufacture(essPlantOfManufacture);

		/* add a leading 0 to the type */
		sb.append('0');
		// For example, type 2107, plant "75" and sequence "98765" give "02107" + "075" + "98765" =
		// "0210707598765".
		sb.append(essType);

		/* essPlantOfManufacture is nn so add a leading 0 */
		sb.append('0');
		sb.append(essPlantOfManufacture);

		/* check the sequence number as it can be parsed */
		essSequence = validateEssSequence(essSequence);
		// A sequence longer than five characters that contains a '.' loses everything through its
		// first '.', so "2107.98765" becomes "98765". A null sequence throws NullPointerException.
		sb.append(essSequence);

		return sb.toString();
	}

	/**
	 * If we have an essName, strip everything up to and
	 * including the first separator.
	 */
	public static String parseEssName(String essName) {
		String result = essName;

		if (null == result)
		{
			return null;
		}

		/* check if we have a Type.NNNN.LLLLL name */
		int offset = result.indexOf('.');
		// Only the text up to the first '.' is removed, so "2107.75.98765" becomes "75.98765".
		if (offset > -1)
		{
			/* deburb the ess serial to not include type */
			result = result.substring(offset + 1);
		}

		return result;
	}

	/**
	 * If we have an essName, parse it to get only the leading
	 * TTTT of TTTT.NNNN.LLLLL where TTTT is the type and NNNN is the
	 * plant of manufacture and LLLLL is the sequence number
	 */
	public static String parseTypeFromEssName(String essName)
	{
		String type = null;

		/* check if we have a Type.NNNN.LLLLL name */
		int offset = essName.indexOf('.');
		// Offset 0 is excluded, so ".75.98765" gives a null type rather than an empty one.
		if (offset > 0)
		{
			/* parse storage type from ess serial */
			type = essName.substring(0, offset);
		}

		return type;
	}

	/**
	 * Make sure essType is sane
	 */
	private static int validateEssType(int essType)
	{
		int result = essType;

		/* sane case */
		if (essType < 0)
		{
			result = 0;
		}

		return result;
	}

	/**
	 * Validate the plant of manufacture
	 */
	private static String validatePlantOfManufacture(String essPlantOfManufacture)
	{
		String result = essPlantOfManufacture;

		/* sane case */
		if (null == essPlantOfManufacture || essPlantOfManufacture.length() != 2)
		{
			result = "00";
		}

		return result;
	}

	/**
	 * Make sure essSequence is sane; it is parsed only
	 * if it is longer than 5 characters and contains
	 * a separator.
	 */
	private static String validateEssSequence(String essSequence)
	{
		String result = essSequence;

		/* parse it, e.g. 2107.98765 */
		if (essSequence.length() > 5 && essSequence.indexOf('.') >= 0)
		{
			result = parseEssName(essSequence);
		}

		return result;
	}

}
