/*
 * Operations the engine calls on a JMS adapter, covering setup (init, configure), queries about
 * publishers and the adapter list, and shutdown through dispose with a logger.
 */
package prisato.jmsadapter;

import flux.EngineException;
import flux.logging.Logger;

import prisato.EngineImpl;
import prisato.Master;

import java.rmi.RemoteException;

public interface JmsAdapterInterface{
    void configure() throws EngineException, RemoteException;
    void dispose(Logger systemLogger)throws EngineException;
    void init(Master master, EngineImpl engine);
    boolean isPublisherUsedByJmsAdapter(long publisherFk);
    boolean isJmsAdapterListEmpty();
}
