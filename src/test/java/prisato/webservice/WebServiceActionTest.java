package prisato.webservice;

import com.sun.net.httpserver.HttpServer;
import flux.ActionListener;
import flux.Engine;
import flux.Factory;
import flux.FlowChart;
import flux.JavaAction;
import flux.KeyFlowContext;
import flux.WebServiceAction;
import org.junit.jupiter.api.Test;
import prisato.store.sql.Engines;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * In a flow chart of a running engine, the web service action reads a WSDL and calls its
 * operation on a small SOAP endpoint served on loopback by the JDK's HTTP server; a SOAP fault
 * takes the error flow.
 */
class WebServiceActionTest {

    /** The results and error messages the flow charts' next actions found. */
    static final List<String> seen = Collections.synchronizedList(new ArrayList<>());

    public static class Record implements ActionListener {
        public Object actionFired(KeyFlowContext flowContext) {
            // An error result takes precedence and records the fault message. Otherwise RESULT is
            // recorded as text, and "null" is recorded when it is unset.
            seen.add(flowContext.getErrorResult() != null ? flowContext.getErrorResult().message : String.valueOf(flowContext.get("RESULT")));
            return null;
        }
    }

    /**
     * %s is the endpoint address, filled in by String.format on each GET. The text has no other %
     * sign, which format would otherwise read as a conversion.
     */
    private static final String WSDL =
        "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
        + " xmlns:tns='urn:calc' xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:calc'>"
        + "<message name='addRequest'><part name='a' type='xsd:int'/><part name='b' type='xsd:int'/></message>"
        + "<message name='addResponse'><part name='sum' type='xsd:int'/></message>"
        + "<portType name='Calc'><operation name='add'><input message='tns:addRequest'/><output message='tns:addResponse'/></operation></portType>"
        + "<binding name='CalcBinding' type='tns:Calc'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/>"
        + "<operation name='add'><soap:operation soapAction='urn:calc#add'/></operation></binding>"
        + "<service name='CalcService'><port name='CalcPort' binding='tns:CalcBinding'><soap:address location='%s'/></port></service>"
        + "</definitions>";

    @Test
    void callsTheOperationAndReturnsItsResult() throws Exception {
        // Port 0 makes the system pick a free port, which is read back for the endpoint and for
        // the address in the WSDL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/calc";
        // The array is one element long because the handler lambda may assign to an element but
        // not to a local variable. It keeps the header of the last POST.
        String[] soapAction = new String[1];
        server.createContext("/calc", exchange -> {
            byte[] answer;
            int status = 200;
            // Any GET serves the WSDL whatever its query, so endpoint?wsdl works. Every other
            // method is taken as a SOAP call.
            if ("GET".equals(exchange.getRequestMethod())) {
                answer = String.format(WSDL, endpoint).getBytes(StandardCharsets.UTF_8);
            } else {
                soapAction[0] = exchange.getRequestHeaders().getFirst("SOAPAction");
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // The elements a and b are found by plain text matching, without XML parsing. A
                // non-numeric value such as x leaves no match and gives the fault.
                Matcher a = Pattern.compile("<a>(-?\\d+)</a>").matcher(request);
                Matcher b = Pattern.compile("<b>(-?\\d+)</b>").matcher(request);
                String body;
                if (a.find() && b.find()) {
                    // 2 + 40 = 42, the result the first flow chart records.
                    body = "<c:addResponse xmlns:c='urn:calc'><sum>" + (Integer.parseInt(a.group(1)) + Integer.parseInt(b.group(1))) + "</sum></c:addResponse>";
                } else {
                    // A SOAP 1.1 fault is sent with HTTP status 500.
                    status = 500;
                    body = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>bad numbers</faultstring></soapenv:Fault>";
                }
                answer = ("<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body>"
                    + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            // Giving the exact body length makes the response carry a Content-Length rather than
            // being chunked.
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        Engine engine = Engines.start(Engines.hsql("webservice" + System.nanoTime()));
        try {
            // "x" is no number: the endpoint answers a fault
            String[][] calls = {{"sum", "add(int, int)"}, {"fault", "add(java.lang.String, java.lang.String)"}};
            for (String[] call : calls) {
                FlowChart flowChart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/webservice/" + call[0]);
                WebServiceAction action = flowChart.makeWebService("add");
                action.setStartAction(true);
                action.setWsdl(endpoint + "?wsdl");
                action.setListenerSignature(call[1]);
                action.setArgument(0, call[0].equals("sum") ? (Object) 2 : "2");
                action.setArgument(1, call[0].equals("sum") ? (Object) 40 : "x");
                JavaAction record = flowChart.makeJavaAction("record");
                record.setListener(Record.class);
                action.addFlow(record);
                // The same action follows both the normal and the error flow, so both outcomes
                // land in seen.
                action.setErrorFlow(record);
                engine.put(flowChart);
                // Each chart is joined before the next is put, so seen holds the results in call
                // order.
                assertFalse(engine.join(flowChart.getName(), "+30s", "+1s"));
            }
            // The sum comes first, then the faultstring, which arrives as the error message.
            assertEquals(List.of("42", "bad numbers"), seen);
            // The header value keeps its quotes; it is the WSDL's soapAction, sent quoted.
            assertEquals("\"urn:calc#add\"", soapAction[0]);
        } finally {
            engine.dispose();
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }
}
