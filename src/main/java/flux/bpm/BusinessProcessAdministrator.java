/*
 * A remote interface through which a client claims and confirms business processes named by
 * namespace and name. It finds processes as remote iterators by group name, by name and template
 * names, by owner or by template name, and it reads the bytes of attached file data. Every method
 * can fail with EngineException or RemoteException.
 */
package flux.bpm;

import flux.EngineException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

public interface BusinessProcessAdministrator extends Remote {
    void claim(String bpNamespace, String bpName) throws EngineException,
        RemoteException;

    void confirm(String bpNamespace, String bpName) throws EngineException,
        RemoteException;

    void confirm(String bpNamespace, String bpName, Map variables)
        throws EngineException, RemoteException;

    /**
     * This overload names no process; only the variables map is passed.
     */
    void confirm(Map variables) throws EngineException, RemoteException;

    BusinessProcessIterator find(String groupName)
        throws EngineException, RemoteException;

    BusinessProcessIterator find(
        String bpName, Set templateNames, boolean nameIsRegularExpression
    ) throws EngineException, RemoteException;

    /**
     * No owner is passed in, unlike the other finders, which each take their search key as a
     * parameter.
     */
    BusinessProcessIterator findByOwner() throws EngineException,
        RemoteException;

    BusinessProcessIterator findByTemplateName(String templateName)
        throws EngineException, RemoteException;

    /**
     * Returns contents for a FileData through the remote call, apart from the getContents method
     * that FileData itself has.
     */
    byte[] getFileContents(FileData fileData)
        throws EngineException, RemoteException;
}
