package com.dratetro.workgroup.license.service.common;

/**
 * Value wrapper around a node string; a null node makes equals and hashCode throw
 * NullPointerException.
 */
public class NodeID implements INodeID {

    /**
     * Changing this breaks reading NodeIDs serialized with the current value.
     */
    private static final long serialVersionUID = 1;

    private final String m_node;

//
//
// Constructors
// 
//

    public NodeID(String node) {
        m_node = node;
    }

//
//
// Public methods
//
//    

    @Override
    public String toString() {
        // Returns null, not the text "null", when the node is null.
        return (m_node);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // Only NodeID instances compare equal, not other INodeID implementations.
        if (!(o instanceof NodeID))
            return false;

        NodeID nodeID = (NodeID) o;
        return (m_node.equals(nodeID.m_node));

    }

    @Override
    public int hashCode() {
        // Matches equals, so equal node strings give equal hash codes.
        final int result = m_node.hashCode();
        return result;
    }

    public String getValue() {
        return m_node;
    }
}
