/*
 * Groups the identifiers of a license: node, product, feature, an optional group and an optional
 * lock array. It supplies a colon-separated string form, a full equality over every field, and a
 * narrower matches test that ignores node and locks. hashCode uses the same fields as equals, so
 * equal params always hash alike.
 */
package com.dratetro.workgroup.license.service.common;

public class LicenseParams implements ILicenseParams {
    
    /**
	 * Serial version unique id
	 */
    private static final long serialVersionUID = 1;

    /**
     * Written in place of a null group or a null lock array in toString.
     */
    private static final String NULL_STRING = "null";
    private static final String SEPARATOR = ":";

    private INodeID m_nodeID;
    private IProductID m_productID;
    private IFeatureID m_featureID;
    private IGroupID m_groupID;
    /**
     * May be null; getLockID treats the first entry as the primary lock.
     */
    private ILockID[] m_lockIDs;

//
//
// Constructors
// 
//	

    public LicenseParams(final INodeID nodeID, 
            final IProductID productID, 
            final IFeatureID featureID, 
            final IGroupID groupID, 
            final ILockID[] lockIDs) {
       
        m_nodeID = nodeID;
        m_productID = productID;
        m_featureID = featureID;
        
        m_groupID = groupID;
        // The caller's array is stored as given, so later changes the caller makes to its entries
        // show through here.
        m_lockIDs = lockIDs;
        
    }

//
//
// Public methods
//   
    public INodeID getNodeID() {
        return m_nodeID;
    }
    
    public IProductID getProductID() {
        return m_productID;
    }
    
    public IFeatureID getFeatureID() {
        return m_featureID;
    }
    
    public IGroupID getGroupID() {
        return m_groupID;
    }
    
    public ILockID getLockID() {
    	if (m_lockIDs == null)
    		return null;
    		
        // A non-null array must hold at least one entry, since index 0 is read without a length
        // check.
        return m_lockIDs[0];
    }

    public ILockID[] getLockIDs() {
     
        return m_lockIDs;
    }
    
    public String toString()  {
        // Node, product and feature must be non-null, as toString is called on each. For node
        // "n1", product 5, feature 7, group "g" and locks "a","b" the result is "n1:5:7:g:a b "
        // with a trailing space.
        final StringBuffer result = new StringBuffer (
                getNodeID().toString() + SEPARATOR + 
                getProductID().toString() + SEPARATOR + 
                getFeatureID().toString() + SEPARATOR);
        
        if (getGroupID() == null)
            result.append(NULL_STRING);
        else
            result.append(getGroupID().toString());
        
        result.append(SEPARATOR);
        if (getLockIDs() == null) {
        	result.append(NULL_STRING);
        }
        else {
        	// Each lock is followed by a space, including the last one.
        	for (int i = 0; i < getLockIDs().length; i++)
        		result.append(getLockIDs()[i].toString() + ' ');
        }
        
        return (result.toString());
      }
     
      public boolean equals(Object o)  {
        if (this == o)
          return true;
        
        if (!(o instanceof LicenseParams)) 
          return false;
        
        LicenseParams request = (LicenseParams) o;

        // Node, product and feature are compared unconditionally, so they must be non-null on this
        // side.
        if (!getNodeID().equals(request.getNodeID()))
          return false;

        if (!getProductID().equals(request.getProductID()))
          return false;

        if (!getFeatureID().equals(request.getFeatureID()))
          return false;

        // A null group equals only another null group.
        if (getGroupID() == null) {
          if (request.getGroupID() != null)
            return false;
        } else if (!getGroupID().equals(request.getGroupID()))
          return false;
        
        if (getLockIDs() == null) {
        	if (request.getLockIDs() != null)
        		return false;
        }
        else {
        	// Lock arrays must have the same length and equal entries in the same order; a null
        	// array equals only another null array.
        	if (request.getLockIDs() == null || getLockIDs().length != request.getLockIDs().length)
        		return false;
        	
        	for (int i = 0; i < getLockIDs().length; i++)
        		if (!getLockIDs()[i].equals(request.getLockIDs()[i]))
        			return false;
        }

        return true;
      }
      
      /**
       * Same checks as equals but without node and lock identifiers, so params from different
       * nodes or locks can still match when product, feature and group agree.
       */
      public boolean matches(Object o)  {
          if (this == o)
              return true;
          
          if (!(o instanceof LicenseParams)) 
            return false;
          
          LicenseParams request = (LicenseParams) o;

          if (!getProductID().equals(request.getProductID()))
            return false;

          if (!getFeatureID().equals(request.getFeatureID()))
            return false;

          if (getGroupID() == null) {
            if (request.getGroupID() != null)
              return false;
          } else if (!getGroupID().equals(request.getGroupID()))
            return false;
          
          return true;
        }
      
      public int hashCode()  {
        // Combines fields with the 17/37 multiplier scheme; a null group or null lock array adds
        // nothing, which stays consistent with equals because nulls only equal nulls.
        int hash = 17;
        hash = 37 * hash + getNodeID().hashCode();
        hash = 37 * hash + getProductID().hashCode();
        hash = 37 * hash + getFeatureID().hashCode();
        if (getGroupID() != null)
          hash = 37*hash + getGroupID().hashCode();
        if (getLockIDs() != null) {
        	ILockID lockIDs[] = getLockIDs();
        	for (int i = 0; i < lockIDs.length; i++)
        		hash = 37*hash + lockIDs[i].hashCode();
        }
        
        return (hash);
      }
}
