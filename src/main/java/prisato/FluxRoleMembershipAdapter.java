/*
 * Answers role and membership questions by reading users and roles through the Master's store.
 * getRoles runs a GetOneUser command without security checks, either alone or on a caller's
 * connection, and returns a new set that is empty when no user is found. getUserNames first
 * resolves the role's key within a group and then lists that role's user names. isUser checks
 * whether the user table has the name. Every SQLException is wrapped in an EngineException.
 */
package prisato;

import flux.EngineException;
import flux.security.User;

import prisato.security.commands.GetOneUser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of {@link RoleMembershipAdapter}
 * 
 */
public class FluxRoleMembershipAdapter implements RoleMembershipAdapter
{

	public Set getRoles(String username) throws EngineException
	{

		Set retVal = new HashSet();

		GetOneUser getOneUser = new GetOneUser(master, username);

		// A missing user leaves a null command result, which yields an empty role set.
		getOneUser.runWithoutSecurityChecks();

		User user = (User)getOneUser.getCommandResult();
		if(user != null)
			retVal.addAll(user.getRoles());

		return retVal;
	}

	public Set getRoles(String username, Connection con) throws EngineException
	{
		Set retVal = new HashSet();

		GetOneUser getOneUser = new GetOneUser(master, username, con);

		// Performs the same lookup, but on the connection the caller supplies.
		getOneUser.runWithConnectionWithoutSecurity(con);

		User user = (User)getOneUser.getCommandResult();
		if(user != null)
		{
			retVal.addAll(user.getRoles());
		}

		return retVal;

	}

	public Set getUserNames(String role, String group) throws EngineException
	{
		Set retVal = new HashSet();
		Connection con = null;
		try
		{
			con =
				master.getConnectionPool().getConnection(master.getSystemLogger(),
					true);

			// A null key means there is no such role in the group, and an empty set is returned.
			Long rolePk =
				master.getStore().getTableValidator().ROLE_TABLE.getRolePk(con, master,
					role, group);

			if(rolePk != null)
			{
				retVal.addAll(master.getStore().getTableValidator().USER_TABLE
					.getUserNamesByRole(master, con, rolePk));
			}

			return retVal;

		} catch (SQLException e)
		{
			throw new EngineException(e);
		}
	}

	public boolean isUser(String name) throws EngineException
	{
		try
		{
			// An SQLException raised while getting the connection or while querying is rethrown as
			// an EngineException.
			return master.getStore().getTableValidator().USER_TABLE.exists(
				master.getConnectionPool().getConnection(master.getSystemLogger(), true),
				name);

		} catch (SQLException e)
		{
			throw new EngineException(e);
		}
	}

	private Master master;

	public FluxRoleMembershipAdapter(Master master)
	{
		super();
		this.master = master;
	}

}
