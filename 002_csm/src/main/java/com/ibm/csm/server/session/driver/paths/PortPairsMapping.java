/*
 * Parses one port-pair mapping entry, given as a string array, into two storage-box names and the
 * port pairs that connect them. Element 0 names the boxes, and may add a session name or one LSS
 * per box. The remaining elements are port-pair strings, "even"/"odd" markers or "onedir". The
 * constructor picks one of three inner holder classes, fills it with forward and reversed pairs,
 * and records whether the entry is one-directional. Callers then look up ports from either box's
 * point of view, and match entries through the forward and reverse keys.
 */
package com.ibm.csm.server.session.driver.paths;

import com.ibm.csm.util.SystemConstants;

import java.util.ArrayList;

public class PortPairsMapping {

	private static final String EVEN = "even";
	private static final String ODD = "odd";
	public static final String ONEDIR = "onedir";

	/**
	 * Element 0 holds the boxes, so port pairs and markers are read from index 1 onward.
	 */
	private static final int PORT_PAIRING_START = 1;
	/**
	 * LSS values must be below this, giving the range 0 to 255.
	 */
	private static final int MAX_NUM_LSS = 256;
	private static final String KEY_DELIMITER = "-";

	private enum MappingType {
		BoxToBox, LSSToLSS, SpecificSession
	}

	private final String boxOne;
	/**
	 * session, boxOneLSS and boxTwoLSS stay null unless element 0 has three or four
	 * colon-separated parts.
	 */
	private String session = null;
	private String boxOneLSS = null;
	private final String boxTwo;
	private String boxTwoLSS = null;
	private final BoxPortPairs boxPortPairs;

	/**
	 * Every constructor branch overwrites this default, and the value selects the key format used
	 * by the box-to-box holder.
	 */
	private MappingType mappingType = MappingType.BoxToBox;

	public PortPairsMapping(final String[] mappingString) {
		if (mappingString == null) {
			throw new IllegalArgumentException("Cannot be null.");
		} else if (mappingString.length < 2) {
			throw new IllegalArgumentException("There must be at least one port pair listed.");
		}
		final String storageToStorage = mappingString[0];
		// String.split drops trailing empty parts, so "A:B:" yields two parts and is treated as a
		// plain box-to-box mapping.
		final String boxes[] = storageToStorage.split(":");
		// we must have the 2 boxes at least.
		if ((boxes.length < 2) || (boxes.length > 4)) {
			throw new IllegalArgumentException(
					"Must either define 2 boxes, 2 boxes with LSSs or 2 boxes with a specific session name");
		}
		// handle the different cases for how the storage systems could be defined.
		if (boxes.length == 3) {
			mappingType = MappingType.SpecificSession;
			boxOne = boxes[0];
			boxTwo = boxes[1];
			session = boxes[2];
		} else if (boxes.length == 4) {
			mappingType = MappingType.LSSToLSS;
			boxOne = boxes[0];
			boxOneLSS = boxes[1];
			boxTwo = boxes[2];
			boxTwoLSS = boxes[3];
			final int boxOneLSSint;
			final int boxTwoLSSint;
			try {
				// Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal, so "0x11"
				// and "17" both give 17. The accepted range is 0 to 255 inclusive.
				boxOneLSSint = Integer.decode(boxOneLSS);
				boxTwoLSSint = Integer.decode(boxTwoLSS);
				// This IllegalArgumentException is not a NumberFormatException, so it passes the
				// catch below unchanged.
				if ((boxOneLSSint < 0) || (boxOneLSSint >= MAX_NUM_LSS) || (boxTwoLSSint < 0)
						|| (boxTwoLSSint >= MAX_NUM_LSS)) {
					throw new IllegalArgumentException("An LSS was defined but was not in a valid range");
				}
			} catch (final NumberFormatException nfe) {
				throw new IllegalArgumentException(
						"LSS " + boxOneLSS + " or " + boxTwoLSS + " was not in a valid number format");
			}
		} else {
			mappingType = MappingType.BoxToBox;
			boxOne = boxes[0];
			boxTwo = boxes[1];
		}
		// now we need to determine what ports to use.
		final String mapStr = mappingString[1].toLowerCase();
		if (isEvenOrOddSetOfPorts(mapStr)) {
			boxPortPairs = new EvenOddLSSPortPairs();
		} else if (mappingType == MappingType.LSSToLSS) {
			boxPortPairs = new LSStoLSSPortPairs();
		} else {
			boxPortPairs = new BoxtoBoxPortPairs();
		}
		// The holders are non-static inner classes that read boxOne, boxTwo and the LSS fields, so
		// they must be built after those fields are set. addMappings then walks the whole array
		// again from index 1.
		boxPortPairs.addMappings(mappingString);

		// This only records the flag. Both the forward and reversed lists have already been
		// filled.
		boxPortPairs.setEntrySingleDirection(isEntrySingleDirection(mappingString));

	}

