/*
 * Exposes a MessageAdministrator over RMI by exporting itself on a given port and forwarding calls
 * to a wrapped administrator. Size, remove, clear and publish pass straight through. The two
 * review methods do not call the wrapped review; each returns a MessageIteratorThreaded built from
 * this object's port and the wrapped administrator, along with the filter arguments.
 */
package prisato.messaging;

import flux.EngineException;
import flux.messaging.Message;
import flux.messaging.MessageAdministrator;
import flux.messaging.MessageDefinition;
import flux.messaging.MessageIterator;
import flux.messaging.MessageState;

import prisato.rmi.RmiUnexporter;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The RmiVersion of the MessageAdministrator interface.
 */
public class MessageAdministratorRmi
    extends UnicastRemoteObject
    implements MessageAdministrator {

  /**
   * The delegate that does all the message work; it is set once in the constructor.
   */
  private MessageAdministrator admin;
  /**
   * Kept so that the iterators returned by review are created with the port this object was
   * exported on.
   */
  private int rmiPort;

  public long size(String checkpointName) throws EngineException,
      RemoteException {
    return admin.size(checkpointName);
  }

  public long size(String publisherName, MessageState messageState,
                   String selector) throws EngineException, RemoteException {
    return admin.size(publisherName, messageState, selector);
  }

  public long remove(String publisherName, String selectorValue) throws
      EngineException, RemoteException {
    return admin.remove(publisherName, selectorValue);
  }

  public boolean remove(Message m) throws
      EngineException, RemoteException {
    return admin.remove(m);
  }

  public long clear() throws EngineException, RemoteException {
    return admin.clear();
  }

  public long clear(String checkpointName) throws EngineException,
      RemoteException {
    return admin.clear(checkpointName);
  }

  public void publish(MessageDefinition messageDef, String publisherName) throws
      EngineException, RemoteException {
    admin.publish(messageDef, publisherName);
  }

  public MessageIterator review(String publisherName, MessageState messageState,
                              String selector) throws EngineException,
      RemoteException {
    // Passes null as the second argument and hands over the delegate and the filter arguments
    // unchanged.
    return new MessageIteratorThreaded(this.rmiPort, null, admin,
                                       publisherName, messageState, selector);
  }

  public MessageIterator review(String checkpointName) throws EngineException,
      RemoteException {
    return new MessageIteratorThreaded(this.rmiPort, null, admin,
                                       checkpointName);
  }

  public void unexport() {
    // Hands this object to RmiUnexporter, whose constructor does the work.
    new RmiUnexporter(this);
  }

  public MessageAdministratorRmi(int port, MessageAdministrator admin) throws
      RemoteException {
    // UnicastRemoteObject(int) exports this object on that port during construction; a port of 0
    // lets RMI choose one.
    super(port);
    this.admin = admin;
    this.rmiPort = port;
  }

}
