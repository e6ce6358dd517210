package flux;

import flux.agent.AgentAdministrator;
import flux.bpm.BusinessProcessAdministrator;
import flux.messaging.MessageAdministrator;
import flux.messaging.PublisherAdministrator;
import flux.repository.RepositoryAdministrator;
import flux.runtimeconfiguration.RuntimeConfigurationNode;
import flux.security.SecurityAdministrator;

import java.rmi.RemoteException;
import java.util.Date;

/**
    The engine runs flowcharts. Flowcharts are built with an
    {@link EngineHelper}, put into the engine and run there until
    they end. An engine is made by {@link Factory}, locally or as
    an RMI server, and looked up remotely through the same factory.
*/
public interface Engine extends Control, TransactionalSessionFactory, Transactable, NonStreamable
{
    /**
        Returns the flowchart with the given name.
        @param flowChartName the flowchart name.
    */
    public FlowChart get(String flowChartName) throws EngineException, IllegalArgumentException, RemoteException;

    /**
        Returns the flowchart with the given name, as seen by the given group.
    */
    public FlowChart get(String flowChartName, String groupname) throws EngineException, RemoteException;

    /**
        Returns the coming firings of the timer triggers of the flowcharts in
        the namespace, from the lower bound up to the upper bound.
    */
    public ForecastIterator forecast(String namespace, Date lowerBound, Date upperBound) throws EngineException, RemoteException;


    /**
        Returns the administrator of the engine's agents.
    */
    public AgentAdministrator getAgentAdministrator() throws EngineException, RemoteException;

    /**
        Returns the administrator of business processes.
    */
    public BusinessProcessAdministrator getBusinessProcessAdministrator() throws EngineException, RemoteException;

    /**
        Returns the configuration the engine was made with.
    */
    public Configuration getConfiguration() throws EngineException, RemoteException;

    /**
        Returns the administrator of messages.
    */
    public MessageAdministrator getMessageAdministrator() throws EngineException, RemoteException;

    /**
        Returns the administrator of publishers.
    */
    public PublisherAdministrator getPublisherAdministrator() throws EngineException, RemoteException;

    /**
        Returns the administrator of the repository.
    */
    public RepositoryAdministrator getRepositoryAdministrator() throws EngineException, RemoteException;

    /**
        Returns the engine's runtime configuration tree.
    */
    public RuntimeConfigurationNode getRuntimeConfiguration() throws EngineException, RemoteException;

    /**
        Returns the administrator of users, groups and roles.
    */
    public SecurityAdministrator getSecurityAdministrator() throws EngineException, RemoteException;

    /**
        Returns the engine's version.
    */
    public Version getVersion() throws EngineException, RemoteException;

    /**
        Returns whether the business process module is licensed and enabled.
    */
    public boolean isBpmModuleEnabled() throws RemoteException;

    /**
        Returns whether this engine checks the permissions of its callers.
    */
    public boolean isSecured() throws RemoteException;

    /**
        Puts a flowchart into the engine, where it runs.
        @return the name the flowchart was stored under.
    */
    public String put(FlowChart flowChart) throws EngineException, RemoteException;

    /**
        Replaces the engine's runtime configuration tree.
    */
    public void setRuntimeConfiguration(RuntimeConfigurationNode runtimeConfiguration) throws EngineException, RemoteException;
}
