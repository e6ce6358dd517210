/*
 * Shared cluster behaviour built on the engine set that subclasses supply. Login details are
 * pushed to each engine entry, and lookups walk the set for the first reachable or secured engine.
 */
package prisato;

import flux.Cluster;
import flux.Engine;
import flux.EngineException;
import flux.EngineInfo;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Set;

public abstract class AbstractClusterImpl implements Cluster {
	public abstract String getName();
	public abstract Set getEngines();
	public abstract void setName( String clusterName ) throws EngineException;
	protected String username;
	protected String password;
	public void setLoginInfo( String username, String password )
	{
		this.username = username;
		this.password = password;
		Set engineContactInfos = getEngines();
		Iterator i = engineContactInfos.iterator();
		while (i.hasNext()) {
			// Each element must be an EngineInfoImpl, or the cast fails.
			EngineInfoImpl contact = (EngineInfoImpl) i.next();
			contact.setLoginInfo( username, password );
		}
	}

	public Engine getReachableEngine() {
		Engine retVal = null;
		Set engineContactInfos = getEngines();
		Iterator i = engineContactInfos.iterator();
		while (retVal == null && i.hasNext()) {
			EngineInfoImpl contact = (EngineInfoImpl) i.next();
			try {
				// A failure to connect is ignored and the next engine is tried; null is returned
				// if none answers or the set is empty.
				retVal = contact.createEngineReference();
			} catch (Exception e) {
			}
		}
		return retVal;
	}
	public boolean isSecured() throws java.rmi.NotBoundException,
		java.rmi.RemoteException {
		boolean retVal = false;
		Set engineContactInfos = getEngines();
		Iterator i = engineContactInfos.iterator();
		while (i.hasNext()) {
			EngineInfo contact = (EngineInfo) i.next();
			// Stops at the first secured engine; exceptions from isSecured propagate to the
			// caller.
			if (contact.isSecured()) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}
	public abstract void start() throws EngineException;
	public abstract void stop() throws EngineException;
}