	public String getBoxOne() {
		return boxOne;
	}

	public String getBoxTwo() {
		return boxTwo;
	}

	public String getSession() {
		return session;
	}

	/**
	 * The LSS argument is ignored except by the even/odd holder.
	 */
	public ArrayList<PortPair> getPortsList(final String frameOfReferenceBox, final int frameOfReferenceLSS) {
		return boxPortPairs.getPortsList(frameOfReferenceBox, frameOfReferenceLSS);
	}

	public String getPortPairingKey() {
		return boxPortPairs.getKey();
	}

	public String getPortPairingReverseKey() {
		return boxPortPairs.getReverseKey();
	}

	/**
	 * For example, ("A", "B", "S") gives "A-B-S". The reverse key swaps the first two arguments.
	 */
	public static String buildSessionKey(String boxA, String boxB, String session) {
		return (boxA + KEY_DELIMITER + boxB + KEY_DELIMITER + session);
	}

	public static String buildBoxtoBoxKey(String boxA, String boxB) {
		return (boxA + KEY_DELIMITER + boxB);
	}

	/**
	 * LSS strings are kept exactly as typed, so "A:0x11:B:17" gives "A-0x11-B-17", not a decoded
	 * number.
	 */
	public static String buildLSStoLSSKey(String boxA, String boxALSS, String boxB, String boxBLSS) {
		return (boxA + KEY_DELIMITER + boxALSS + KEY_DELIMITER + boxB + KEY_DELIMITER + boxBLSS);
	}

	/**
	 * Each subclass keeps port lists for both viewpoints and builds the key for its mapping type
	 * from the enclosing object's fields.
	 */
	public abstract class BoxPortPairs {
		public abstract void addMappings(final String[] mappings);

		public abstract ArrayList<PortPair> getPortsList(final String frameOfReferenceBox,
				final int frameOfReferenceLSS);

		public abstract String getKey();

		public abstract String getReverseKey();

		private boolean isEntrySingleDirection = false;

		public boolean isEntrySingleDirection() {
			return isEntrySingleDirection;
		}

		public void setEntrySingleDirection(boolean isEntrySingleDirection) {
			this.isEntrySingleDirection = isEntrySingleDirection;
		}

	}

	/**
	 * The two lists are filled in step: entry n of boxTwoPorts is entry n of boxOnePorts with its
	 * ports swapped.
	 */
	private class BoxtoBoxPortPairs extends BoxPortPairs {
		public final ArrayList<PortPair> boxOnePorts = new ArrayList<PortPair>();
		public final ArrayList<PortPair> boxTwoPorts = new ArrayList<PortPair>();

		@Override
		public void addMappings(final String[] mappings) {
			for (int i = PORT_PAIRING_START; i < mappings.length; i++) {
				// "onedir" is skipped wherever it appears. Every other entry, including a stray
				// "even" or "odd", goes to PortPair.
				if (!ONEDIR.equals(mappings[i].trim().toLowerCase())) {
					final PortPair pp = new PortPair(mappings[i]);
					boxOnePorts.add(pp);
					// A pair (p, q) read from box one's side is stored as (q, p) for lookups from
					// box two.
					boxTwoPorts.add(new PortPair(pp.getPortTwo(), pp.getPortOne()));
				}
			}
		}

