package com.ibm.csm.server.ha.db;

import com.ibm.csm.server.ha.HaObject;

/**
 * Notification that DC data was updated
 */
public class HaDCUpdated implements HaObject
{
	/** Serializable UID */
	private static final long serialVersionUID = 199253568563250002L;
	
	/** Constructs a HaDCUpdated object */
	public HaDCUpdated()
	{
	}
	
	/**
	 * Constructs a string for this object
	 * @return the class name
	 */
	public String toString()
	{
		// This object holds no state, so the class name is the whole description.
		return new StringBuilder().append(this.getClass().getName()).toString();
	}
	
	/** Equal to any object of the same class */
	public boolean equals(Object o)
	{
		if (! (o instanceof HaDCUpdated))
			return false;
		
		HaDCUpdated obj = (HaDCUpdated)o;
		// instanceof would also accept subclasses. Comparing the classes keeps equals symmetric,
		// so a subclass instance never equals a base instance.
		return this.getClass().equals(obj.getClass());
	}
	
	/** Hash code based on the class name */
	public int hashCode()
	{
		// Every instance of one class is equal to the others, so all of them share this hash.
		return this.getClass().getName().hashCode();
	}
}
