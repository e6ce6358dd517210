package prisato.xml;

import flux.Action;
import flux.CatalogNode;
import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.FlowChart;
import flux.xml.XmlEngineHelper;

import prisato.BuiltInBeanInfoCatalog;
import prisato.ClassForName;
import prisato.FlowChartImpl;
import prisato.FlowImpl;
import prisato.messaging.CheckpointImpl;
import prisato.xml.five_zero_converter.FlowChartToXml5_0;
import prisato.xml.five_zero_converter.translator.TranslatorUtil;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Converts flow charts and Java beans to the 5.0 XML format, written by FlowChartToXml5_0, and
 * reads flow charts and Java beans back from it.
 */
public class XmlEngineHelperImpl implements XmlEngineHelper {

	/**
	 * Same as the two-argument form with validate false.
	 */
	public List makeFlowChartsFromXml(InputStream is) throws EngineException {
		return makeFlowChartsFromXml(is, false);
	}

	/**
	 * The document names flow-charts-5-0.dtd, which is not shipped; it is read as empty, so
	 * validate only asks for a well-formed document.
	 */
	public List makeFlowChartsFromXml(InputStream is, boolean validate) throws EngineException {
		try {
			// The root only groups the charts: each direct child element is read as one flow
			// chart, in document order.
			Element root = parse(is);
			List result = new ArrayList();
			EngineHelper helper = Factory.makeInstance().makeEngineHelper();
			for (Iterator it = children(root).iterator(); it.hasNext();) {
				// Each chart gets a fresh references map, so an instance number only refers back
				// within the same chart.
				result.add(readFlowChart((Element) it.next(), helper, new HashMap()));
			}
			return result;
		} catch (EngineException e) {
			throw e;
		} catch (Exception e) {
			throw new EngineException(e);
		}
	}

	/**
	 * Reads the bean element makeXmlFromJavaBean writes. Its type attribute is the display name of
	 * the bean's BeanInfo, looked up among the built-in ones.
	 */
	public Object makeJavaBeanFromXml(InputStream is) throws EngineException {
		try {
			Element root = parse(is);
			BeanInfo info = BuiltInBeanInfoCatalog.findBeanInfoForDisplayName(root.getAttribute("type"));
			if (info == null)
				throw new EngineException("Unknown bean type \"" + root.getAttribute("type") + "\".");
			// The bean class needs a public no-argument constructor.
			Object bean = info.getBeanDescriptor().getBeanClass().newInstance();
			setProperties(bean, info, child(root, "properties"), Factory.makeInstance().makeEngineHelper(), new HashMap());
			return bean;
		} catch (EngineException e) {
			throw e;
		} catch (Exception e) {
			throw new EngineException(e);
		}
	}

	public void makeXmlFromFlowCharts(List charts, OutputStream os, boolean validate) throws EngineException {
		new FlowChartToXml5_0().convert(charts, os, validate);
	}

	public void makeXmlFromJavaBean(Object o, OutputStream os) throws EngineException {
		new FlowChartToXml5_0().convertJavaBean(o, os);
	}

