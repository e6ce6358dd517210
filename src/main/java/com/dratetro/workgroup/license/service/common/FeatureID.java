/*
 * Wraps an int feature number as a serializable identifier whose equality, hash code and string
 * form all come from that one number.
 */
package com.dratetro.workgroup.license.service.common;

public class FeatureID implements IFeatureID {

	/**
	 * Serial version unique id
	 */
    static final long serialVersionUID = 1;

    final int m_feature;

//
//
// Constructors
// 
//	

    public FeatureID(int feature) {
        m_feature = feature;
    }

//
//
// Public methods
//
//    

    public String toString() {
        return (m_feature + "");
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof FeatureID))
            return false;

        FeatureID featureID = (FeatureID) o;
        // Two FeatureIDs are equal exactly when their numbers match, whatever the instances.
        return m_feature == featureID.m_feature;
    }

    public int hashCode() {
        // The hash is the number itself, so equal features always hash alike.
        int result = m_feature;
        return result;
    }

    public int getValue() {
        return m_feature;
    }
}
