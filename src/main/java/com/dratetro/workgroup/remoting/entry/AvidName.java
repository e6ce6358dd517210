package com.dratetro.workgroup.remoting.entry;

import net.jini.lookup.entry.Name;

/**
 * Like {@link Name}, this class's purpose is just to provide information
 * to people (e.g. a service display name).
 */
public class AvidName extends Name {

    /**
     * Required by the Serializable interface.
     */
    private static final long serialVersionUID = 0L;
    
	/**
	 * The default constructor (needed by the Entry spec).
	 */
	public AvidName() {
		// The no-argument form leaves the name null, so in a lookup template it matches any name.
		super();
	}
	
	/**
	 * Constructor that sets the name.
	 * 
	 * @param	name	what to call the service
	 */
	public AvidName(String name) {
		// The name is kept as given, with no product prefix; NameEntryFactory adds that prefix
		// before it gets here.
		super(name);
	}	
	
}