		@Override
		public ArrayList<PortPair> getPortsList(final String frameOfReferenceBox, final int frameOfReferenceLSS) {
			// The match ignores case, and any other name, including null, gets box two's list. The
			// stored list itself is returned, not a copy.
			if (boxOne.equalsIgnoreCase(frameOfReferenceBox)) {
				return boxOnePorts;
			}
			return boxTwoPorts;
		}

		@Override
		public String getKey() {
			// A session mapping gives "A-B-S". Box-to-box gives "A-B". The LSS subclass overrides
			// both key methods.
			if (mappingType == MappingType.SpecificSession) {
				return buildSessionKey(boxOne, boxTwo, session);
			}
			return buildBoxtoBoxKey(boxOne, boxTwo);
		}

		@Override
		public String getReverseKey() {
			if (mappingType == MappingType.SpecificSession) {
				return buildSessionKey(boxTwo, boxOne, session);
			}
			return buildBoxtoBoxKey(boxTwo, boxOne);
		}

		@Override
		public String toString() {
			final StringBuilder str = new StringBuilder();
			str.append("portPairs: ");
			for (final PortPair pair : boxOnePorts) {
				str.append(pair.toString()).append(" ");
			}
			str.append(SystemConstants.LINE_SEPARATOR);
			str.append("reversePortPairs: ");
			for (final PortPair pair : boxTwoPorts) {
				str.append(pair.toString()).append(" ");
			}
			str.append(SystemConstants.LINE_SEPARATOR);
			return str.toString();
		}
	}

	/**
	 * Reuses the box-to-box list handling unchanged. Only the keys add the two LSS values.
	 */
	private class LSStoLSSPortPairs extends BoxtoBoxPortPairs {
		@Override
		public String getKey() {
			return buildLSStoLSSKey(boxOne, boxOneLSS, boxTwo, boxTwoLSS);
		}

		@Override
		public String getReverseKey() {
			return buildLSStoLSSKey(boxTwo, boxTwoLSS, boxOne, boxOneLSS);
		}
	}

	/**
	 * Keeps separate lists for even and odd LSS numbers on each side, so a lookup also depends on
	 * the LSS parity.
	 */
	private class EvenOddLSSPortPairs extends BoxtoBoxPortPairs {
		private final ArrayList<PortPair> boxOneEvenPorts = new ArrayList<PortPair>();
		private final ArrayList<PortPair> boxOneOddPorts = new ArrayList<PortPair>();
		private final ArrayList<PortPair> boxTwoEvenPorts = new ArrayList<PortPair>();
		private final ArrayList<PortPair> boxTwoOddPorts = new ArrayList<PortPair>();

		@Override
		public void addMappings(final String[] mappings) {
			PortPair pp;
			// Pairs that come before any marker go to the even lists. The constructor only picks
			// this class when element 1 is itself a marker.
			boolean loopingOnEven = true;
			for (int i = PORT_PAIRING_START; i < mappings.length; i++) {
				// Each marker switches the target lists for all following pairs until the next
				// marker.
				if (EVEN.equals(mappings[i].trim().toLowerCase())) {
					loopingOnEven = true;
				} else if (ODD.equals(mappings[i].trim().toLowerCase())) {
					loopingOnEven = false;
				} else if (!ONEDIR.equals(mappings[i].toLowerCase())) {
					if (loopingOnEven) {
						pp = new PortPair(mappings[i]);
						boxOneEvenPorts.add(pp);
						boxTwoEvenPorts.add(new PortPair(pp.getPortTwo(), pp.getPortOne()));
					} else {
						pp = new PortPair(mappings[i]);
						boxOneOddPorts.add(pp);
						boxTwoOddPorts.add(new PortPair(pp.getPortTwo(), pp.getPortOne()));
					}
				}
			}
		}

