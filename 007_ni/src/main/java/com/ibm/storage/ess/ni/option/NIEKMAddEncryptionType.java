package com.ibm.storage.ess.ni.option;

/**
 * Used when adding an encryption type.
 */
public class NIEKMAddEncryptionType
    extends NIEKMOption
{
    /** Serialization ID. */
    private static final long serialVersionUID = 1L;

    /** Singleton value of the Add option. */
    public static final NIEKMAddEncryptionType Option = new NIEKMAddEncryptionType();
    /** Internal String value of the Add option. */
    private String             value            = "Add";

    /**
     * Private constructor that prevents external entities from instantiating <code>NIEKMAddEncryptionType</code>
     * independently.
     */
    private NIEKMAddEncryptionType()
    {
        // Enforces the singleton property
    }

    /**
     * Returns the internal String value of the <code>NIEKMAddEncryptionType</code> option.
     * @return The internal String value of the Add encryption option.
     */
    @Override
    public String getValue()
    {
        // Returns the instance field, which its initializer sets to "Add" before the private
        // constructor body runs. The shared Option instance is the only object this class's code
        // builds.
        return value;
    }

}
