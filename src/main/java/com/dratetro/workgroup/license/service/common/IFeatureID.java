package com.dratetro.workgroup.license.service.common;

import java.io.Serializable;

/**
 * Serializable contract for a feature identifier carried as an integer value.
 */
public interface IFeatureID extends Serializable {
    String toString();
    boolean equals(Object o);
    int hashCode();
    public int getValue();
}
