package com.dratetro.workgroup.license.service.common;

import java.io.Serializable;

/**
 * Serializable set of node, product, feature, group and lock identifiers describing a license,
 * with equals and matches declared as two separate comparisons.
 */
public interface ILicenseParams extends Serializable {
    INodeID getNodeID();
    IProductID getProductID();
    IFeatureID getFeatureID();
    IGroupID getGroupID();
    ILockID getLockID();
    public ILockID[] getLockIDs();
    String toString();
    boolean equals(Object o);
    boolean matches(Object o);
    int hashCode();
}
