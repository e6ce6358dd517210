/*
 * A role membership adapter that grants nothing and rejects no one. Role and user name lookups
 * return new empty sets, the Connection overload ignores its connection, and isUser accepts every
 * name.
 */
package prisato;

import flux.EngineException;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;

public class NullRoleMembershipAdapter
implements RoleMembershipAdapter
{

    
    public Set getRoles(String username)
    throws EngineException
    {
        return new HashSet();
    }

    public Set getRoles(String username, Connection connection)
    throws EngineException
    {
        return getRoles(username);
    }

    public Set getUserNames(String role, String group)
    throws EngineException
    {
        return new HashSet();
    }

    public boolean isUser(String name)
    throws EngineException
    {
        return true;
    }


}
