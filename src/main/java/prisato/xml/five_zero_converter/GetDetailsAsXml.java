/*
 * Renders one action's details as an XML string: its properties, plus its variables in debug mode,
 * followed in debug mode by the flow chart variables and the flow context variables. Each part is
 * serialized separately through a UTF-8 byte buffer and the strings are concatenated, so the
 * result has no single root. A failure in any part turns only that part into an empty string.
 */
package prisato.xml.five_zero_converter;

import flux.Action;
import flux.FlowContext;
import flux.VariableManager;

import java.io.ByteArrayOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

public class GetDetailsAsXml extends FlowChartToXml5_0 {
    private Action action;
    private VariableManager flowChartVM;
    private FlowContext flowContext;
    private boolean debug;

    public String getDetailsXmlAsString() {
        String xmlAsString = getActionXmlAsString();
        if (debug) {
            xmlAsString += getVMXmlAsString(flowChartVM, "flow-chart-variables");
            // flowContext is passed where a VariableManager is expected, so a FlowContext must be
            // one.
            xmlAsString += getVMXmlAsString(flowContext, "flow-context-variables");
        }
        return xmlAsString;
    }

    private final String getVMXmlAsString(VariableManager vm, String elementName) {
        try {
            Element e = transformVariableManager(vm, elementName);
    
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            writeOutFlowChart(e, baos);
            byte[] b = baos.toByteArray();
            baos.close();
            return new String(b, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private final String getActionXmlAsString() {
        try {
            Element e = transformAction(action, debug);
    
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            writeOutFlowChart(e, baos);
            byte[] b = baos.toByteArray();
            baos.close();
            return new String(b, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The document is created here, so the inherited element builders can be used as soon as the
     * object is constructed.
     */
    public GetDetailsAsXml(Action action, VariableManager flowChartVM, FlowContext flowContext, boolean debug) 
    throws ParserConfigurationException {
        this.action = action;
        this.flowChartVM = flowChartVM;
        this.flowContext = flowContext;
        this.debug = debug;
        makeNewDocument();
    }
}
