/*
 * Helpers that enginecommands share to check flow-chart state filters and to map namespaces to and
 * from a security group. When security is on, a stored namespace carries the caller's group as its
 * first segment. Callers prepend that segment with addGroupName before they reach the store, and
 * strip it with removeGroupName on the way out. The group comes from the engine subject's
 * GroupPrincipal, the logged-in user's entry in the user table, or the fixed "default" group,
 * depending on the security and policy-override settings.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.SubState;
import flux.SuperState;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.StringUtil;
import prisato.security.GroupPrincipal;

import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

public class CommandUtil {
    /**
     * Throws IllegalArgumentException when the namespace is null or empty, when either state is
     * null, or when NORMAL is paired with FAILED, which this code treats as an impossible
     * combination.
     */
    static void validateState(String namespace, SuperState superState, SubState subState) {
        if ((namespace == null) || namespace.equals("")) {
            throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("namespace"));
        }
        if (superState == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("superState"));
        }
        if (subState == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("subState"));
        }
        if (( superState == flux.SuperState.NORMAL ) && ( subState == flux.SubState.FAILED )) {
            throw new IllegalArgumentException(ErrorMessages.makeBadStateCombination(superState, subState));
        }
    }

    public static String addGroupName(Master master, Connection con, String namespace) throws SQLException, EngineException {
        String groupName = getGroupName(master, con);
        namespace = addGroupName(groupName, namespace);
        return namespace;
    }

    /**
     * With a null group the namespace is returned unchanged, so callers can pass through the
     * result of the getGroupName methods when security is off.
     */
    public static String addGroupName(String groupName, String namespace) {
        if (groupName != null) {
            // Both forms end up with one separator, e.g. group "grp" with "a/b" or "/a/b" each
            // yields "/grp/a/b".
            if (!namespace.startsWith("/")) {
                namespace = ("/" + groupName + "/" + namespace);
            } else {
                namespace = ("/" + groupName + namespace);
            }
        }
        return namespace;
    }

    /**
     * Derives the group from the namespace itself rather than from the caller, so it only strips a
     * prefix the namespace already carries.
     */
    public static String removeGroupName(Master master, String namespace) {
        String groupName = getGroupName(master, namespace);
        if (StringUtil.isNullOrEmpty(groupName)) {
            return namespace;
        } else {
            return removeGroupName(groupName, namespace);
        }
    }

    /**
     * With security on, the group is the text between the leading character and the next '/'. For
     * "/grp/a" indexOf("/", 1) is 4, so the group is "grp". For "/a" there is no second slash and
     * the result is null. With security off the result is always null.
     */
    public static String getGroupName(Master master, String namespace) {
        String retVal = null;
        if (master.getConfiguration().getSecurityEnabled()) {
            int index = namespace.indexOf("/", 1);
            if (index == -1) {
                retVal = null;
            } else {
                retVal = namespace.substring(1, index);

            }
        }
        return retVal;
    }

    public static String removeGroupName(Master master, Connection con, String namespace) throws SQLException, EngineException {
        String groupName = getGroupName(master, con);
        namespace = removeGroupName(groupName, namespace);
        return namespace;
    }

    /**
     * Drops the group length plus one character but keeps the slash after the group, e.g. "grp"
     * and "/grp/a/b" give "/a/b". A null group leaves the namespace as is.
     */
    public static String removeGroupName(String groupName, String namespace) {
        if (groupName != null) {
            namespace = namespace.substring(groupName.length() + 1);
        }
        return namespace;
    }

    public static String getGroupNameByUser(Master master, Connection con, String user) throws SQLException {
        if (master.getConfiguration().getSecurityEnabled()) {
            return master.getStore().getTableValidator().USER_TABLE.getGroupName(master, con, user);
        } else {
            return null;
        }
    }

    /**
     * With the policy override off, every caller maps to "default" before the subject is looked
     * at. With it on, the subject's group wins, then the logged-in user's group from the user
     * table. Otherwise, and always with security off, the result is null.
     */
    public static String getGroupName(Master master, Connection con) throws SQLException, EngineException {
        if (master.getConfiguration().getSecurityEnabled()) {
            if (!master.getConfiguration().getSecurityPolicyOverrideEnabled()) {
                return "default";
            } else {
                String groupName = getGroupNameFromSubject(master);
                if (groupName != null) {
                    return groupName;
                } else {
                    String loggedInUserName = master.getEngine().getSubjectManager().getUsername();
                    if (loggedInUserName != null) {
                        return getGroupNameByUser(master, con, loggedInUserName);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike the connection-taking overload, this one checks the subject first and falls back to
     * "default" only when the override is off. There is no user-table lookup, so an
     * override-enabled caller without a group principal gets null.
     */
    public static String getGroupName(Master master) throws EngineException {
        if (master.getConfiguration().getSecurityEnabled()) {
            String groupName = getGroupNameFromSubject(master);
            if (groupName != null) {
                return groupName;
            }
            if (!master.getConfiguration().getSecurityPolicyOverrideEnabled()) {
                return "default";
            }
        }
        return null;
    }

    /**
     * Returns the name of the first GroupPrincipal the set's iterator yields and ignores any
     * others. Returns null when the subject has none.
     */
    private static final String getGroupNameFromSubject(Master master) throws EngineException {
        Set principals = master.getEngine().getSubject().getPrincipals();
        for (Iterator i = principals.iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof GroupPrincipal) {
                Principal p = (Principal)o;
                return p.getName();
            }
        }
        return null;
    }

}
