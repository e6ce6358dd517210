/*
 * Wraps a group name string as a serializable identifier whose equality, hash code and toString
 * all delegate to that string.
 */
package com.dratetro.workgroup.license.service.common;

public class GroupID implements IGroupID {

    private static final long serialVersionUID = 1;

    private final String m_group;

//
//
// Constructors
// 
//

    public GroupID(String group) {
        m_group = group;
    }

//
//
// Public methods
//
//    

    @Override
    public String toString() {
        return (m_group);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof GroupID))
            return false;

        GroupID groupID = (GroupID) o;
        // Compares names by content rather than reference; the name must be non-null, since both
        // this and hashCode call methods on it.
        return (m_group.equals(groupID.m_group));
    }

    @Override
    public int hashCode() {
        final int result = m_group.hashCode();
        return result;
    }

    public String getValue() {
        return m_group;
    }
}
