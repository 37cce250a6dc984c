/*
 * Builds user-account change events whose integer type code tells which kind of change they
 * record. The constructor is private, so events come only from the static factories, and each
 * factory sets its own code and fills just the matching old/new pair or flag. Fields not set by
 * the chosen factory keep their defaults of null or false. The getters return the stored values.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIUserAccountModifiedEvent;
import com.ibm.storage.ess.ni.application.resource.NIUserAccountAccessMode;

public class NIUserAccountModifiedEventImpl extends NIUserAccountEventImpl implements NIUserAccountModifiedEvent
{
//	 -- private variables -----------------------------------------------------

	private static final long serialVersionUID = 1L;


	/**
	 * Set once per factory: 1 password modified, 2 password expired, 3 role, 4 scope, 5 access
	 * mode.
	 */
	private int type;						// Type set.

	private String oldRole = null ;			// Role before changing the user.
	private String newRole = null ;			// Role after changing the user.

	private String oldScope = null ;		// Scope before changing the user.
	private String newScope = null ;		// Scope after changing the user.

	private String ip = null ;
	private String application = null ;
	private String applevel = null ;

	/**
	 * Only getNIUserPasswordExpiredEvent sets this to true.
	 */
	private boolean	passwordExpired = false ;

	private NIUserAccountAccessMode oldAccessMode = null ; //Access mode before changing the user.
	private NIUserAccountAccessMode newAccessMode = null ; //Access mode after changing the user.

//	 -- private constructors -------------------------------------------------------------

	private NIUserAccountModifiedEventImpl( String luuname, int type )
	{
		super( luuname );
		this.type = type;
	}


	// Factory method.
	public static NIUserAccountModifiedEventImpl getNIUserPasswordModifiedEvent(
			final String luuname )
	{
		// Type 1 carries only the user name; roles, scopes and access modes stay null.
		return new NIUserAccountModifiedEventImpl( luuname, 1 );
	}

	/**
	 * Type 3; the scope and access-mode pairs stay null.
	 */
	public static NIUserAccountModifiedEventImpl getNIUserRoleModifiedEvent(
			final String luuname, String oldrole, String newrole )
	{
		NIUserAccountModifiedEventImpl evt =
			new NIUserAccountModifiedEventImpl( luuname, 3 );
		evt.oldRole = oldrole;
		evt.newRole = newrole;
		return evt;
	}

	/**
	 * Type 4; the role and access-mode pairs stay null.
	 */
	public static NIUserAccountModifiedEventImpl getNIUserScopeModifiedEvent(
				final String luuname,
				String oldscope,
				String newscope )
	{
		NIUserAccountModifiedEventImpl evt =
			new NIUserAccountModifiedEventImpl( luuname, 4 );
		evt.oldScope = oldscope;
		evt.newScope = newscope;
		return evt;
	}

	/**
	 * Type 5; the role and scope pairs stay null.
	 */
	public static NIUserAccountModifiedEventImpl getNIUserAccessModeModifiedEvent(
					final String luuname,
					NIUserAccountAccessMode oldaccessmode,
					NIUserAccountAccessMode newaccessmode )
	{
		NIUserAccountModifiedEventImpl evt =
			new NIUserAccountModifiedEventImpl( luuname, 5 );
		evt.oldAccessMode = oldaccessmode;
		evt.newAccessMode = newaccessmode;
		return evt;
	}

	/**
	 * Type 2 is the only factory that changes passwordExpired.
	 */
	public static NIUserAccountModifiedEventImpl getNIUserPasswordExpiredEvent(
				final String luuname )
	{
		NIUserAccountModifiedEventImpl evt =
			new NIUserAccountModifiedEventImpl( luuname, 2 );
		evt.passwordExpired = true;
		return evt;
	}

	/**
	 * Tells callers which old/new pair holds data, for example 4 means only getOldScope and
	 * getNewScope are filled.
	 */
	public int getType()
	{
		return type;
	}

	@Override
	public String getOldRole()
	{
		return oldRole;
	}

	/**
	 * Changes oldRole after construction without changing type, so it can put a role on a non-role
	 * event.
	 */
	public void setOldRole(String oldRole)
	{
		this.oldRole = oldRole;
	}

	@Override
	public String getNewRole()
	{
		return newRole;
	}

	@Override
	public String getOldScope()
	{
		return oldScope;
	}

	@Override
	public String getNewScope()
	{
		return newScope;
	}

	@Override
	public String getIP()
	{
		return ip;
	}

	@Override
	public String getApplication()
	{
		return application;
	}

	@Override
	public String getAppLevel()
	{
		return applevel;
	}

	@Override
	public boolean isPasswordExpired()
	{
		return passwordExpired;
	}

	@Override
	public NIUserAccountAccessMode getOldAccessMode()
	{
		return oldAccessMode;
	}

	@Override
	public NIUserAccountAccessMode getNewAccessMode()
	{
		return newAccessMode;
	}
}
