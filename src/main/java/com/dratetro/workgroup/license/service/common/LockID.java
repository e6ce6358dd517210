/*
 * Wraps a lock string as a serializable identifier whose equality, hash code and toString all come
 * from that string.
 */
package com.dratetro.workgroup.license.service.common;

public class LockID implements ILockID {

    private static final long serialVersionUID = 1;

    private final String m_lock;

//
//
// Constructors
// 
//

    public LockID(String lock) {
        m_lock = lock;
    }

//
//
// Public methods
//
//    

    @Override
    public String toString() {
        return (m_lock);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof LockID))
            return false;

        LockID lockID = (LockID) o;
        // Compares by string content; the lock string must be non-null, since it is dereferenced
        // here and in hashCode.
        return (m_lock.equals(lockID.m_lock));

    }

    @Override
    public int hashCode() {
        final int result = m_lock.hashCode();
        return result;
    }

    public String getValue() {
        return m_lock;
    }
}
