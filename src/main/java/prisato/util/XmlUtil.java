package prisato.util;

import flux.EngineException;
import flux.FlowChart;
import flux.xml.XmlEngineHelper;
import flux.xml.XmlFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.xml.serialize.BaseMarkupSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

/**
 * Utility class that provides operations for converting Flux objects to XML and
 * XML to Flux objects.
 */
public class XmlUtil {

    private static final String UTF_ENCODING = "UTF-8";

    /**
     * Converts a FlowChart object to XML
     * 
     * @param flowChart
     *            FlowChart object
     * @return XML for the FlowChart
     * @throws EngineException
     */
    public static String flowChartToXmlString(FlowChart flowChart) throws EngineException {
        // The stream is declared outside the try so the finally block can close it; closing a
        // ByteArrayOutputStream releases nothing, so this only keeps the pattern uniform.
        ByteArrayOutputStream bos = null;
        XmlEngineHelper xmlEngineHelper = XmlFactory.makeInstance().makeXmlEngineHelper();
        try {
            bos = new ByteArrayOutputStream();
            List listOfFlowCharts = new ArrayList();
            listOfFlowCharts.add(flowChart);
            // The helper takes a list, so the single chart is wrapped in a one-element list; the
            // output therefore describes a collection holding one chart.
            xmlEngineHelper.makeXmlFromFlowCharts(listOfFlowCharts, bos, true);
            // Decoding as UTF-8 must match the bytes the helper wrote, or non-ASCII characters
            // would be garbled.
            return bos.toString(UTF_ENCODING);
        } catch (Exception e) {
            // Any failure, including an unsupported encoding or a helper error, reaches the caller
            // as an EngineException wrapping the cause.
            throw new EngineException(e);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    // a failure to close the stream is reported as an EngineException
                    throw new EngineException(e);
                }
            }
        }
    }

    /**
     * Converts a String of XML that represents FlowCharts to FlowChart objects.
     * 
     * @param flowChartXml
     *            XML String that represents FlowCharts
     * @return FlowCharts represented by the XML
     * @throws EngineException
     */
    public static List xmlStringToFlowChart(String flowChartXml) throws EngineException {
        ByteArrayInputStream bis = null;
        XmlEngineHelper xmlEngineHelper = XmlFactory.makeInstance().makeXmlEngineHelper();
        try {
            // The string is encoded as UTF-8 so the parser reads the same bytes the writer side
            // produces; a null argument throws inside the try and is wrapped as an
            // EngineException.
            bis = new ByteArrayInputStream(flowChartXml.getBytes(UTF_ENCODING));
            // The result is a list because one document may hold several charts.
            return xmlEngineHelper.makeFlowChartsFromXml(bis, false);
        } catch (Exception e) {
            throw new EngineException(e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    // a failure to close the stream is reported as an EngineException
                    throw new EngineException(e);
                }
            }
        }

    }

    /**
     * Converts an XML Document to a String
     * 
     * @param xmlDoc
     *            XML Document
     * @return String representing XML
     * @throws IOException
     */
    public static String convertXMLDocumentToString(Document xmlDoc) throws IOException {

        OutputFormat format = new OutputFormat(xmlDoc);

        // An empty line separator keeps the indented output on one line; the width of 10000 keeps
        // long elements from being wrapped.
        format.setLineSeparator("");
        format.setIndenting(true);
        format.setIndent(2);
        // Only the element content is written, with no XML declaration or DOCTYPE.
        format.setOmitDocumentType(true);
        format.setOmitXMLDeclaration(true);
        format.setLineWidth(10000);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer encodes as UTF-8 and line 116 decodes with the same charset, so the round
        // trip keeps every character.
        OutputStreamWriter writer = new OutputStreamWriter(out, UTF_ENCODING);
        XMLSerializer serializer = new XMLSerializer(writer, format);
        ((BaseMarkupSerializer) serializer).asDOMSerializer();
        ((BaseMarkupSerializer) serializer).serialize(xmlDoc);

        // The writer is never flushed here, so this relies on the serializer having flushed its
        // output before returning.
        return new String(out.toByteArray(), UTF_ENCODING);

    }

}
