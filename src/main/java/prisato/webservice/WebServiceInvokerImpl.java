package prisato.webservice;

import flux.EngineException;
import flux.FlowContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls one operation of a SOAP 1.1 web service. The WSDL gives the endpoint address, the SOAP
 * action and the names of the operation's parameters: the parts of its input message in the rpc
 * style, or the elements of the input element in the document/literal wrapped style. The action's
 * listener signature names the operation and types its arguments, for example
 * "add(int, int)". The text of the first element in the response is the result. A SOAP fault
 * throws an EngineException with the fault's text.
 */
public class WebServiceInvokerImpl implements WebServiceInvoker {

	/**
	 * Namespaces of WSDL 1.1, its SOAP binding, XML Schema and the SOAP 1.1 envelope.
	 */
	private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
	private static final String WSDL_SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
	private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
	private static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	private final WebServiceActionImpl action;
	private final FlowContext flowContext;

	public WebServiceInvokerImpl(WebServiceActionImpl action, FlowContext flowContext) {
		this.action = action;
		this.flowContext = flowContext;
	}

	public Object invokeWebService() throws Exception {
		// getArguments parses the listener signature, so the method name is known after it
		Object[] arguments = action.getArguments();
		String operation = action.getListenerMethodName();
		// The WSDL is fetched and parsed again on every call.
		Document wsdl = parse(new URL(action.getWsdl()).openStream());
		Element definitions = wsdl.getDocumentElement();
		String targetNamespace = definitions.getAttribute("targetNamespace");

		// The first soap:address in document order wins, whichever port it belongs to.
		Element address = first(definitions, WSDL_SOAP_NS, "address", null);
		if (address == null) {
			throw new EngineException("The WSDL " + action.getWsdl() + " names no SOAP address.");
		}
		Element portTypeOperation = null;
		NodeList portTypes = definitions.getElementsByTagNameNS(WSDL_NS, "portType");
		// Stops at the first portType that declares the operation.
		for (int i = 0; i < portTypes.getLength() && portTypeOperation == null; i++) {
			portTypeOperation = first((Element) portTypes.item(i), WSDL_NS, "operation", operation);
		}
		if (portTypeOperation == null) {
			throw new EngineException("The WSDL " + action.getWsdl() + " has no operation \"" + operation + "\".");
		}
		String soapAction = "";
		NodeList bindings = definitions.getElementsByTagNameNS(WSDL_NS, "binding");
		// No break: when several bindings declare the operation, the last one with a
		// soap:operation sets the action. With none, the action stays empty.
		for (int i = 0; i < bindings.getLength(); i++) {
			Element bindingOperation = first((Element) bindings.item(i), WSDL_NS, "operation", operation);
			Element soapOperation = bindingOperation == null ? null : first(bindingOperation, WSDL_SOAP_NS, "operation", null);
			if (soapOperation != null) {
				soapAction = soapOperation.getAttribute("soapAction");
			}
		}

		// the wrapper element of the call and the names of its children
		String wrapperNamespace = targetNamespace;
		String wrapperName = operation;
		// In the rpc style the wrapper is named after the operation in the target namespace, and
		// its children are unqualified.
		boolean qualifiedChildren = false;
		List parameterNames = new ArrayList();
		Element input = first(portTypeOperation, WSDL_NS, "input", null);
		// The operation must declare an input naming an existing message. localName drops the
		// prefix: "tns:addRequest" gives "addRequest".
		Element message = first(definitions, WSDL_NS, "message", localName(input.getAttribute("message")));
		NodeList parts = message.getElementsByTagNameNS(WSDL_NS, "part");
		for (int i = 0; i < parts.getLength(); i++) {
			Element part = (Element) parts.item(i);
			if (part.hasAttribute("element")) {
				wrapperName = localName(part.getAttribute("element"));
				String prefix = prefix(part.getAttribute("element"));
				// With no prefix, lookupNamespaceURI(null) gives the default namespace in scope.
				wrapperNamespace = part.lookupNamespaceURI(prefix);
				// The wrapper is looked up by name in any schema of the WSDL. Its parent element
				// supplies elementFormDefault.
				Element schemaElement = first(definitions, XSD_NS, "element", wrapperName);
				Element schema = (Element) schemaElement.getParentNode();
				qualifiedChildren = "qualified".equals(schema.getAttribute("elementFormDefault"));
				// Every schema element under the wrapper names a parameter, in document order.
				NodeList children = schemaElement.getElementsByTagNameNS(XSD_NS, "element");
				for (int j = 0; j < children.getLength(); j++) {
					parameterNames.add(((Element) children.item(j)).getAttribute("name"));
				}
			} else {
				// In the rpc style there is one parameter per part, in the order listed.
				parameterNames.add(part.getAttribute("name"));
			}
		}
		// Example: "add(int, int)" against parts a and b gives 2 and 2, so the call goes ahead.
		if (parameterNames.size() != arguments.length) {
			throw new EngineException("The operation \"" + operation + "\" takes " + parameterNames.size()
				+ " arguments, the listener signature gives " + arguments.length + ".");
		}

		Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element envelope = request.createElementNS(ENVELOPE_NS, "soapenv:Envelope");
		request.appendChild(envelope);
		Element body = request.createElementNS(ENVELOPE_NS, "soapenv:Body");
		envelope.appendChild(body);
		// The prefixes "soapenv" and "ns" are fixed; only the namespace URIs bind the names.
		Element call = request.createElementNS(wrapperNamespace, "ns:" + wrapperName);
		body.appendChild(call);
		for (int i = 0; i < arguments.length; i++) {
			String name = (String) parameterNames.get(i);
			Element parameter = qualifiedChildren ? request.createElementNS(wrapperNamespace, "ns:" + name) : request.createElementNS(null, name);
			// A null argument is sent as an empty element.
			parameter.setTextContent(arguments[i] == null ? "" : arguments[i].toString());
			call.appendChild(parameter);
		}

		String location = address.getAttribute("location");
		flowContext.getLogger().fine("Calling web service operation " + operation + " at " + location);
		HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// SOAP 1.1 expects the header value quoted, so an empty action is sent as "".
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		OutputStream out = connection.getOutputStream();
		javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// UTF-8 output matches the charset in the Content-Type header.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(request), new StreamResult(out));
		out.close();

		// a SOAP fault comes with HTTP status 500 and is read from the error stream
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		// getErrorStream can return null when the server sent no body with the error.
		if (in == null) {
			throw new EngineException("The web service answered HTTP " + connection.getResponseCode() + ".");
		}
		// A response with no Body yields null here, and firstChildElement turns that into a null
		// result.
		Element responseBody = first(parse(in).getDocumentElement(), ENVELOPE_NS, "Body", null);
		Element response = firstChildElement(responseBody);
		if (response == null) {
			return null;
		}
		if (ENVELOPE_NS.equals(response.getNamespaceURI()) && "Fault".equals(response.getLocalName())) {
			// Matches any namespace, since SOAP 1.1 leaves faultstring unqualified.
			Element faultString = first(response, null, "faultstring", null);
			throw new EngineException(faultString == null ? response.getTextContent() : faultString.getTextContent());
		}
		Element result = firstChildElement(response);
		// Example: <addResponse><return>5</return></addResponse> returns "5". The result is always
		// a String or null.
		return result == null ? null : result.getTextContent();
	}

