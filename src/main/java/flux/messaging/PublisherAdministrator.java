package flux.messaging;

import flux.EngineException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.SortedSet;

/**
 * Interface PublisherAdministrator Broadcasts Management
 * A PublisherAdministrator returns and keeps track of publishers throughout namespaces.
 */
public interface PublisherAdministrator extends Remote
{


     /**
     * @return the total number of publishers that are accessible to the current Subject
     */
   public int size()
        throws EngineException, RemoteException;

   /**
    * Two views of the same publishers. The SortedSet is a raw type, so this interface fixes
    * neither its element type nor its order.
    */
   public PublisherIterator getAsPublisherIterator()
        throws EngineException, RemoteException;

  public SortedSet getAsSortedSet()
        throws EngineException, RemoteException;

    /**
    * @return a broadcast representing an already existing broadcast. If there isn't a publisher with the given
     * name then null is returned
      */
  public Publisher get(String name)
        throws EngineException, RemoteException;

   /**
     * @return a boolean that determines whether or not the publisher is currently accepting messages
     * and delivering messages to subscribers. 
      */
  public boolean isPaused(String name)
        throws EngineException, RemoteException;

  public void pause(String name)
        throws EngineException, RemoteException;



  public void put(Publisher publisher)
        throws EngineException, RemoteException;

  /**
   * Returns a Publisher, unlike MessageAdministrator.remove, which returns a boolean or a count.
   */
  public Publisher remove(String name)
        throws EngineException, RemoteException;

  public void resume(String name)
        throws EngineException, RemoteException;

  public Publisher makePublisher()
        throws EngineException, RemoteException;

  /**
   * Returns the count as an int, like size(), whereas MessageAdministrator.clear returns a long.
   */
  public int clear()
        throws EngineException, RemoteException;

  /**
   * Every call here is remote and can fail with RemoteException as well as EngineException.
   */
  public void rename(String oldName,String newName)
        throws EngineException, RemoteException;





}
