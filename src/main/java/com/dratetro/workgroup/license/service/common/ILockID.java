package com.dratetro.workgroup.license.service.common;

import java.io.Serializable;

/**
 * Serializable contract for a lock identifier carried as a string value.
 */
public interface ILockID extends Serializable {
    String toString();
    boolean equals(Object o);
    int hashCode();
    String getValue();
}
