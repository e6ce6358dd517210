package prisato.businessinterval;

import flux.AllowableBusinessInterval;

import prisato.dev.BusinessIntervalNode;

import java.util.List;

/**
 * A business interval node that has child components and can locate, move and relink them within
 * the tree.
 */
public interface InternalBusinessIntervalNode extends BusinessIntervalNode
{
	/**
	 * Checks to see if the current node, not its descendants, contains a reference
	 * to the passed in allowableBusinessInterval
	 * 
	 * @param allowableBusinessInterval
	 */
	boolean contains(AllowableBusinessInterval allowableBusinessInterval);
	
	/**
	 * Builds a path of internal nodes only, down to the node that directly holds target, and adds
	 * it to path.
	 */
	boolean findFullPath(AllowableBusinessInterval target, List path);
	
	/**
	 * Checks for a path from the current node to the passed in allowableBusinessInterval.
	 * If a path is found then it is added to the list.
	 * 
	 * @param allowableBusinessInterval
	 */
	boolean findPathToComponent(AllowableBusinessInterval allowableBusinessInterval, List path);
	
	/**
	 * 
	 * @param allowableBusinessInterval -- the child not to return
	 * @return the other child of the parent
	 */
	AllowableBusinessInterval getOtherChild(AllowableBusinessInterval allowableBusinessInterval);
	
	/**
	 * Moves the component forward in a path to the destination we want to link to 
	 * 
	 * @param component
	 * @param parent
	 */
	void moveForward(AllowableBusinessInterval component, InternalBusinessIntervalNode parent);
	
	/**
	 * Moves the component backward in a path and links it to the destination we want to move it to 
	 * 
	 * @param component
	 * @param newParent
	 * @param currentParent
	 */
	void moveBackward(AllowableBusinessInterval component, InternalBusinessIntervalNode newParent, InternalBusinessIntervalNode currentParent);
	
	/**
	 * Replaces this node's reference to current with newReference.
	 */
	void updateReference(AllowableBusinessInterval current, AllowableBusinessInterval newReference);
}
