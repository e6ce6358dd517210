package prisato.webservice;

import com.sun.net.httpserver.HttpServer;
import flux.EngineException;
import flux.Factory;
import flux.FlowChart;
import flux.WebServiceAction;
import org.junit.jupiter.api.Test;
import prisato.ActionImpl;
import prisato.notification.MailTest;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The web service action reads a WSDL and calls its operation on a small SOAP endpoint served on
 * loopback by the JDK's HTTP server.
 */
class WebServiceActionTest {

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
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/calc";
        String[] soapAction = new String[1];
        server.createContext("/calc", exchange -> {
            byte[] answer;
            int status = 200;
            if ("GET".equals(exchange.getRequestMethod())) {
                answer = String.format(WSDL, endpoint).getBytes(StandardCharsets.UTF_8);
            } else {
                soapAction[0] = exchange.getRequestHeaders().getFirst("SOAPAction");
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher a = Pattern.compile("<a>(-?\\d+)</a>").matcher(request);
                Matcher b = Pattern.compile("<b>(-?\\d+)</b>").matcher(request);
                String body;
                if (a.find() && b.find()) {
                    body = "<c:addResponse xmlns:c='urn:calc'><sum>" + (Integer.parseInt(a.group(1)) + Integer.parseInt(b.group(1))) + "</sum></c:addResponse>";
                } else {
                    status = 500;
                    body = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>bad numbers</faultstring></soapenv:Fault>";
                }
                answer = ("<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body>"
                    + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            FlowChart flowChart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/f5/ws");
            WebServiceAction action = flowChart.makeWebService("add");
            action.setWsdl(endpoint + "?wsdl");
            action.setListenerSignature("add(int, int)");
            action.setArgument(0, 2);
            action.setArgument(1, 40);
            action.verify();
            assertEquals("42", ((ActionImpl) action).execute(MailTest.flowContext(flowChart)));
            assertEquals("\"urn:calc#add\"", soapAction[0]);

            action.setArgument(1, "x");
            EngineException fault = assertThrows(EngineException.class, () -> ((ActionImpl) action).execute(MailTest.flowContext(flowChart)));
            assertTrue(fault.getMessage().contains("bad numbers"));
        } finally {
            server.stop(0);
        }
    }
}