		@Override
		public ArrayList<PortPair> getPortsList(final String frameOfReferenceBox, final int frameOfReferenceLSS) {
			final ArrayList<PortPair> ret;
			// As in the box-to-box lookup, this match ignores case. Any box that does not
			// match gets box two's lists.
			if (boxOne.equalsIgnoreCase(frameOfReferenceBox)) {
				// In Java, -3 % 2 is -1, which is not zero, so a negative odd LSS also selects the
				// odd list.
				if (frameOfReferenceLSS % 2 == 0) {
					ret = boxOneEvenPorts;
				} else {
					ret = boxOneOddPorts;
				}
			} else {
				if (frameOfReferenceLSS % 2 == 0) {
					ret = boxTwoEvenPorts;
				} else {
					ret = boxTwoOddPorts;
				}
			}
			return ret;
		}

		@Override
		public String getKey() {
			return buildBoxtoBoxKey(boxOne, boxTwo);
		}

		@Override
		public String getReverseKey() {
			return buildBoxtoBoxKey(boxTwo, boxOne);
		}

		@Override
		public String toString() {
			final StringBuilder str = new StringBuilder();
			str.append("even LSS portPairs: ");
			for (final PortPair pair : boxOneEvenPorts) {
				str.append(pair.toString()).append(" ");
			}
			str.append(SystemConstants.LINE_SEPARATOR);
			str.append("even LSS reversePortPairs: ");
			for (final PortPair pair : boxTwoEvenPorts) {
				str.append(pair.toString()).append(" ");
			}
			str.append(SystemConstants.LINE_SEPARATOR);
			str.append("odd LSS portPairs: ");
			for (final PortPair pair : boxOneOddPorts) {
				str.append(pair.toString()).append(" ");
			}
			str.append(SystemConstants.LINE_SEPARATOR);
			str.append("odd LSS reversePortPairs: ");
			for (final PortPair pair : boxTwoOddPorts) {
				str.append(pair.toString()).append(" ");
			}
			str.append(SystemConstants.LINE_SEPARATOR);
			return str.toString();
		}
	}

	private boolean isEvenOrOddSetOfPorts(final String mapping) {
		// The entry is lowercased but not trimmed, so " even" does not count as a marker here.
		return (EVEN.equals(mapping.toLowerCase()) || ODD.equals(mapping.toLowerCase()));
	}

	// an entry ending in "onedir" applies in one direction only
	private boolean isEntrySingleDirection(String mappingString[]) {
		// When called from the constructor the array is non-null and has at least two elements, so
		// the last element always exists. It is lowercased but not trimmed.
		if (mappingString != null) {
			return ONEDIR.equals(mappingString[mappingString.length - 1].toLowerCase());
		}
		return false;
	}

	@Override
	public String toString() {
		final StringBuilder str = new StringBuilder();
		str.append(SystemConstants.LINE_SEPARATOR);
		// Fields that were never set print as "null", for example boxOneLSS in a box-to-box
		// mapping.
		str.append(" key: ").append(boxPortPairs.getKey()).append(SystemConstants.LINE_SEPARATOR);
		str.append(" mappingType: ").append(mappingType).append(SystemConstants.LINE_SEPARATOR);
		str.append(" boxOne: ").append(boxOne).append(SystemConstants.LINE_SEPARATOR);
		str.append(" boxOneLSS: ").append(boxOneLSS).append(SystemConstants.LINE_SEPARATOR);
		str.append(" boxTwo: ").append(boxTwo).append(SystemConstants.LINE_SEPARATOR);
		str.append(" boxTwoLSS: ").append(boxTwoLSS).append(SystemConstants.LINE_SEPARATOR);
		str.append(" session: ").append(session).append(SystemConstants.LINE_SEPARATOR);
		str.append(boxPortPairs.toString());
		return str.toString();
	}

	public BoxPortPairs getBoxPortPairs() {
		return boxPortPairs;
	}

}
