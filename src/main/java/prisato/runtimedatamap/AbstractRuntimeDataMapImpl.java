package prisato.runtimedatamap;

import flux.runtimedatamap.AbstractRuntimeDataMap;

import prisato.ErrorMessages;

/**
 * The base class of the implementation of a run-time map entry.  This
 * generally  consists of a name defining either a source or a target of data 
 * in the run-time process model.
 */
public abstract class AbstractRuntimeDataMapImpl implements AbstractRuntimeDataMap, RuntimeDataMapConstant, Cloneable {
	
	public String name;
	
	/**
	 * Compares the name of this data map with the name of the given one,
	 * regardless of their types.
	 * 
	 * @param obj the Object to be compared with
	 * 
	 * @return true if name of the Target is the same as the name of the object
	 */
	protected boolean typeIndependantEquals(Object obj) {
		// The cast throws ClassCastException for any object outside this hierarchy, and a null obj
		// gives a NullPointerException, so callers check the concrete type first.
		AbstractRuntimeDataMapImpl arm = (AbstractRuntimeDataMapImpl) obj;
		// Two unnamed entries count as equal, while a null name never equals a non-null one in
		// either direction.
		if (this.getName() == null && arm.getName() == null)
		  return true;
		if (this.getName() != null)
		  return this.getName().equals(arm.getName());
		else
		  return false;
	}
  
	/** 
	 * Overrides the superclass hashCode
	 *
	 * @return the hashCode
	 */
	public int hashCode() {		
		// The type id is added so entries of different kinds with the same name usually hash
		// apart, e.g. name "x" gives "x".hashCode() + 4 for a Flow Chart source and + 12 for a
		// Flow Chart target.
		String name = this.getName();		
		if (name == null)			
		  return this.getTypeId(); // the name is null, just return the type
		else
		  return name.hashCode() + this.getTypeId();
	}
	
        /* (non javadoc)
         * @see flux.runtimedatamap.AbstractRuntimeDataMap#getName()
         */
	public String getName() {
		return this.name;
	}
	
    /* (non javadoc)
     * @see flux.runtimedatamap.AbstractRuntimeDataMap#setName()
     */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Get the type id.  This is the id value used 
         * to indentify the type of source/target this is (for example, a
         * Flow Context source, a Flow Context target, etc.).
	 */
	public abstract int getTypeId();

        /* (non-javadoc)
         * Public clone method.
         * @see java.lang.Object#clone()
         */
        public Object clone()  throws CloneNotSupportedException
        {
            // clone all the oridnary fields
            Object clone = super.clone();
                    
            // The copy is shallow, so subclasses with mutable fields must copy those themselves.
            return clone;
        }

        /**
         * Create a new AbstractRuntimeDataMapImpl.
         */
        public AbstractRuntimeDataMapImpl() {
        }
        
        /**
         * Create a new AbstractRuntimeDataMapImpl.
         * @param name the property name
         * @throws java.lang.IllegalArgumentException when the name is
         * null or an empty string.
         */
	public AbstractRuntimeDataMapImpl(String name)
	{
	    // Only this constructor rejects null or empty names; the no-argument constructor and
	    // setName leave the name unchecked.
	    if (name == null || name.equals(""))
	        throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("name"));
	    this.name = name;
	}

}
