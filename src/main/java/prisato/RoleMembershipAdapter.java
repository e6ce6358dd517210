package prisato;

import flux.EngineException;

import java.sql.Connection;
import java.util.Set;

/**
 * Tells which roles a user holds and which users hold a role, from the engine's own security
 * data, from Active Directory, or not at all.
 */
public interface RoleMembershipAdapter
{
    /**
     * Returns the names of the roles the user holds.
     */
    Set getRoles(String username) throws EngineException;

    /**
     * Returns the names of the roles the user holds, read through the given connection.
     */
    Set getRoles(String username, Connection connection) throws EngineException;

    /**
     * Returns the names of the users in the group that hold the role.
     */
    Set getUserNames(String role, String group) throws EngineException;

    /**
     * Returns whether the name is a user's rather than a role's.
     */
    boolean isUser(String name) throws EngineException;
}
