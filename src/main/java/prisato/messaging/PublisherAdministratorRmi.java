/*
 * Exposes a PublisherAdministrator over RMI. The UnicastRemoteObject constructor exports the
 * object on the given port, and each interface call is forwarded unchanged to the wrapped
 * administrator. No checks or conversions are added here, so exceptions from the delegate reach
 * the remote caller as thrown. unexport hands this object to RmiUnexporter.
 */
package prisato.messaging;

import flux.EngineException;
import flux.messaging.Publisher;
import flux.messaging.PublisherAdministrator;
import flux.messaging.PublisherIterator;

import prisato.rmi.RmiUnexporter;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.SortedSet;

public class PublisherAdministratorRmi extends UnicastRemoteObject implements
		PublisherAdministrator {

	/**
	 * Every remote call is forwarded to this administrator.
	 */
	private PublisherAdministrator admin;
	private int rmiPort;

	public void put(Publisher publisher) throws EngineException, RemoteException {
		admin.put(publisher);
	}

	public Publisher get(String publisherName) throws EngineException, RemoteException {
		return admin.get(publisherName);
	}

	public int size() throws EngineException, RemoteException {
		return admin.size();
	}

	public Publisher remove(String publisherName) throws EngineException, RemoteException {
		return admin.remove(publisherName);
	}

	public int clear() throws EngineException, RemoteException {
		return admin.clear();
	}

	public void resume(String publisherName) throws EngineException, RemoteException {
		admin.resume(publisherName);
	}

	public void rename(String oldPublisherName, String newPublisherName)
			throws EngineException, RemoteException {
		admin.rename(oldPublisherName, newPublisherName);
	}

	public PublisherIterator getAsPublisherIterator() throws EngineException, RemoteException {
		return admin.getAsPublisherIterator();
	}

	public SortedSet getAsSortedSet() throws EngineException, RemoteException {
		return admin.getAsSortedSet();
	}

	public boolean isPaused(String publisherName) throws EngineException, RemoteException {
		return admin.isPaused(publisherName);
	}

	public Publisher makePublisher() throws EngineException, RemoteException {
		return admin.makePublisher();
	}

	public void pause(String publisherName) throws EngineException, RemoteException {
		admin.pause(publisherName);
	}
	
	public void unexport() {
		// The unexporter is created only for its effect; the instance is not kept.
		new RmiUnexporter(this);
	}

	public PublisherAdministratorRmi(
			int rmiPort,
			PublisherAdministrator admin)
			throws RemoteException {
		// The superclass constructor exports the object, so export happens before admin is
		// assigned on the next line.
		super(rmiPort);
		this.admin = admin;
		this.rmiPort = rmiPort;
	}
}
