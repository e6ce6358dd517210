/*
 * Static argument checks that throw IllegalArgumentException, or EngineException in the group and
 * wrapping variants, when input breaks a rule. String checks go through StringUtil.verifyString,
 * and the permission checks share isFluxPermission. Error texts come from ErrorMessages, and no
 * state is kept, so the methods can be called in any order.
 */
package prisato.util;

import flux.EngineException;
import flux.security.AdministratorPermission;
import flux.security.GroupAdministratorPermission;
import flux.security.MessageAdministratorPermission;
import flux.security.NamespacePermission;
import flux.security.PublisherAdministratorPermission;
import flux.security.VariablePermission;

import prisato.ErrorMessages;
import prisato.StringUtil;

import java.security.Permission;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ArgVerifier
{

	public static void verifyArgument (String name, String arg)
	{
		StringUtil.verifyString(arg, name);
	}

	/**
	 * Zero passes; only values below zero, such as -1, throw.
	 */
	public static void verifyNonNegativeNumber (String name, int number)
	{
		if (number < 0)
		{
			throw new IllegalArgumentException (ErrorMessages.makeNegativeNumberError(name));
		}
	}

	/**
	 * An empty map passes. A null key is accepted only when allownullkey is true. Its value, like
	 * every other value, must then be a non-null String, and a non-String key fails.
	 */
	public static void verifyStringStringMap (Map map, boolean allownullkey)
	{
		Iterator keyIter = map.keySet().iterator();
		Object key;
		Object value;

		while (keyIter.hasNext())
		{
			key = keyIter.next();

			if (key == null)
			{
				if (allownullkey)
				{
					value = map.get(key);

					if (value == null)
					{
						throw new IllegalArgumentException (ErrorMessages.makeNullError("value"));
					}

					if (!(value instanceof String))
					{
						throw new IllegalArgumentException (ErrorMessages.makeNotAStringStringMapError("value"));
					}
				}
				else
				{
					throw new IllegalArgumentException (ErrorMessages.makeNullError("key"));
				}
			}
			else if (!(key instanceof String))
			{
					throw new IllegalArgumentException (ErrorMessages.makeNotAStringStringMapError("key"));
			}
			else if (map.get(key) == null)
			{
				throw new IllegalArgumentException (ErrorMessages.makeNullError("value"));
			}
			else if (!(map.get(key) instanceof String))
			{
				throw new IllegalArgumentException (ErrorMessages.makeNotAStringStringMapError("value"));
			}
		}
	}

	/**
	 * Each element must pass isFluxPermission, and the first that does not aborts with its class
	 * name in the message; an empty set passes.
	 */
	public static void verifyPermissions (Set permissions)
	{
		Iterator permIter = permissions.iterator();
		Permission perm;

		while (permIter.hasNext())
		{
			perm = (Permission)permIter.next();

			if (!isFluxPermission(perm))
			{
				throw new IllegalArgumentException (ErrorMessages.makeNotAFluxPermission(perm.getClass().getName()));
			}
		}
	}

	/**
	 * The test uses instanceof, so subclasses of the six types also match, and null returns false.
	 */
	public static boolean isFluxPermission (Permission permission)
	{
		if (permission instanceof AdministratorPermission ||
			permission instanceof NamespacePermission ||
			permission instanceof MessageAdministratorPermission ||
			permission instanceof GroupAdministratorPermission ||
			permission instanceof PublisherAdministratorPermission ||
			permission instanceof VariablePermission)
		{
			return true;
		}

		return false;
	}

	/**
	 * A null set is accepted. Only GroupAdministratorPermission entries are checked, each by
	 * equals against one built for the given group; other types are ignored.
	 */
	public static void verifyGroupPermission (String group, Set permissions) throws EngineException
	{
		if (permissions != null)
		{
			Iterator permIter = permissions.iterator();
			Permission perm;

			while (permIter.hasNext())
			{
				perm = (Permission)permIter.next();

				if (perm instanceof GroupAdministratorPermission)
				{
					//does the group correspond to another group?
					if (!((GroupAdministratorPermission)perm).equals(new GroupAdministratorPermission(group)))
					{
						throw new EngineException (ErrorMessages.makeCannotHaveGroupAdministratorPermissionForAnotherGroup());
					}
				}
			}
		}
	}

	/**
	 * Turns the unchecked failure from verifyArgument into the checked EngineException, passing
	 * the original exception to it.
	 */
	public static void verifyAndThrowEngineException (String name, String arg)
		throws EngineException
	{
		try
		{
			verifyArgument(name, arg);
		}
		catch (IllegalArgumentException e)
		{
			throw new EngineException (e);
		}
	}

	public static void emptyMethod ()
	{
	}
}
