/*
 * Stand-in for an application server's EJB container and its JNDI naming service, which can't be
 * had here. Deployed EJB homes are bound by name in one naming space of the JVM; the JNDI initial
 * context factory ejbcontainer.EjbContainerContextFactory (java.naming.factory.initial) hands out
 * contexts on it, so the EJB actions' own code looks the homes up and calls them as it would in a
 * container. Only the Context members a lookup client uses work; the others are refused.
 */
package ejbcontainer;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EjbContainerContextFactory implements InitialContextFactory {

    private static final Map bindings = new ConcurrentHashMap();

    /** Deploys an EJB home under its JNDI name. */
    public static void deploy(String jndiName, Object home) {
        bindings.put(jndiName, home);
    }

    /** Takes an EJB home out of service. */
    public static void undeploy(String jndiName) {
        bindings.remove(jndiName);
    }

    public Context getInitialContext(Hashtable environment) {
        return new NamingContext(environment);
    }

    private static class NamingContext implements Context {
        private final Hashtable environment;

        NamingContext(Hashtable environment) {
            this.environment = environment == null ? new Hashtable() : (Hashtable) environment.clone();
        }

        /**
         * JNDI returns a new instance of this context for an empty name; this stub throws
         * NameNotFoundException unless something is bound under it.
         */
        public Object lookup(String name) throws NamingException {
            Object bound = bindings.get(name);
            if (bound == null) {
                throw new NameNotFoundException(name);
            }
            return bound;
        }

        public Object lookup(Name name) throws NamingException { return lookup(name.toString()); }
        /**
         * Under the JNDI Context contract, bind throws NameAlreadyBoundException for a name
         * already bound; this stub overwrites the binding as rebind does.
         */
        public void bind(String name, Object obj) { bindings.put(name, obj); }
        public void bind(Name name, Object obj) { bind(name.toString(), obj); }
        public void rebind(String name, Object obj) { bindings.put(name, obj); }
        public void rebind(Name name, Object obj) { rebind(name.toString(), obj); }
        public void unbind(String name) { bindings.remove(name); }
        public void unbind(Name name) { unbind(name.toString()); }
        public Hashtable getEnvironment() { return (Hashtable) environment.clone(); }
        public Object addToEnvironment(String propName, Object propVal) { return environment.put(propName, propVal); }
        public Object removeFromEnvironment(String propName) { return environment.remove(propName); }
        public void close() { }
        public String getNameInNamespace() { return ""; }

        public void rename(String oldName, String newName) throws NamingException { throw new OperationNotSupportedException(); }
        public void rename(Name oldName, Name newName) throws NamingException { throw new OperationNotSupportedException(); }
        public NamingEnumeration list(String name) throws NamingException { throw new OperationNotSupportedException(); }
        public NamingEnumeration list(Name name) throws NamingException { throw new OperationNotSupportedException(); }
        public NamingEnumeration listBindings(String name) throws NamingException { throw new OperationNotSupportedException(); }
        public NamingEnumeration listBindings(Name name) throws NamingException { throw new OperationNotSupportedException(); }
        public void destroySubcontext(String name) throws NamingException { throw new OperationNotSupportedException(); }
        public void destroySubcontext(Name name) throws NamingException { throw new OperationNotSupportedException(); }
        public Context createSubcontext(String name) throws NamingException { throw new OperationNotSupportedException(); }
        public Context createSubcontext(Name name) throws NamingException { throw new OperationNotSupportedException(); }
        public Object lookupLink(String name) throws NamingException { return lookup(name); }
        public Object lookupLink(Name name) throws NamingException { return lookup(name); }
        public NameParser getNameParser(String name) throws NamingException { throw new OperationNotSupportedException(); }
        public NameParser getNameParser(Name name) throws NamingException { throw new OperationNotSupportedException(); }
        public String composeName(String name, String prefix) { return prefix + "/" + name; }
        public Name composeName(Name name, Name prefix) throws NamingException { throw new OperationNotSupportedException(); }
    }
}
