package com.ibm.storage.ess.ni.option;

/**
 * Deactive encryption group.
 */
public class NIEncryptionGroupDeactivate
    extends NIEncryptionGroupOption
{
    /** Serialization ID. */
    private static final long                    serialVersionUID = 1L;

    /** Singleton instance of this class. */
    public static final NIEncryptionGroupDeactivate Option           = new NIEncryptionGroupDeactivate();

    /** String identifier for this class. */
    private static String                   value            = "DEACTIVATE";

    /**
     * Private constructor prevents external invocation of this constructor. Enforces the singleton property.
     */
    private NIEncryptionGroupDeactivate()
    {
        // Enforces the singleton property
    }

    /**
     * @return <code>String</code> value of option.
     */
    @Override
    public String getValue()
    {
        // value is static and shared by all instances. Option is built before value is assigned,
        // but the constructor never reads it, so getValue always sees "DEACTIVATE".
        return value;
    }

}
