package com.ibm.storage.ess.ni.option;

/**
 * Used while removing the encryption type.
 */
public class NIEKMRemoveEncryptionType
    extends NIEKMOption
{
    /** Sequencial ID. */
    private static final long serialVersionUID = 1L;

    /** Singleton value of the Remove option. */
    public static final NIEKMRemoveEncryptionType Option = new NIEKMRemoveEncryptionType();

    /** Internal String value of the Remove option. */
    private String                                value  = "Remove";

    /** Private constructor so that external entities cannot access this constructor. Enforces a singleton implementation. */
    private NIEKMRemoveEncryptionType()
    {
        // Enforce the singleton pattern
    }

    /**
     * Returns the value of the <b>Remove</b> option as <code>String</code>.
     * @return <code>String</code> value of the <b>Remove</b> option.
     */
    @Override
    public String getValue()
    {
        // Returns the instance field, which its initializer sets to "Remove" before the private
        // constructor body runs. The shared Option instance is the only object this class's code
        // builds.
        return value;
    }

}
