package com.dratetro.workgroup.license.service.common;

import java.io.Serializable;

/**
 * Serializable contract for a product identifier carried as an integer value.
 */
public interface IProductID extends Serializable {
    String toString();
    boolean equals(Object o);
    int hashCode();
    public int getValue();
}
