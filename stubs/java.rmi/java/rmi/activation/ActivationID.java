/*
 * Stand-in for java.rmi.activation.ActivationID, which the JDK dropped in Java 17 (RMI
 * activation removed). Jini's JERI runtime (com.sun.jini.jeri.internal.runtime.Util, in
 * net.jini:jsk-platform) names the class as a constant when it exports any remote object; no
 * member of it is called. It is patched into the java.rmi module at build and run time
 * (--patch-module java.rmi=... --add-exports java.rmi/java.rmi.activation=ALL-UNNAMED, see pom.xml).
 */
package java.rmi.activation;

import java.io.Serializable;

/**
 * The identifier of an activatable remote object. Activation does not exist on this JDK, so
 * no instance is ever made.
 */
public class ActivationID implements Serializable
{
	/**
	 * Unlike the JDK class, this stub has no Activator constructor and no activate, equals or
	 * hashCode.
	 */
	private static final long serialVersionUID = -4608673054848209235L;
}
