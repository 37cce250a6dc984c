package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.policy.CopyRules;

/**
 * This is the base class for the chooser rules.
 */
public abstract class BaseChooserRules
{
	
	private String sessionName = null;
	
	private String sequenceName = null;
    
    /**
     * Stays null until setRules is called. ESSMMChooserRules checks for null before reading the
     * rules name.
     */
    private CopyRules rules = null;

	
	
	/**
	 * Return code for a compatible pair. Subclasses use other nonzero codes for each failure.
	 */
	public static final int VOLUMES_COMPATIBLE = 0;


	/**
	 * Create a BaseChooserRules with only a session name.
	 * @param sessionName
	 */
	public BaseChooserRules(String sessionName)
	{
		setSessionName(sessionName);
	}
	
	/**
	 * Constructs a BaseChooserRules object for checking compatibility of source and target Elements in copy relationships. 
	 * The source and target Elements may not be the actual source and target for that sequence.
	 * They may be candidates for the source or target. Therefore, the sequenceName should identify
	 * the sequence for which the source and target volumes are candidates for, ie, the source and target
	 * volume selections for that sequence.
	 * @param sessionName the session to use with the compatibility check
	 * @param sequenceName the name of the sequence to use in the compatibility check.
	 */
	public BaseChooserRules(String sessionName, String sequenceName)
	{
		setSessionName(sessionName);
		setSequenceName(sequenceName);
	}
	
	/**
	 * @return the name of the sequence
	 */
	public String getSequenceName()
	{
		return sequenceName;
	}

	/**
	 * @return the name of the session
	 */
	public String getSessionName()
	{
		return sessionName;
	}

	/**
	 * Set the sequenceName.
	 * @param sequenceName The sequenceName to set.
	 */
	protected void setSequenceName(String sequenceName)
	{
		this.sequenceName = sequenceName;
	}

	/**
	 * Set the sessionName.
	 * @param sessionName The sessionName to set.
	 */
	protected void setSessionName(String sessionName)
	{
		this.sessionName = sessionName;
	}
    
    public CopyRules getRules()
    {
		return rules;
	}
    
    public void setRules(CopyRules rules)
    {
        this.rules = rules;
    }

}
