package prisato.logging.messages;

import prisato.Master;

public class SecurityMessages {
    /**
     * Built in three steps on one String: the fixed "Checking ", then the type text, then the
     * quoted id, giving "Checking <type> lock for "id"".
     */
    public static String checkLockNdc(String id, int type) {
        String retVal = "Checking ";
        retVal = new StringBuffer().append(retVal).append(Master.getTypeAsString(type)).toString();
        retVal = new StringBuffer().append(retVal).append(" lock for \"").append(id).append("\"").toString();

        return retVal;
    }

    public static String clearUsersNdc() {
        return "Clearing all users";
    }

    public static String getAllRolesNdc() {
        return "Getting all roles";
    }

    public static String getAllUsersNdc() {
        return "Getting all users";
    }

    /**
     * A null group is reported as the default group rather than as "null". The role is not
     * checked, so getUsers("admin", null) gives "Getting all users for the default group and the
     * role admin." and a null role appears as null.
     */
    public static String getUsers(String role, String group) {
        StringBuffer s = new StringBuffer("Getting all users for ");

        if (group == null) {
            s.append("the default group");
        } else {
            s.append(group);
        }

        // The role clause is built in its own buffer and appended as a String; the result is the
        // same as appending the parts directly.
        s.append(new StringBuffer().append(" and the role ").append(role).append(".").toString());

        return s.toString();
    }

    public static String getLockHolderNdc(String name, int type) {
        return new StringBuffer().append("Getting ").append(Master.getTypeAsString(type)).append(" lock holder for \"")
            .append(name).append("\"").toString();
    }

    public static String getOneRoleNdc(String name) {
        return new StringBuffer().append("Getting role object for \"").append(name).append("\"").toString();
    }

    public static String getOneUserNdc(String name) {
        return new StringBuffer().append("Getting user object for \"").append(name).append("\"").toString();
    }

    public static String getOneGroupNdc(String name) {
        return new StringBuffer().append("Getting group object for \"").append(name).append("\"").toString();
    }

    public static String getRolesByGroupNdc(String groupname) {
        return
            new StringBuffer().append("Getting all roles that are in group \"").append(groupname).append("\"")
                .toString();
    }

    public static String getUsersByPatternNdc(String pattern) {
        return new StringBuffer().append("Getting all users matching \"").append(pattern).append("\"").toString();
    }

    public static String getUsersByGroupNdc(String groupname) {
        return
            new StringBuffer().append("Getting all users that belong to \"").append(groupname).append("\" group")
                .toString();
    }

    /**
     * Orders its parts as the user, the type text, then the quoted name: ("u1", "x", type) gives
     * "User "u1" is locking <type> "x"".
     */
    public static String lockNdc(String username, String name, int type) {
        return new StringBuffer().append("User \"").append(username).append("\" is locking ")
            .append(Master.getTypeAsString(type)).append(" \"").append(name).append("\"").toString();
    }

    public static String putRoleNdc(String name) {
        return new StringBuffer().append("Putting role \"").append(name).append("\"").toString();
    }

    public static String putUserNdc(String name) {
        return new StringBuffer().append("Putting user \"").append(name).append("\"").toString();
    }

    public static String removeRoleNdc(String rolename) {
        return new StringBuffer().append("Removing role \"").append(rolename).append("\"").toString();
    }

    public static String removeUserNdc(String username) {
        return new StringBuffer().append("Removing user \"").append(username).append("\"").toString();
    }

    public static String sizeNdc(int type) {
        return new StringBuffer("Getting number of ").append(Master.getTypeAsString(type)).toString();
    }

    /**
     * Names the lock holder, not the locked object; unlockAnotherUserNdc logs only the user being
     * unlocked.
     */
    public static String unlockNdc(String username, int type) {
        return new StringBuffer().append("Unlocking ").append(Master.getTypeAsString(type))
            .append(" lock held by \"").append(username).append("\"").toString();
    }

    public static String unlockAnotherUserNdc(String username) {
        return new StringBuffer().append("Unlocking user \"").append(username).append("\"").toString();
    }

    /**
     * Private so the class is never instantiated.
     */
    private SecurityMessages() {
    }
}
