/*
 * Base for pairs that hold one object and assign named values to it, with subclasses supplying
 * assign and findType; by default satisfyReference ignores its extra arguments and just calls
 * assign, and getReferenceData returns null.
 */
package prisato.xml.five_zero_converter;

import flux.EngineException;

import java.lang.reflect.InvocationTargetException;

public abstract class Pair {
	protected final Object object;

    public Object getObject() {
        return object;
    }

	public void satisfyReference(String name, Object value, Object data, Object fakeInstance)
	throws InvocationTargetException, IllegalAccessException, NoSuchFieldException, EngineException {
		assign(name, value);
	}
	
	public abstract void assign(String name, Object value) 
	throws IllegalAccessException, InvocationTargetException, NoSuchFieldException, EngineException;
	
	public abstract Class findType(String name) throws ClassNotFoundException;

	public Object getReferenceData() {
		return null;
	}
    
    public Pair(Object object) {
    	this.object = object;    	
    }
}
