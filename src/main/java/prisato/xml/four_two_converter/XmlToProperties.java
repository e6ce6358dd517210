package prisato.xml.four_two_converter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an engine configuration written as XML into configuration properties. Each element below
 * the root that holds only text is one property: its name is the element's path below the root,
 * joined with dots, and its value the trimmed text. For example
 * <code>&lt;configuration&gt;&lt;name&gt;Engine1&lt;/name&gt;&lt;/configuration&gt;</code> gives
 * name=Engine1. Loaded by name from FactoryImpl.makeConfigurationFromXml.
 */
public class XmlToProperties {

	/**
	 * Closes the file even when parsing throws; a failure to close is ignored so it cannot hide
	 * the parsed result or the parse exception.
	 */
	public static Properties convert(String xmlFile) throws Exception {
		InputStream in = new FileInputStream(xmlFile);
		try {
			return convert(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static Properties convert(InputStream xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
		Properties properties = new Properties();
		addProperties(root, "", properties);
		return properties;
	}

	/**
	 * Only element children count: text beside them, attributes and comments are dropped. A path
	 * that occurs twice keeps the value of the last occurrence.
	 */
	private static void addProperties(Element element, String prefix, Properties properties) {
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String name = prefix + child.getNodeName();
			if (hasElementChildren(child)) {
				addProperties((Element) child, name + ".", properties);
			} else {
				// An element with no element children becomes a property, and an empty one gives
				// "". For example a/b/c text "x" gives a.b.c=x.
				properties.setProperty(name, child.getTextContent().trim());
			}
		}
	}

	private static boolean hasElementChildren(Node node) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
				return true;
		}
		return false;
	}
}
