package prisato.dev;

import flux.AllowableBusinessInterval;
import flux.dev.AllowableBusinessIntervalDev;

import java.util.List;

/**
 * Represents the nodes in an enumeration of AllowableBusinessIntervalDev objects.
 * Part of a linked-list data structure.
 *
 */

public interface BusinessIntervalNode extends AllowableBusinessIntervalDev {

  /**
   * Get the List of BusinessIntervalElement objects that make up this object.
   * 
   * @return List of BusinessIntervalElement objects
   */
  public List getBusinessIntervalElements();

  /**
   * Remove the AllowableBusinessInterval object with the specified name.
   * 
   * @param name the name of the object to remove
   * @param removed an AllowableBusinessInterval to refer to when removing
   */
  public void remove(String name, AllowableBusinessInterval removed);

  /**
   * Set the AllowableBusinessInterval that this object points to in the chain.
   * 
   * @param pointer the AllowableBusinessInterval to point to
   */
  public void setPointer(AllowableBusinessInterval pointer);

}
