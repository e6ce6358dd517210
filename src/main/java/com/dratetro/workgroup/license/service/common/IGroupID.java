package com.dratetro.workgroup.license.service.common;

import java.io.Serializable;

/**
 * Serializable contract for a group identifier carried as a string value.
 */
public interface IGroupID extends Serializable {
    String toString();
    boolean equals(Object o);
    int hashCode();
    public String getValue();
}
