package com.ibm.csm.server.openswap;

/**
 * A HyperSwap pair as the AIX hosts know it: the primary and secondary volume, the direction of
 * the copy, and the error the host reports for it. Two pairs are equal when their volumes are.
 */
public class HSConfigPair {

    /** Which volume of the pair the hosts use */
    public enum Direction {
        PrimaryToSecondary, SecondaryToPrimary
    }

    /** What a host reports about a pair */
    public enum Error {
        None, MismatchedDirection, NotAccessible, Failed
    }

    private static final String SEPARATOR = ",";

    private final String primary;
    private final String secondary;
    private Direction direction;
    private Error errorCode = Error.None;

    public HSConfigPair(String primary, String secondary, Direction direction) {
        this.primary = primary;
        this.secondary = secondary;
        this.direction = direction;
    }

    public String getPrimary() {
        return primary;
    }

    public String getSecondary() {
        return secondary;
    }

    public Direction getDirection() {
        return direction;
    }

    public boolean hasError() {
        return errorCode != Error.None;
    }

    public Error getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Error errorCode) {
        this.errorCode = errorCode;
    }

    /** @return the pair as it is sent to the hosts */
    public String encode() {
        return primary + SEPARATOR + secondary + SEPARATOR + direction + SEPARATOR + errorCode;
    }

    /** @return the pair a host sent */
    public static HSConfigPair decode(String text) {
        String[] parts = text.split(SEPARATOR, -1);
        HSConfigPair pair = new HSConfigPair(parts[0], parts.length > 1 ? parts[1] : "",
                parts.length > 2 && !"null".equals(parts[2]) ? Direction.valueOf(parts[2]) : null);
        if (parts.length > 3) {
            pair.setErrorCode(Error.valueOf(parts[3]));
        }
        return pair;
    }

    public boolean equals(Object o) {
        if (!(o instanceof HSConfigPair)) {
            return false;
        }
        HSConfigPair p = (HSConfigPair) o;
        return primary.equals(p.primary) && secondary.equals(p.secondary);
    }

    public int hashCode() {
        return primary.hashCode() * 31 + secondary.hashCode();
    }

    public String toString() {
        return encode();
    }
}
