package prisato.messaging;

import flux.messaging.RuntimeMessageDefinition;
import flux.runtimedatamap.AbstractRuntimeDataMapSource;

import prisato.ErrorMessages;
import prisato.util.ObjectCloner;
import prisato.variables.CaseInsensitiveStringMap;

import java.util.Iterator;
import java.util.Map;

/**
 * Holds four case-insensitive maps: constant body and properties, and runtime body and properties
 * whose values must all be AbstractRuntimeDataMapSource instances.
 */
public class RuntimeMessageDefinitionImpl implements RuntimeMessageDefinition, Cloneable {
    /**
     * The constant body of published messages.
     */
    public Map constant_body = new CaseInsensitiveStringMap();
    
    /**
     * The constant properties of published messages.
     */
    public Map constant_props = new CaseInsensitiveStringMap();

    /**
     * The runtime body of published messages.
     */
    public Map dynamic_body = new CaseInsensitiveStringMap();

    /**
     * The runtime properties of published messages.
     */
    public Map dynamic_props = new CaseInsensitiveStringMap();

    /**
     *
     * @see java.lang.Object#clone()
     */
    public Object clone() throws CloneNotSupportedException {
        //Do the shallow copy
        RuntimeMessageDefinitionImpl copy = (RuntimeMessageDefinitionImpl)super.clone();
        
        //Deep copy all the maps, must do it explicitly
        copy.constant_body = (Map)ObjectCloner.cloneDeeply(constant_body);
        // Each map is deep-copied so that changing a clone's maps leaves the original's contents
        // unchanged.
        copy.constant_props = (Map)ObjectCloner.cloneDeeply(constant_props);
        copy.dynamic_body = (Map)ObjectCloner.cloneDeeply(dynamic_body);
        copy.dynamic_props = (Map)ObjectCloner.cloneDeeply(dynamic_props);
        
        return copy;
    }

    
    //
    //Getters
    //
    /**
     * @return the constant part of the body of the message this runtime
     *         message definition represents.
     */
    public Map getMessageBody() {
        // Returns the live map, not a copy; callers that modify it modify this definition.
        return constant_body;
    }

    /**
     * @return the constant part of the properties of the message this runtime
     *         message definition represents.
     */
    public Map getMessageProperties() {
        return constant_props;
    }

    /**
     * @return the priority of the message.
     */
    public int getPriority() {
        Object obj = constant_props.get("PRIORITY");
        if (obj == null) {
            // A missing PRIORITY entry reads as the default of 10, the same default checkPriority
            // stores.
            return MessageImpl.DEFAULT_PRIORITY;
        }

        // A non-Integer PRIORITY put directly into the returned map makes this cast throw
        // ClassCastException.
        return ((Integer)obj).intValue();
    }

    /**
     * @return the runtime evaluated part of the body of the message this
     *         runtime message definition represents.
     */
    public Map getRuntimeMessageBody() {
        return dynamic_body;
    }

    /**
     * @return the runtime evaluated part of the properties of the message this
     *         runtime message definition represents.
     */
    public Map getRuntimeMessageProperties() {
        return dynamic_props;
    }

    //
    //Setters
    //
    /**
     * @params
     *         constantBody the constant part of the body of the message this
     *         runtime message definition represents.
     */
    public void setMessageBody(Map constantBody) {
        if (constantBody == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("message body"));
        }

