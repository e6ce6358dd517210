package com.dratetro.workgroup.remoting.entry;

import net.jini.entry.AbstractEntry;

/**
 * An entry to contain the redundant process information attributes. If this object is
 * not attached to a given service, then the process is not redundant.
 * 
 * 
 */

public class RedundantProcessEntry extends AbstractEntry {

    /**
     * Required by the Serializable interface.
     */
    private static final long serialVersionUID = 256L;

    /**
     * true if this process is promoted to a primary role.
     */
    public Boolean m_isPrimary;

    public boolean isPrimary() {
        // A null field, as in a template, counts as not primary.
        return m_isPrimary == null ? false : m_isPrimary.booleanValue();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof RedundantProcessEntry) {
            RedundantProcessEntry that = (RedundantProcessEntry) obj;

            // Check for null because m_isPrimary could be null when returned from ServiceItem template.
            if (this.m_isPrimary == null && that.m_isPrimary != null)
                return false;

            // A null m_isPrimary here means both are null, so the entries are equal.
            if (this.m_isPrimary != null) // Avoid NullPointerExcpetion in that.equals below.
                if (!this.m_isPrimary.equals(that.m_isPrimary))
                    return false;
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hashcode = 17;
        // A null field hashes to 17, which agrees with equals treating two nulls as equal.
        if (m_isPrimary != null)
            hashcode = 37 * hashcode + m_isPrimary.hashCode();
        return hashcode;
    }

    /**
     * The default constructor (needed by the Entry spec).
     */
    public RedundantProcessEntry() {
    }
    
    /**
     * Copy constructor.
     */
    public RedundantProcessEntry(RedundantProcessEntry other) {
        // Boolean cannot be changed, so sharing the same reference is fine.
        this.m_isPrimary = other.m_isPrimary;
    }

    /**
     * Constructor that sets the primary flag.
     * 
     * @param primary
     *            True if this process is a primary process
     */
    public RedundantProcessEntry(boolean primary) {
        // The value is autoboxed, so this constructor never leaves the field null.
        m_isPrimary = primary;
    }
}
