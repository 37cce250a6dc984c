package com.ibm.storage.ess.ni.option;

/**
 * Delete encryption group.
 */
public class NIEncryptionGroupDelete
    extends NIEncryptionGroupOption
{
    /** Serialization ID. */
    private static final long                    serialVersionUID = 1L;

    /** Singleton instance of this class. */
    public static final NIEncryptionGroupDelete Option           = new NIEncryptionGroupDelete();

    /** String identifier for this class. */
    private static String                   value            = "DESTROY";

    /**
     * Private constructor prevents external invocation of this constructor. Enforces the singleton property.
     */
    private NIEncryptionGroupDelete()
    {
        // Enforces the singleton property
    }

    /**
     * @return <code>String</code> value of option.
     */
    @Override
    public String getValue()
    {
        // The returned text is "DESTROY", not the verb in the class name. value is static and is
        // read only at call time, so it is set before any call.
        return value;
    }

}