	/**
	 * Reads a flow-chart or business-process element: its properties, variables, actions, flows
	 * (with their checkpoint, runtime data map and signals, where written) and start actions, in
	 * the order FlowChartToXml5_0 writes them. <var>references</var> maps the instance number of
	 * each fields element read to its object, for the value elements that refer back to it.
	 */
	private final FlowChart readFlowChart(Element element, EngineHelper helper, Map references) throws Exception {
		// Only an element named business-process makes a business process; any other name makes a
		// plain flow chart.
		FlowChart fc = element.getNodeName().equals("business-process") ? helper.makeBusinessProcess() : helper.makeFlowChart();
		setProperties(fc, Introspector.getBeanInfo(fc.getClass()), child(element, "properties"), helper, references);
		// The cast requires the chart to be an Action; the chart's own variables go into its
		// variable manager.
		readVariables((Action) fc, child(element, "variable-manager"), references);

		Element actions = child(element, "actions");
		if (actions != null) {
			for (Iterator it = children(actions).iterator(); it.hasNext();) {
				Element actionElement = (Element) it.next();
				Element properties = child(actionElement, "properties");
				// The name is needed before the action exists, because both constructors take it.
				// The match here ignores case.
				String name = propertyText(properties, "Name");
				String type = actionElement.getAttribute("type");
				CatalogNode node = findCatalogNode(helper.getActionCatalog(), type);
				// The catalog leaves out the database factory: its actions are made from the class
				// their built-in BeanInfo describes, through the constructor the catalog uses.
				BeanInfo info = node == null ? BuiltInBeanInfoCatalog.findBeanInfoForDisplayName(type) : null;
				if (node == null && info == null)
					throw new EngineException("Unknown action type \"" + type + "\".");
				Action action = node != null ? node.makeAction(fc, name) : (Action) info.getBeanDescriptor().getBeanClass()
						.getConstructor(new Class[] {FlowChartImpl.class, String.class}).newInstance(new Object[] {fc, name});
				// This sets Name again, but setProperties skips values the action already holds.
				setProperties(action, Introspector.getBeanInfo(action.getClass()), properties, helper, references);
				readVariables(action, child(actionElement, "variable-manager"), references);
			}
		}

		Element flows = child(element, "flows");
		if (flows != null) {
			for (Iterator it = children(flows).iterator(); it.hasNext();) {
				Element flow = (Element) it.next();
				// Actions are looked up by name, so every action must be read before any flow.
				Action source = fc.getAction(text(child(flow, "source")));
				Action target = fc.getAction(text(child(flow, "target")));
				FlowImpl read = (FlowImpl) source.addFlow(target, text(child(flow, "condition")));
				// Without a bean element a flow keeps only its source, target and condition.
				if (child(flow, "bean") == null)
					continue;
				// A bean element means the full form: the checkpoint, the runtime data map and
				// both signal lists all follow it.
				read.setCheckpoint((CheckpointImpl) readValue(child(flow, "bean"), null, references));
				// After source, target, condition and checkpoint: the runtime data map, whose element
				// is named by the kind of value it holds.
				read.setRuntimeDataMap((Map) readValue((Element) children(flow).get(4), null, references));
				read.setSignalsToRaise(signals(child(flow, "signals-to-raise")));
				read.setSignalsToClear(signals(child(flow, "signals-to-clear")));
			}
		}

		Element startActions = child(element, "start-actions");
		if (startActions != null) {
			// When start-actions is present, every action not named in it is set to not start,
			// even one that started by default.
			Set starts = new HashSet();
			for (Iterator it = children(startActions).iterator(); it.hasNext();)
				starts.add(text((Element) it.next()));
			for (Iterator it = fc.getActions().iterator(); it.hasNext();) {
				Action action = (Action) it.next();
				action.setStartAction(starts.contains(action.getName()));
			}
		}
		return fc;
	}

	/**
	 * Names are trimmed, and duplicates collapse into one entry.
	 */
	private static final Set signals(Element signals) {
		Set result = new HashSet();
		for (Iterator it = children(signals).iterator(); it.hasNext();)
			result.add(text((Element) it.next()));
		return result;
	}

	private final void readVariables(Action action, Element variableManager, Map references) throws Exception {
		if (variableManager == null)
			return;
		for (Iterator it = children(variableManager).iterator(); it.hasNext();) {
			Element entry = (Element) it.next();
			// Each entry's first child element holds the key text and its second the value. With
			// no type attribute the value is read as a String.
			List parts = children(entry);
			action.getVariableManager().put(text((Element) parts.get(0)), readValue((Element) parts.get(1), null, references));
		}
	}