	private static final Document parse(InputStream in) throws Exception {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The NS lookups in this class find nothing without a namespace-aware parser.
			factory.setNamespaceAware(true);
			// External entities and DTDs are not loaded. A parser lacking one of these features
			// throws here.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder().parse(in);
		} finally {
			// The stream is closed even when parsing fails, so callers never close it.
			in.close();
		}
	}

	/**
	 * The first descendant element with the namespace (any when null), the local name and, when
	 * given, the name attribute.
	 */
	private static final Element first(Element parent, String namespace, String localName, String nameAttribute) {
		// With "*", getElementsByTagNameNS matches any namespace. The search covers all
		// descendants, not just children.
		NodeList list = namespace == null ? parent.getElementsByTagNameNS("*", localName) : parent.getElementsByTagNameNS(namespace, localName);
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			// getAttribute gives "" for a missing name, which never equals a non-empty one.
			if (nameAttribute == null || nameAttribute.equals(element.getAttribute("name"))) {
				return element;
			}
		}
		return null;
	}

	private static final Element firstChildElement(Element parent) {
		if (parent == null) {
			return null;
		}
		// Skips text, whitespace and comment nodes before the first element.
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) child;
			}
		}
		return null;
	}

	private static final String localName(String qualifiedName) {
		// Without a colon indexOf gives -1, so the whole name is returned: "add" stays "add", and
		// "tns:add" gives "add".
		return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
	}

	private static final String prefix(String qualifiedName) {
		int colon = qualifiedName.indexOf(':');
		// Null for an unprefixed name, which lookupNamespaceURI takes as the default namespace.
		return colon == -1 ? null : qualifiedName.substring(0, colon);
	}
}
