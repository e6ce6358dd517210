/*
 * Extends Engine with further remote operations: cluster control, session login and logout,
 * reports and metrics, and storing and reading flow charts as XML. It also covers bean and catalog
 * metadata returned as DOM Documents and icons, and moving flow charts between a repository and
 * the engine. Nearly every method declares RemoteException, so callers must handle remote failures
 * on each call.
 */
package prisato;

import flux.CatalogNode;
import flux.Configuration;
import flux.Engine;
import flux.EngineException;
import flux.FlowChart;
import flux.FlowChartElementIterator;
import flux.SuperState;
import flux.repository.RepositoryElementType;

import prisato.audittrail.FlowChartInfo;
import prisato.businessprocessmanagement.BPTJoinResult;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Set;

import javax.swing.ImageIcon;

import org.w3c.dom.Document;

public interface InternalEngine extends Engine
{
    /**
     * setClusterName, startCluster and stopCluster can each fail with either EngineException or
     * RemoteException.
     */
    void setClusterName(String clusterName)
        throws EngineException, RemoteException;
        
    void startCluster()
        throws EngineException, RemoteException ;  
        
    void stopCluster()
        throws EngineException, RemoteException ;  
        
    void login(String username, String password)
        throws EngineException, RemoteException;

    void logout()
        throws EngineException, RemoteException;

    Set getAllEnginesInThecluster()
        throws EngineException, RemoteException;
        
    String getClusterName()
        throws EngineException, RemoteException;
        
    String getClusterId()
        throws EngineException, RemoteException;
        
    /**
     * Unlike the other getters, this one and getInstanceId declare only RemoteException, not
     * EngineException.
     */
    Configuration getConfigurationWithOutLogIn()
        throws RemoteException;
        
    long getInstanceId() throws
        RemoteException;        

    String getActionHistoryDetails(String flowChartName, long flowChartInstanceId)
        throws EngineException, RemoteException;
        
    SerializableReport writeReport(String reportPath, Date startDate, Date endDate) 
        throws EngineException, RemoteException;
        
    MetricReport getMetricReport(String reportPath, Date startDate, Date endDate, int role) 
        throws EngineException, RemoteException;
        
    int getUserPermissionLevel()
        throws EngineException, RemoteException;

    BPTJoinResult putWithJoin(FlowChart flowChart)
        throws EngineException, RemoteException;
        
    /**
     * IllegalArgumentException is unchecked, so listing it here only documents it, and callers are
     * not forced to catch it.
     */
    FlowChart getAndAllowDollarSign(String name)
        throws EngineException, IllegalArgumentException, RemoteException;
        
    /**
     * maxFetchSize is an int bound passed with the flow chart name, super state, action names and
     * prefix.
     */
    FlowChartElementIterator getFlowChartElements(String flowChartName, SuperState superState,
        Set actionNames, String prefix, int maxFetchSize)
        throws IllegalArgumentException, EngineException,RemoteException;

    long getSeal(String name)
        throws EngineException, RemoteException;
        
    boolean verifyFlowChartXml(String xml)
        throws EngineException, RemoteException;

    Document getActionsCatalog()
        throws EngineException, RemoteException;
        
    CatalogNode getActionCatalog(String catalogName)
        throws EngineException, RemoteException;
        
    Document getFlowChartBeanInfo(String beanName)
        throws EngineException, RemoteException;


    Document getBeanInfo(String beanName)
        throws EngineException, RemoteException;


    Document getActionBeanInfoByDisplayName(String beanDisplay)
        throws EngineException, RemoteException;

    Document getActionBeanInfoByCatalog(String catalogName)
        throws EngineException, RemoteException;

    javax.swing.ImageIcon getBeanIcon(String beanName, String beanDisplayName, int iconType)
        throws EngineException, RemoteException;

    String getActionXml(String name)
        throws EngineException, RemoteException;
    
    /**
     * Besides EngineException and RemoteException, this method also declares
     * ChangedFlowChartException, which callers must handle separately. The two booleans are
     * allowOverwriteRunning and validateOnly.
     */
    long putFlowChart(String xml, boolean allowOverwriteRunning, boolean validateOnly)
        throws EngineException, RemoteException, ChangedFlowChartException;

    void putFlowChartInRepository(String repositoryName, String xml, RepositoryElementType repositoryElementType, boolean overwrite)
        throws EngineException, RemoteException;
        
    String getFlowChart(String flowChartName)
        throws  EngineException, RemoteException;
        
    /**
     * sinceTime is a boxed Long, so callers can pass null.
     */
    String getRealTimeMonitorActionUpdateXml(String flowChartName, String flowChartId, boolean includeSubFlowChart, Long sinceTime)
        throws EngineException, RemoteException;
	
    FlowChartInfo getFlowChartInfo(String flowChartName)
    	throws RemoteException, EngineException;

    int exportFlowChartFromRepositoryToEngine(String exportFlowChartName)
    	throws RemoteException, EngineException;
    
    /**
     * Declares IOException instead of RemoteException. Because RemoteException is a subclass of
     * IOException, remote failures are still covered.
     */
    byte[] getFlowChartXmlFromRepository(String flowChartName)
    	throws IOException, EngineException;
    
    /**
     * Takes the export repository and folder plus the previous flow chart and folder, and a flag
     * for overriding scheduled instances.
     */
    void rescheduleFlowChartFromRepository(String exportRepository,String exportFolder, String flowChartName,  
    		String previousFlowChart,	String previousFolder, boolean overRideScheduledInstances)
        	throws RemoteException, EngineException;

}
