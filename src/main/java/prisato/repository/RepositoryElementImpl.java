/*
 * Holds one repository entry's stored data: namespace, XML content, description, owner,
 * timestamps, last primary key and element type. get parses the XML content into a flow chart
 * named after the namespace and, when the type is BUSINESS_PROCESS, turns it into a
 * BusinessProcess if it is not one already. getFlowChart and getBusinessProcess check the type
 * first and throw IllegalStateException on a mismatch. Type checks compare the type's toString
 * values without regard to case.
 */
package prisato.repository;

import flux.EngineException;
import flux.Factory;
import flux.FlowChart;
import flux.bpm.BusinessProcess;
import flux.repository.RepositoryElement;
import flux.repository.RepositoryElementType;

import prisato.ErrorMessages;
import prisato.util.XmlUtil;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

public class RepositoryElementImpl implements RepositoryElement{

    private String  namespace;
    private String  content;
    private String  description;
    private String  ownerName;
    private Date creation;
    private Date last_modified;
    private long    lastPk;
    /**
     * Decides what get returns and which typed getter is allowed; there is no setter, so it is
     * fixed at construction.
     */
    private RepositoryElementType type;

    public RepositoryElementImpl(String namespace, String content, String description
        , String ownerName, Date creation, Date modified, long lastPk, RepositoryElementType type) {
        
        this.namespace = namespace;
        this.content = content;
        this.ownerName      = ownerName;
        this.creation       = creation;
        this.last_modified  = modified;
        this.lastPk         = lastPk;
        this.description = description;
        this.type = type;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getLastPk() {
        return lastPk;
    }

    public void setLastPk(long lastPk) {
        this.lastPk = lastPk;
    }

    public Object get()
        throws IllegalArgumentException, EngineException, RemoteException {

        // Only the first flow chart parsed from the content is used; any others are ignored.
        List listOfFlowCharts = XmlUtil.xmlStringToFlowChart(this.content);
        if(listOfFlowCharts != null && listOfFlowCharts.size() > 0) {
            flux.FlowChart flowChart  = (flux.FlowChart) listOfFlowCharts.iterator().next();
            // The name stored in the XML is replaced by the repository namespace on the returned
            // object.
            flowChart.setName(namespace);
            // For example, content whose chart is a plain flow chart but whose type is
            // BUSINESS_PROCESS is converted through the factory's engine helper, while one already
            // a BusinessProcess is returned as is.
            if(type.toString().equalsIgnoreCase(RepositoryElementType.BUSINESS_PROCESS.toString())
                && !(flowChart instanceof BusinessProcess)) {

                return Factory.makeInstance().makeEngineHelper().makeBusinessProcess(flowChart);
            } else {
                return flowChart;
            }
        } else {
            // Content that parses to null or to no flow charts raises an EngineException naming
            // the namespace.
            throw new EngineException(ErrorMessages.makeUnableToParseFlowChartXmlError(this.namespace));
        }
    }

    public  BusinessProcess   getBusinessProcess()
        throws IllegalStateException, EngineException, RemoteException {

        // Checked before parsing, so a flow chart entry is rejected without reading its XML.
        if(!type.toString().equalsIgnoreCase(RepositoryElementType.BUSINESS_PROCESS.toString())) {

            throw new IllegalStateException(ErrorMessages.makeRepositoryElementIsNotABusinessProcess());
        } else {

            return (BusinessProcess)get();
        }
    }

    public  Date getCreationTimestamp() {
        return creation;
    }

    public  Date getLastModifiedTimestamp() {
        return last_modified;
    }

    public  String getOwner() {
        return ownerName;
    }

    public  RepositoryElementType getType() {
        return type;
    }

    public boolean isBusinessProcess() {
        // Case-insensitive match on the type's text, the same test get and getBusinessProcess
        // apply.
        return type.toString().equalsIgnoreCase(RepositoryElementType.BUSINESS_PROCESS.toString());
    }

    public boolean isFlowChart() {
        return type.toString().equalsIgnoreCase(RepositoryElementType.FLOW_CHART.toString());
    }

    public  String getDescription() {
        return description;
    }

    public  FlowChart getFlowChart()
        throws EngineException, RemoteException {

        // IllegalStateException is unchecked, so it escapes although only EngineException and
        // RemoteException are declared.
        if(!type.toString().equalsIgnoreCase(RepositoryElementType.FLOW_CHART.toString())) {

            throw new IllegalStateException(ErrorMessages.makeRepositoryElementIsNotAFlowChart());
        } else {

            return (FlowChart)get();
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