        // Passing this definition's own map back in would clear it before putAll copied anything,
        // so self-assignment is skipped.
        if (constant_body != constantBody) {
            constant_body.clear();
            constant_body.putAll(constantBody);
        }
    }

    /**
     * @params
     *         constantProperties the constant part of the properties of the
     *         published message.
     */
    public void setMessageProperties(Map constantProperties) {
        if (constantProperties == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("message properties"));
        }

        //Verify that the priority is set correctly.
        checkPriority(constantProperties);

        if (constant_props != constantProperties) {
            constant_props.clear();
            constant_props.putAll(constantProperties);
        }
    }

    /**
     * @params
     *         priority the priority of the message.
     */
    public void setPriority(int priority) {
        // Rejects values below 1 before anything is stored.
        verifyPriority(priority);

        constant_props.put("PRIORITY", new Integer(priority));
    }

    /**
     * Ensures PRIORITY is a valid Integer, storing 10 when it is absent; anything not an Integer
     * is rejected.
     */
    private final void checkPriority(Map constantProperties) {
        Object obj = constantProperties.get("PRIORITY");
        Integer i = null;
        if (obj == null) {
            //default to 10 if no priority is specified.
            i = new Integer(MessageImpl.DEFAULT_PRIORITY);
        } else if (obj.getClass().isAssignableFrom(
                integerClass != null ? integerClass
                : (integerClass = loadClass("java.lang.Integer")))) {
            i = (Integer)obj;

            verifyPriority(i);
        } else {
            throw new IllegalArgumentException(
                    ErrorMessages.makeIllegalMessagePriorityError(obj.toString()));
        }

        // Writes the resolved priority back, so a map without PRIORITY afterwards holds 10.
        constantProperties.put("PRIORITY", i);
    }

    /**
     * The only rule is a lower bound: 1 and above pass, 0 and negatives throw.
     */
    private final void verifyPriority(int i) {
        if (i < 1) {
            throw new IllegalArgumentException(
                    ErrorMessages.makeIllegalMessagePriorityError(
                            new Integer(i).toString()));
        }
    }

    /**
     * @params
     *         dynamicBody the runtime evaluated part of the body of the
     *         published message.
     */
    public void setRuntimeMessageBody(Map dynamicBody) {
        setRuntimeMap(dynamic_body, dynamicBody);
    }

    /**
     * @params
     *         dynamicProperties the runtime evaluated part of the properties
     *         of the published message.
     */
    public void setRuntimeMessageProperties(Map dynamicProperties) {
        setRuntimeMap(dynamic_props, dynamicProperties);
    }

    private final void setRuntimeMap(Map messageDefMap, Map clientMap) {
        // Passing this definition's own map back in would clear it before copying, so
        // self-assignment is skipped.
        if (messageDefMap == clientMap) {
            return;
        }
        // Clearing happens first, so a rejected entry leaves the target map partly filled rather
        // than at its old contents.
        messageDefMap.clear();

        // A null client map throws NullPointerException here, after the target map has already
        // been cleared.
        Iterator iter = clientMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry mapEntry = (Map.Entry)iter.next();
            // A null value also fails this instanceof test and is rejected.
            if (!(mapEntry.getValue() instanceof AbstractRuntimeDataMapSource)) {
                throw new IllegalArgumentException(ErrorMessages.makeTypeNotAllowedInRuntimeMessageMap());
            }
            messageDefMap.put(mapEntry.getKey(), mapEntry.getValue());
        }
    }

    /**
     * Combines the four maps with the usual multiply-by-31 scheme; it agrees with equals, which
     * compares the same four maps.
     */
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((constant_body == null) ? 0 : constant_body.hashCode());
        result = PRIME * result + ((constant_props == null) ? 0 : constant_props.hashCode());
        result = PRIME * result + ((dynamic_body == null) ? 0 : dynamic_body.hashCode());
        result = PRIME * result + ((dynamic_props == null) ? 0 : dynamic_props.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final RuntimeMessageDefinitionImpl other = (RuntimeMessageDefinitionImpl)obj;
        if (constant_body == null) {
            if (other.constant_body != null)
                return false;
        } else if (!constant_body.equals(other.constant_body))
            return false;
        if (constant_props == null) {
            if (other.constant_props != null)
                return false;
        } else if (!constant_props.equals(other.constant_props))
            return false;
        if (dynamic_body == null) {
            if (other.dynamic_body != null)
                return false;
        } else if (!dynamic_body.equals(other.dynamic_body))
            return false;
        if (dynamic_props == null) {
            if (other.dynamic_props != null)
                return false;
        } else if (!dynamic_props.equals(other.dynamic_props))
            return false;
        return true;
    }
    
    
    
    /*
     * Lazily loaded class literal.
     */
    private static Class integerClass; 

    /**
     * Resolves a class by name, turning a missing class into NoClassDefFoundError.
     */
    static Class loadClass(String className) {
           
            try {
                 return Class.forName(className);
            } catch( ClassNotFoundException e) {
                            throw new NoClassDefFoundError( e.getMessage());
            }            
                
    }
}
