/*
 * No-op adapter returned when the configuration has no inbound JMS configurations. Its setup and
 * dispose calls do nothing, it never reports a publisher as in use, and it always reports its
 * adapter list as empty.
 */
package prisato.jmsadapter;

import flux.EngineException;
import flux.logging.Logger;

import prisato.EngineImpl;
import prisato.Master;

import java.rmi.RemoteException;

class NullJmsAdapter implements JmsAdapterInterface {
    public void configure() throws EngineException, RemoteException {}
    public void dispose(Logger systemLogger)throws EngineException{}
    public void init(Master master, EngineImpl engine){}
    public boolean isPublisherUsedByJmsAdapter(long publisherFk){ return false; }
    public boolean isJmsAdapterListEmpty(){ return true; }
}
