/*
 * Holds the local repository's security settings as one serializable, cloneable record. The
 * constructor fills the lockout limit and password rules from NISecurityDefault. The setters store
 * any value as given, and the separate isValid methods check a value against NISecurityDefault's
 * bounds, so a caller checks a value before setting it to keep it in range.
 */
package com.ibm.storage.ess.ni.security.common;

import java.io.Serializable;

/**
 * The security settings of the local repository, kept as one record: the lockout limit, the
 * password rules (expiry, minimum length, history, minimum age) and the repository's state flags.
 */
public class NISecurityTableEntry implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private int maxFailedLogins;
    private int daysToExpire;
    private int passwordMinLength;
    private int passwordHistory;
    private int passwordMinAge;
    /**
     * Starts true; the two other flags start false, as any boolean field does.
     */
    private boolean passwordsHashed = true;
    private boolean outOfSyncHMCs;
    private boolean singleLocalReset;

    /** The default settings. */
    public NISecurityTableEntry() {
        maxFailedLogins = NISecurityDefault.MAX_FAILED_LOGINS;
        daysToExpire = NISecurityDefault.DAYS_TO_EXPIRE;
        // The password rules share resetPasswordSettings, so a reset and a new record give the
        // same values.
        resetPasswordSettings();
    }

    /** Puts the password rules back to their defaults. */
    public void resetPasswordSettings() {
        passwordMinLength = NISecurityDefault.DEFAULT_PASSWORD_MIN_LENGTH;
        passwordHistory = NISecurityDefault.DEFAULT_PASSWORD_HISTORY;
        passwordMinAge = NISecurityDefault.DEFAULT_PASSWORD_MIN_AGE;
    }

    public int getMaxFailedLogins() {
        return maxFailedLogins;
    }

    /**
     * There is no check here; a value outside isValidMaxFailedLogins's range is stored as given.
     */
    public void setMaxFailedLogins(int maxFailedLogins) {
        this.maxFailedLogins = maxFailedLogins;
    }

    /**
     * Unlike the minimum age check, this range check reads no field of the record, only
     * NISecurityDefault's bounds.
     */
    public boolean isValidMaxFailedLogins(int value) {
        return value >= NISecurityDefault.MIN_VALUE_MAX_FAILED_LOGINS
                && value <= NISecurityDefault.MAX_VALUE_MAX_FAILED_LOGINS;
    }

    public int getDaysToExpire() {
        return daysToExpire;
    }

    public void setDaysToExpire(int daysToExpire) {
        this.daysToExpire = daysToExpire;
    }

    public boolean isValidDaysToExpire(int value) {
        return value >= NISecurityDefault.MIN_VALUE_DAYS_TO_EXPIRE && value <= NISecurityDefault.MAX_VALUE_DAYS_TO_EXPIRE;
    }

    public int getPasswordMinLength() {
        return passwordMinLength;
    }

    public void setPasswordMinLength(int passwordMinLength) {
        this.passwordMinLength = passwordMinLength;
    }

    public boolean isValidPasswordMinLength(int value) {
        return value >= NISecurityDefault.MIN_VALUE_PASSWORD_MIN_LENGTH
                && value <= NISecurityDefault.MAX_VALUE_PASSWORD_MIN_LENGTH;
    }

    public int getPasswordHistory() {
        return passwordHistory;
    }

    public void setPasswordHistory(int passwordHistory) {
        this.passwordHistory = passwordHistory;
    }

    public boolean isValidPasswordHistory(int value) {
        return value >= NISecurityDefault.MIN_VALUE_PASSWORD_HISTORY
                && value <= NISecurityDefault.MAX_VALUE_PASSWORD_HISTORY;
    }

    public int getPasswordMinAge() {
        return passwordMinAge;
    }

    public void setPasswordMinAge(int passwordMinAge) {
        this.passwordMinAge = passwordMinAge;
    }

    /** The minimum age must let a password be changed before it expires. */
    public boolean isValidPasswordMinAge(int value) {
        // Reads the current daysToExpire, so set that first when changing both. With 90 days the
        // age must be below 90, and with 0 only the lower bound applies.
        return value >= NISecurityDefault.MIN_VALUE_PASSWORD_MIN_AGE && (daysToExpire == 0 || value < daysToExpire);
    }

    public boolean arePasswordsHashed() {
        return passwordsHashed;
    }

    public void setPasswordsHashed(boolean passwordsHashed) {
        this.passwordsHashed = passwordsHashed;
    }

    public boolean getOutOfSyncHMCs() {
        return outOfSyncHMCs;
    }

    public void setOutOfSyncHMCs(boolean outOfSyncHMCs) {
        this.outOfSyncHMCs = outOfSyncHMCs;
    }

    public boolean getSingleLocalReset() {
        return singleLocalReset;
    }

    public void setSingleLocalReset(boolean singleLocalReset) {
        this.singleLocalReset = singleLocalReset;
    }

    /**
     * All fields are primitives, so the shallow copy made by super.clone() shares nothing with the
     * original; since the class is Cloneable, the catch is not expected to run.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