	/**
	 * Sets each property element on the bean through the setter of the property with that display
	 * name. Repeated property elements of an array property are collected into one array. A value
	 * the bean already holds is not set again: the writer writes what the getters return, and a
	 * setter may refuse null or record the value among the bean's variables.
	 */
	private final void setProperties(Object bean, BeanInfo info, Element properties, EngineHelper helper, Map references) throws Exception {
		if (properties == null)
			return;
		// Keyed by descriptor and kept in first-seen order, so setters run in document order. A
		// repeated non-array property keeps its last value.
		Map values = new LinkedHashMap();
		for (Iterator it = children(properties).iterator(); it.hasNext();) {
			Element property = (Element) it.next();
			String name = text(child(property, "name"));
			PropertyDescriptor descriptor = findProperty(info, name);
			// Unknown and read-only properties are skipped without error.
			if (descriptor == null || descriptor.getWriteMethod() == null)
				continue;
			Class type = descriptor.getPropertyType();
			// Child 0 is the name and child 1 the value.
			Element valueElement = (Element) children(property).get(1);
			Object value;
			if (valueElement.getNodeName().equals("sub-flow-chart"))
				value = readFlowChart((Element) children(valueElement).get(0), helper, references);
			else if (valueElement.getNodeName().equals("properties"))
				value = readBean(valueElement, valueElement.getAttribute("type"), type.isArray() ? type.getComponentType() : type, helper, references);
			else
				value = readValue(valueElement, type.isArray() ? type.getComponentType() : type, references);
			if (type.isArray()) {
				List items = (List) values.get(descriptor);
				if (items == null)
					values.put(descriptor, items = new ArrayList());
				items.add(value);
			} else
				values.put(descriptor, value);
		}
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			PropertyDescriptor descriptor = (PropertyDescriptor) entry.getKey();
			Object value = entry.getValue();
			if (descriptor.getPropertyType().isArray()) {
				List items = (List) value;
				// For a primitive component type each item is unboxed, and a null item makes
				// Array.set throw IllegalArgumentException.
				value = Array.newInstance(descriptor.getPropertyType().getComponentType(), items.size());
				for (int i = 0; i < items.size(); i++)
					Array.set(value, i, items.get(i));
			}
			// deepEquals compares arrays element by element, and null matches a getter that
			// returns null.
			if (Objects.deepEquals(value, currentValue(bean, descriptor)))
				continue;
			Method setter = descriptor.getWriteMethod();
			setter.invoke(bean, new Object[] {value});
		}
	}

	/**
	 * What the getter returns, or null where it fails, as the writer takes it.
	 */
	private static final Object currentValue(Object bean, PropertyDescriptor descriptor) {
		try {
			return descriptor.getReadMethod() == null ? null : descriptor.getReadMethod().invoke(bean);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the properties of a bean the writer wrote through its BeanInfo, whose display name is
	 * looked up among the built-in ones; else the bean is of the <var>declared</var> class.
	 */
	private final Object readBean(Element properties, String displayName, Class declared, EngineHelper helper, Map references) throws Exception {
		// A built-in BeanInfo found by display name wins over the declared class.
		BeanInfo info = BuiltInBeanInfoCatalog.findBeanInfoForDisplayName(displayName);
		if (info == null && declared == null)
			throw new EngineException("Unknown bean type \"" + displayName + "\".");
		if (info == null)
			info = Introspector.getBeanInfo(declared);
		// Needs a public no-argument constructor.
		Object bean = info.getBeanDescriptor().getBeanClass().newInstance();
		setProperties(bean, info, properties, helper, references);
		return bean;
	}

	/**
	 * Reads a value, fields, bean, list, set, array or map element. A type attribute names the
	 * value's class; otherwise <var>declared</var> does, or String when that is null. A fields
	 * element is an object written by its public fields; a value element with an instance number
	 * refers to the fields element of that number read before.
	 */
	private final Object readValue(Element element, Class declared, Map references) throws Exception {
		String name = element.getNodeName();
		String typeName = element.getAttribute("type");
		// On a bean element the type attribute is a display name, not a class name, so it is not
		// loaded as a class.
		Class type = typeName.length() > 0 && !name.equals("bean") ? ClassForName.forName(typeName) : declared;
		if (name.equals("value")) {
			if ("true".equals(element.getAttribute("null")))
				return null;
			if (element.hasAttribute("instance-number"))
				return references.get(element.getAttribute("instance-number"));
			if (type == null)
				type = String.class;
			// Text content is passed untrimmed, so surrounding whitespace reaches the persistor.
			return TranslatorUtil.findPersistor(type, true).stringToObject(element.getTextContent());
		}
		if (name.equals("fields")) {
			Object object = type.newInstance();
			// Registered before its fields are read, so a field can refer back to this same
			// object.
			references.put(element.getAttribute("instance-number"), object);
			for (Iterator it = children(element).iterator(); it.hasNext();) {
				Element field = (Element) it.next();
				// getField sees public fields only, inherited ones included. An unknown name
				// throws NoSuchFieldException.
				Field publicField = type.getField(text(child(field, "name")));
				publicField.set(object, readValue((Element) children(field).get(1), publicField.getType(), references));
			}
			return object;
		}
		if (name.equals("bean"))
			return readBean(child(element, "properties"), typeName, type, Factory.makeInstance().makeEngineHelper(), references);
		if (name.equals("list") || name.equals("set") || name.equals("sorted-set")) {
			Collection collection = (Collection) newInstance(type, element);
			for (Iterator it = children(element).iterator(); it.hasNext();)
				collection.add(readValue((Element) children((Element) it.next()).get(0), null, references));
			return collection;
		}
		if (name.equals("array")) {
			List items = children(element);
			// The type must be an array class, from the type attribute or the declared class.
			Object array = Array.newInstance(type.getComponentType(), items.size());
			for (int i = 0; i < items.size(); i++)
				Array.set(array, i, readValue((Element) children((Element) items.get(i)).get(0), type.getComponentType(), references));
			return array;
		}
		if (name.equals("map") || name.equals("sorted-map")) {
			Map map = (Map) newInstance(type, element);
			for (Iterator it = children(element).iterator(); it.hasNext();) {
				Element item = (Element) it.next();
				// For duplicate keys, the later entry replaces the earlier one.
				map.put(readValue((Element) children(child(item, "map-key")).get(0), null, references),
						readValue((Element) children(child(item, "map-value")).get(0), null, references));
			}
			return map;
		}
		throw new EngineException("Unsupported value element \"" + name + "\".");
	}

	/**
	 * Makes the collection or map of the type, through its constructor that takes a Comparator
	 * where the element names the comparator's class.
	 */
	private static final Object newInstance(Class type, Element element) throws Exception {
		if (!element.hasAttribute("comparator"))
			return type.newInstance();
		Comparator comparator = (Comparator) ClassForName.forName(element.getAttribute("comparator")).newInstance();
		// getDeclaredConstructor only finds a constructor declared on the type itself, not one
		// inherited.
		return type.getDeclaredConstructor(new Class[] {Comparator.class}).newInstance(new Object[] {comparator});
	}

	/**
	 * Depth-first: the first match in pre-order wins.
	 */
	private static final CatalogNode findCatalogNode(CatalogNode node, String displayName) {
		BeanInfo info = node.getBeanInfo();
		if (info != null && info.getBeanDescriptor().getDisplayName().equals(displayName))
			return node;
		if (node.getChildren() == null)
			return null;
		for (Iterator it = node.getChildren().iterator(); it.hasNext();) {
			CatalogNode found = findCatalogNode((CatalogNode) it.next(), displayName);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Exact, case-sensitive match; the first descriptor with that display name wins.
	 */
	private static final PropertyDescriptor findProperty(BeanInfo info, String displayName) {
		PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
		for (int i = 0; i < descriptors.length; i++)
			if (descriptors[i].getDisplayName().equals(displayName))
				return descriptors[i];
		return null;
	}

	private static final String propertyText(Element properties, String displayName) {
		for (Iterator it = children(properties).iterator(); it.hasNext();) {
			Element property = (Element) it.next();
			if (text(child(property, "name")).equalsIgnoreCase(displayName))
				return text((Element) children(property).get(1));
		}
		return null;
	}

	/**
	 * The document names flow-charts-5-0.dtd, which is not shipped; it is read as empty.
	 */
	private static final Element parse(InputStream is) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// Every external entity resolves to empty text, not only the DTD.
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return builder.parse(is).getDocumentElement();
	}

	/**
	 * Text and comment nodes are skipped, so indexes such as get(1) and get(4) count elements
	 * only, whatever the whitespace.
	 */
	private static final List children(Element element) {
		List result = new ArrayList();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
				result.add(nodes.item(i));
		return result;
	}

	/**
	 * First direct child with that name, or null when there is none.
	 */
	private static final Element child(Element element, String name) {
		for (Iterator it = children(element).iterator(); it.hasNext();) {
			Element child = (Element) it.next();
			if (child.getNodeName().equals(name))
				return child;
		}
		return null;
	}

	private static final String text(Element element) {
		return element.getTextContent().trim();
	}
}
