package com.ibm.csm.wlp.tools.version;

public class Version implements Comparable<Version> {

	private String versionString = "";
	private String build = "";
	private String[] tokens;
	private int version = 0;
	private int release = 0;
	private int maintenance = 0;
	private int fix = 0;

	public Version() {}

	public Version(String versionString, String build){
		setVersionString(versionString);
		this.build = build;
	}

	/**
	 * A version build string has the form ver.rel.maint.fix-buildID
	 * 
	 * @param version
	 *            - is a build version
	 */
	public Version(String version) {
		// Format is [version]-[build]; split on the first '-'
		String[] vr = version.split("-", 2);
		if (vr.length < 1) {
			throw new IllegalArgumentException("Invalid version:" + version);
		}

		// Splitting with limit 2 keeps later dashes in the build, so 1.2-a-b gives build a-b, and
		// a string with no dash gets an empty build.
		setVersionString(vr[0]);
		if (vr.length < 2)
			setBuild("");
		else
			setBuild(vr[1]);

	}

	public String getVersionString() {
		return versionString;
	}

	public void setVersionString(String versionString) {
		this.versionString = versionString;
		updateTokens();
	}

	private void updateTokens(){
		// The tokens keep every dot-separated part, including parts beyond the fourth and
		// non-numeric ones, because compareTo reads them.
		tokens = getVersionString().split("\\.");
		int [] numbers = new int[4];
		for (int i = 0; i < numbers.length; i++){
			numbers[i] = 0;
			if (tokens.length > i){
				try{
					// A missing or non-numeric token leaves 0, so 3.x.1 yields 3, 0, 1, 0.
					numbers[i] = Integer.parseInt(tokens[i]);
				} catch (NumberFormatException nfe){ 

				}
			}
		}
		this.setVersion(numbers[0]);
		this.setRelease(numbers[1]);
		this.setMaintenance(numbers[2]);
		this.setFix(numbers[3]);
	}

	public String[] getTokens(){
		return tokens;
	}

	public String getBuild() {
		return build;
	}

	private void setBuild(String build) {
		this.build = build;
	}

	@Override
	public String toString() {
		// No dash is written for an empty build, so a Version parsed from "8.1" prints as "8.1".
		if (build.isEmpty())
			return versionString;

		return versionString + "-" + build;
	}

	public String toTextString(){
		String versionText = "CSM V" + this.toString();
		return versionText;
	}

	/**
	 * Check equality here.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof Version) {
			Version v = (Version) other;
			return compareTo(v) == 0;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Uses only the token count and the build, both of which compareTo requires to match, so
		// versions that compare equal hash alike.
		return 31 * (tokens == null ? 0 : tokens.length) + build.hashCode();
	}

	/**
	 * Returns null instead of throwing on a non-numeric token, which compareTo uses to choose how
	 * to order the pair.
	 */
	private static Integer toNumber(String token) {
		try {
			return Integer.valueOf(token);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	/*
	 * Returns 
	 *      a negative value if this < other
	 *      0 if this == other
	 *      a positive value if this > other
	 */
	@Override
	public int compareTo(Version other) {
		String[] ctokens = other.getTokens();
		// If all shared tokens are equal, the shorter version is the lesser, so 3.2 is less than
		// 3.2.0.
		int length = tokens.length > ctokens.length ? 
				tokens.length : ctokens.length ;
				for (int i = 0; i < length; i++){
					if (i >= tokens.length && i < ctokens.length){
						return -1;
					}
					else if (i >= ctokens.length && i < tokens.length){
						return 1;
					}
					int compare = 0 ; 

					// Question marks are stripped in place from both token arrays, which changes
					// the stored tokens of both objects, and a line is printed.
					if (tokens[i].contains("?")){
						tokens[i] = tokens[i].replaceAll("\\?", "");
						System.out.println("replaced token "+tokens[i]);
					}
					if (ctokens[i].contains("?")){
						ctokens[i] = ctokens[i].replaceAll("\\?", "");
						System.out.println("replaced ctoken "+ctokens[i]);
					}

					// Numbers compare by value, so 10 beats 9. A number sorts before a non-number,
					// and two non-numbers compare as strings.
					Integer n = toNumber(tokens[i]);
					Integer cn = toNumber(ctokens[i]);
					if (n != null && cn != null)
						compare = n.compareTo(cn);
					else if (n != null)
						compare = -1;
					else if (cn != null)
						compare = 1;
					else
						compare = tokens[i].compareTo(ctokens[i]);
					if (compare != 0) {
						return compare;
					}
				}

				// When all tokens are equal, the builds are compared as plain strings, with an
				// empty build sorting first.
				return build.compareTo(other.getBuild());
	}

	public int getVersion() {
		return version;
	}

	private void setVersion(int version) {
		this.version = version;
	}

	public int getRelease() {
		return release;
	}

	private void setRelease(int release) {
		this.release = release;
	}

	public int getMaintenance() {
		return maintenance;
	}

	private void setMaintenance(int maintenance) {
		this.maintenance = maintenance;
	}

	public int getFix() {
		return fix;
	}

	private void setFix(int fix) {
		this.fix = fix;
	}

}
