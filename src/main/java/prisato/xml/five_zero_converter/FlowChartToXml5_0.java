/*
 * Serializes flow charts and JavaBeans into XML by building a DOM tree in the shared document
 * field and writing it through the Xerces XMLSerializer as UTF-8. A flow chart becomes a
 * "flow-chart" or "business-process" element whose children are its properties, variables,
 * actions, flows and start actions, in that order. Properties come from BeanInfo descriptors. Each
 * value is nested as a bean when a class named after its runtime class plus "BeanInfo" exists, and
 * otherwise goes to a Translator chosen by TranslatorUtil. The references list is passed to every
 * Translator and cleared at the start of appendFlowChart and after each variable entry.
 * makeNewDocument or setDocument must run before any element is built.
 */
package prisato.xml.five_zero_converter;

import flux.Action;
import flux.EngineException;
import flux.FlowChart;
import flux.VariableManager;
import flux.bpm.BusinessProcess;

import prisato.ClassForName;
import prisato.ErrorMessages;
import prisato.FlowImpl;
import prisato.core.CaseInsensitiveSet;
import prisato.messaging.CheckpointImplBeanInfo;
import prisato.xml.FlowChartToXml;
import prisato.xml.five_zero_converter.translator.Translator;
import prisato.xml.five_zero_converter.translator.TranslatorUtil;

import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.BaseMarkupSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class FlowChartToXml5_0 extends FlowChartToXml {

	/**
	 * These headers are written by hand ahead of the serialized element, because writeOutFlowChart
	 * tells the serializer to omit the XML declaration and the document type.
	 */
	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";
	private static final String FLOW_CHART_DOC_TYPE_HEADER = "<!DOCTYPE flow-charts SYSTEM \"file:./flow-charts-5-0.dtd\">";
	private static final String BEAN_DOC_TYPE_HEADER = "<!DOCTYPE bean SYSTEM \"file:./flow-charts-5-0.dtd\">";
	private Document document;
	/**
	 * Handed to every Translator.persist call and cleared in appendFlowChart and
	 * makeVariableEntryElement, so whatever is recorded there spans at most one variable value, or
	 * the properties of one flow chart.
	 */
	private LinkedList references = new LinkedList();
	/**
	 * Loaded lazily by makePropertyElement through loadClass and kept for later comparisons with
	 * property types.
	 */
	private static Class flowChartClass;
	private static Class objectClass;
	
	
	public Document getDocument() {
		return document;
	}

	public void setDocument(Document doc) {
		document = doc;		
	}
	
	/**
	 * Writes a single bean as a standalone document: a fresh DOM, the XML declaration with the
	 * bean DOCTYPE, then the bean element. Unlike appendFlowChart, it does not clear references.
	 * It throws EngineException when the bean's class has no companion BeanInfo class.
	 */
	public void convertJavaBean(Object bean, OutputStream out) throws EngineException {
		try {
			makeNewDocument();
			appendHeader(BEAN_DOC_TYPE_HEADER, true, out);
            BeanInfo beanInfo = getBeanInfo(bean);
            if (beanInfo == null)
                throw new EngineException(ErrorMessages.makeBeanInfoNotFound(bean.getClass()));
			Element beanElement = makeBeanElement(beanInfo, bean); 
			// writeOutFlowChart serializes any element of the current document, not only flow
			// charts.
			writeOutFlowChart(beanElement, out);
		} catch (IllegalAccessException e) {
			throw new EngineException(e);
		} catch (InvocationTargetException e) {
			throw new EngineException(e);
		} catch (IOException e) {
			throw new EngineException(e);
		} catch (ParserConfigurationException e) {
			throw new EngineException(e);
		}
	       
	}
	
	/**
	 * Closes the flow-charts root element that appendHeader(OutputStream, boolean) opens.
	 */
	protected void appendFooter(OutputStream out) throws IOException {
        out.write("\n".getBytes());
		String end = "</flow-charts>";
        out.write(end.getBytes());
        out.write("\n".getBytes());
    }

    /**
     * The flow-charts opening tag is written whether or not the declaration and DOCTYPE are, and
     * must be matched by appendFooter.
     */
    protected void appendHeader(OutputStream out, boolean appendXmlAndDocTypeTag) throws IOException {
        appendHeader(FLOW_CHART_DOC_TYPE_HEADER, appendXmlAndDocTypeTag, out);
        String start = "<flow-charts>";
        out.write(start.getBytes());
        out.write("\n".getBytes());
    }
	
	/**
	 * When the flag is false, only a newline is written.
	 */
	private final void appendHeader(String docTypeHeader, boolean appendXmlAndDocTypeTag, OutputStream out) throws IOException {
        if (appendXmlAndDocTypeTag) {
            out.write(XML_HEADER.getBytes());
            out.write("\n".getBytes());
            out.write(docTypeHeader.getBytes());
        }
        out.write("\n".getBytes());
    }

	
	/**
	 * Starts a fresh DOM for every chart and empties references, so nothing from an earlier chart
	 * reaches this chart's elements or Translators.
	 */
	protected void appendFlowChart(FlowChart fc, OutputStream out) 
	throws ParserConfigurationException, IOException, IllegalAccessException, InvocationTargetException, EngineException
	{
		makeNewDocument();
		references.clear();
		Element flowChart = makeXmlFromFlowChart(fc);
		writeOutFlowChart(flowChart, out);        	
	}
	
	protected void makeNewDocument() throws ParserConfigurationException {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}
	
	/**
	 * Serializes only the given element's subtree, indented by two spaces; the declaration and
	 * doctype are left out because the header methods write them.
	 */
	protected void writeOutFlowChart(Element flowChart, OutputStream out) throws IOException {
		OutputFormat format = new OutputFormat(document);
		format.setLineSeparator("\n");
		format.setIndenting(true);
		format.setIndent(2);
		format.setOmitDocumentType(true);
		format.setOmitXMLDeclaration(true);
		// A line width of 10000 keeps long text and attribute values from being wrapped in
		// ordinary output.
		format.setLineWidth(10000);
		OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
		XMLSerializer serializer = new XMLSerializer(writer, format);
		// The returned DOMSerializer is not used; serialize is called on the XMLSerializer
		// directly.
		serializer.asDOMSerializer();
		serializer.serialize(flowChart);
	}
	
	/**
	 * Also called recursively for FlowChart-typed properties, reusing the same document and
	 * references. The chart is cast to Action to reach its variables, so every FlowChart passed
	 * here must also be an Action.
	 */
	private final Element makeXmlFromFlowChart(FlowChart fc) throws IllegalAccessException, InvocationTargetException, EngineException {			
		Element flowChart = null;
		if (fc instanceof BusinessProcess)
			flowChart = document.createElement("business-process");
		else
			flowChart = document.createElement("flow-chart");		
		try {
			// The chart's own properties are written without editor metadata, and an
			// IntrospectionException from ElementNames is rewrapped as EngineException.
			flowChart.appendChild(transformProperties(fc, ElementNames.getBeanInfo(fc), false));
		} catch (IntrospectionException e) {
			throw new EngineException(e);
		}
		flowChart.appendChild(transformVariableManager((Action)fc));
		flowChart.appendChild(transformActions(fc));
		flowChart.appendChild(transformFlows(fc));
		flowChart.appendChild(transformStartActions(fc));
		return flowChart;
	}
	
	/**
	 * Writes every variable except the names the action reports as hidden. Those names are
	 * collected into a CaseInsensitiveSet and checked against each variable name through its
	 * contains method.
	 */
	private final Node transformVariableManager(Action action) throws EngineException, IllegalAccessException {
		Element vmElement = document.createElement("variable-manager");
		VariableManager vm = action.getVariableManager();
		Set names = vm.getNames();
		Set namesToSkip = new CaseInsensitiveSet();
		namesToSkip.addAll(action.getHiddenVariableNames());
		Iterator it = names.iterator();
		while (it.hasNext()) {
			String name = (String)it.next();
			if (namesToSkip.contains(name))
				continue;
			Object value = vm.get(name);
			vmElement.appendChild(makeVariableEntryElement(name, value));
		}
		return vmElement;
	}
	
	
	/**
	 * references is cleared after each entry, so what the Translators recorded while writing one
	 * variable's value does not carry into the next variable.
	 */
	private final Element makeVariableEntryElement(String name, Object value) throws EngineException, IllegalAccessException {
		Element vmEntry = document.createElement("variable-entry");
		vmEntry.appendChild(makeNameElement(name));
		vmEntry.appendChild(makeVariableElement(value));
		references.clear();
		return vmEntry;
	}

	private final Element makeVariableElement(Object value) throws EngineException, IllegalAccessException {
		return makeVariableElement(value, false);
    }

    /**
     * A value whose class has a companion BeanInfo class becomes a nested bean element. Anything
     * else, null included, goes to a Translator, and non-null values get a type attribute holding
     * their runtime class name. forField is passed on to the Translator lookup.
     */
    public Element makeVariableElement(Object value, boolean forField) throws EngineException, IllegalAccessException {
		BeanInfo possibleBean = getBeanInfo(value);
		if (possibleBean == null) {
			Element e = makeValueElement(value, forField, false, true);
			if (value != null)
				e.setAttribute("type", value.getClass().getName());
			return e;
		}
		else
			try {
				return makeBeanElement(possibleBean, value);
			} catch (InvocationTargetException e) {
				throw new EngineException(e);
			}
	}


	/**
	 * The type attribute is the descriptor's display name, which need not be the Java class name;
	 * properties are written without editor metadata.
	 */
	private final Element makeBeanElement(BeanInfo possibleBean, Object value)
			throws IllegalAccessException, InvocationTargetException, EngineException {
		Element bean = document.createElement("bean");
		bean.setAttribute("type", possibleBean.getBeanDescriptor().getDisplayName());
		bean.appendChild(transformProperties(value, possibleBean, false));
		return bean;
	}

	private final Element makeNameElement(String name) {
		Element nameElement = document.createElement("name");
		nameElement.appendChild(document.createTextNode(name));
		return nameElement;
	}
	
	/**
	 * Flows are stored on their source actions, so every action's flow set is walked and each flow
	 * records that action as its source. Flow sets must hold FlowImpl instances, or the cast
	 * fails.
	 */
	private final Node transformFlows(FlowChart fc) throws IllegalAccessException, InvocationTargetException, EngineException {
		Element flowsElement = document.createElement("flows");
		Iterator it = fc.getActions().iterator();
		while (it.hasNext()) {
			Action action = (Action)it.next();
			Set flows = action.getFlows();
			Iterator flowsIt = flows.iterator();
			while (flowsIt.hasNext()) {
				FlowImpl flow = (FlowImpl)flowsIt.next();	
				flowsElement.appendChild(transformFlow(action, flow));
			}
		}
		return flowsElement;
	}
	
	/**
	 * Children are appended in a fixed order: source, target, condition, checkpoint bean, runtime
	 * data, signals to raise, signals to clear. The checkpoint uses a CheckpointImplBeanInfo made
	 * here instead of the class-name lookup. The runtime data map goes through
	 * makeVariableElement, so it may come out as a bean or as a Translator value.
	 */
	private final Element transformFlow(Action action, FlowImpl flow) 
	throws IllegalAccessException, InvocationTargetException, EngineException {
		Element flowElement = document.createElement("flow");
		Element source = document.createElement("source");
		source.appendChild(document.createTextNode(action.getName()));
		flowElement.appendChild(source);
		Element target = document.createElement("target");
		target.appendChild(document.createTextNode(flow.getTargetAction().getName()));
		flowElement.appendChild(target);
		Element condition = document.createElement("condition");
		condition.appendChild(document.createTextNode(flow.getCondition().getExpression()));
		flowElement.appendChild(condition);
		flowElement.appendChild(makeBeanElement(new CheckpointImplBeanInfo(), flow.getCheckpoint()));
		flowElement.appendChild(makeVariableElement(flow.getRuntimeDataMap()));
		flowElement.appendChild(makeSignalElement("signals-to-raise", flow.getSignalsToRaise()));
		flowElement.appendChild(makeSignalElement("signals-to-clear", flow.getSignalsToClear()));
		return flowElement;
	}
	
	/**
	 * Each entry must be a String; an empty set gives an empty element carrying only the given
	 * name.
	 */
	private final Element makeSignalElement(String name, Set signalSet) {
		Element signalsToRaise = document.createElement(name);
		Iterator it = signalSet.iterator();
		while (it.hasNext()) {
			String signal = (String)it.next();
			Element signalElement = document.createElement("signal");
			signalElement.appendChild(document.createTextNode(signal));
			signalsToRaise.appendChild(signalElement);
		}
		return signalsToRaise;
	}
	
	/**
	 * Only actions flagged as start actions are listed, by name; a chart with none yields an empty
	 * start-actions element.
	 */
	private final Element transformStartActions(FlowChart fc) {
		Element startActions = document.createElement("start-actions");
		Iterator it = fc.getActions().iterator();
		while (it.hasNext()) {
			Action action = (Action)it.next();
			if (action.isStartAction()) {
				Element startAction = transformStartAction(action);
				startActions.appendChild(startAction);
			}
		}
		return startActions;
	}
	
	private final Element transformStartAction(Action action) {
		Element startAction = document.createElement("start-action");
		startAction.appendChild(document.createTextNode(action.getName()));
		return startAction;
	}
	/**
	 * Each action goes through transformAction(Action), so its variables are written along with
	 * its properties.
	 */
	private final Node transformActions(FlowChart fc) throws IllegalAccessException, InvocationTargetException, EngineException {
		Element actions = document.createElement("actions");
		Iterator iterator = fc.getActions().iterator();
		while (iterator.hasNext()) {
			Action action = (Action)iterator.next();
			Element actionElement = transformAction(action);
			actions.appendChild(actionElement);
		}
		return actions;
	}
	
	
	/**
	 * Unlike the Action overload, this one applies no hidden-name filter and lets the caller
	 * choose the element name; GetDetailsAsXml uses it for flow chart and flow context variables.
	 */
	protected Element transformVariableManager(VariableManager vm, String elementName) throws EngineException, IllegalAccessException {
		Element e = document.createElement(elementName);
		Set names = vm.getNames();
		Iterator it = names.iterator();
		while (it.hasNext()) {
			String name = (String)it.next();
			e.appendChild(makeVariableEntryElement(name, vm.get(name)));
		}
		return e;
	}
	
	/**
	 * With debug set, the bean is cast to Action and its variables are appended after its
	 * properties, so a debug call needs an Action. The BeanInfo comes from ElementNames, not from
	 * the class-name lookup used for values.
	 */
	public Element transformAction(Object bean, boolean debug) throws IllegalAccessException, InvocationTargetException, EngineException {
		BeanInfo info = null;
		try {
			info = ElementNames.getBeanInfo(bean);
		} catch (IntrospectionException e) {
			throw new EngineException(e);
		}
		Element actionElement = document.createElement("action");
		actionElement.setAttribute("type", info.getBeanDescriptor().getDisplayName());
		actionElement.appendChild(transformProperties(bean, info, false));
		if (debug)
			actionElement.appendChild(transformVariableManager((Action)bean));
		return actionElement;
	}
	
	/**
	 * Always includes the variables, which is how actions are written inside a flow chart.
	 */
	public Element transformAction(Action action) throws IllegalAccessException, InvocationTargetException, EngineException {
		return transformAction(action, true);	
	}
	
	/**
	 * Works like transformAction without variables, but with addBeanInfo set. Each property then
	 * carries metadata attributes such as required, readonly, type and editor, and empty array
	 * properties still get an element.
	 */
	public Element getActionBeanInfo(Object action) 
	throws IllegalAccessException, InvocationTargetException, EngineException {
		BeanInfo info = null;
		try {
			info = ElementNames.getBeanInfo(action);	
		} catch (IntrospectionException e) {
			throw new EngineException(e);
		}
		Element actionElement = document.createElement("action");
		actionElement.setAttribute("type", info.getBeanDescriptor().getDisplayName());
		actionElement.appendChild(transformProperties(action, info, true));
		return actionElement;
	}
	
	/**
	 * Returns the first descriptor with this display name whose XML is non-null, written without
	 * metadata. It returns null when none matches or every match yields nothing, for example an
	 * empty array. Transient and Include properties are not skipped here.
	 */
	public Node getPropertyElement(Action action, String propertyName) throws
		IllegalAccessException, InvocationTargetException, EngineException {
		BeanInfo info = null;
		try {
			info = ElementNames.getBeanInfo(action);	
		} catch (IntrospectionException e) {
			throw new EngineException(e);
		}

		PropertyDescriptor props[] = info.getPropertyDescriptors();
		for (int i = 0; i < props.length; i++) {
			PropertyDescriptor prop = props[i];
			if (prop.getDisplayName().equals(propertyName)) {
				Node node = makePropertyElement(prop, action, false);
				if (node != null)
					return node;
			}
		}
		return null;	
	}
	
	/**
	 * Skips properties that BeanPair reports as transient and the one named Include.
	 * makePropertyElement may return null for an empty array without metadata, or a
	 * DocumentFragment for an array. Appending a fragment moves its property elements directly
	 * under properties.
	 */
	public Element transformProperties(Object bean, BeanInfo info, boolean addBeanInfo) throws IllegalAccessException, InvocationTargetException, EngineException {
		Element propertiesElement = document.createElement("properties");
		PropertyDescriptor props[] = info.getPropertyDescriptors();
		for (int i = 0; i < props.length; i++) {
			PropertyDescriptor prop = props[i];
			if (!BeanPair.isTransientProperty(prop) && !prop.getDisplayName().equals("Include")) {
				Node node = makePropertyElement(prop, bean, addBeanInfo);
				if (node != null) {
					// Fragments are skipped here because their array item elements already
					// received metadata in the six-argument makePropertyElement.
					if (addBeanInfo && node.getNodeType() == Node.ELEMENT_NODE)
						addBeanInfo(prop, node);
					propertiesElement.appendChild(node);
				}
			}
		}
		return propertiesElement;
	}

	/**
	 * The feature values required, common and order default to false, false and 0 when the
	 * descriptor lacks them. alwaysVisible repeats the preferred flag, and readonly is true
	 * exactly when there is no write method.
	 */
	private final void addBeanInfo(PropertyDescriptor prop, Node node) {
		Element p = (Element)node;
		Object required = prop.getValue("required");
		if (required == null)
			required = Boolean.FALSE;
		p.setAttribute("required", required.toString());
		p.setAttribute("preferred", Boolean.toString(prop.isPreferred()));
		p.setAttribute("hidden", Boolean.toString(prop.isHidden()));
		p.setAttribute("readonly", (prop.getWriteMethod() == null) ? "true" : "false");
		p.setAttribute("alwaysVisible", Boolean.toString(prop.isPreferred()));
		if (prop instanceof IndexedPropertyDescriptor)
			p.setAttribute("indexed", "true");
		else
			p.setAttribute("indexed", "false");
		Object common = prop.getValue("common");
		if (common == null)
			common = Boolean.FALSE;
		p.setAttribute("common", common.toString());
		Object order = prop.getValue("order");
		if (order == null)
			order = new Integer(0);
		p.setAttribute("order", order.toString());
		String propertyType = prop.getPropertyType().toString();
		
		// Strip the "class "/"interface " prefix and array descriptor from Class.toString()
		propertyType = propertyType.replaceFirst("^class \\[L", "");
		// For String[] the text "class [Ljava.lang.String;" loses "class [L" above and its
		// trailing ";" here, leaving "java.lang.String", the same as a plain String property. A
		// primitive array such as int[] ("class [I") keeps "[I" once the class prefix goes.
		propertyType = propertyType.replaceFirst(";$", "");
		propertyType = propertyType.replaceFirst("^class ", "");			
		propertyType = propertyType.replaceFirst("^interface ", "");
		p.setAttribute("type", propertyType);
		p.setAttribute("description", prop.getShortDescription());
		// The editor is taken first from the descriptor's editor class, then from an "editor"
		// feature value, and is "false" when neither is set.
		Class propertyEditorClass = prop.getPropertyEditorClass();
		String propertyEditor;
		if (propertyEditorClass != null) {
		    propertyEditor = propertyEditorClass.getName();
		} else {
            Object editor = prop.getValue("editor");
            if ( editor != null ) {
               propertyEditor = editor.toString();
            } else {
               propertyEditor = "false";
            }
        }
		
		p.setAttribute("editor", propertyEditor);
		
	}
	
	/**
	 * Reads the value through the getter unless the bean is itself a BeanInfo. Any exception from
	 * the getter leaves the value null, so an unreadable property is written like an empty one.
	 * Arrays become one same-named property per item inside a DocumentFragment, FlowChart
	 * properties embed a sub-flow-chart, and all others go through the six-argument overload.
	 */
	private final Node makePropertyElement(PropertyDescriptor prop, Object bean, boolean addBeanInfo) throws IllegalAccessException, InvocationTargetException, EngineException {
		Class propertyType = prop.getPropertyType();
		Object beanPropertyValue = null;
		if (!(bean instanceof BeanInfo)) {
			try {
				beanPropertyValue = getBeanPropertyValue(prop, bean);				
			}
			catch (Exception e) {
			}
		}
		String displayName = prop.getDisplayName();
		Node retval = null;
		if (propertyType.isArray()) {			
			// Array-typed properties are expected to have an IndexedPropertyDescriptor, and
			// read-only here means there is no indexed setter.
			boolean readOnly = ((IndexedPropertyDescriptor)prop).getIndexedWriteMethod() == null;
			Class arrayType = propertyType.getComponentType();
			int length = 0;
			if (beanPropertyValue != null)
				length = Array.getLength(beanPropertyValue);
			// A null or empty array is left out unless metadata is wanted; in that case a single
			// property with an empty string value is returned so the property still appears with
			// its metadata.
			if (length == 0 && addBeanInfo == false)
				return null;
			if (length == 0 && addBeanInfo) {
				return makePropertyElement(displayName, arrayType, "", readOnly, addBeanInfo, prop);
			}
			else {
				retval = document.createDocumentFragment();
				for (int i = 0; i < length; i++) {
					Object o = Array.get(beanPropertyValue, i);
					retval.appendChild(makePropertyElement(displayName, arrayType, o, readOnly, addBeanInfo, prop));
				}
				return retval;				
			}
		}
		else if (propertyType.equals((flowChartClass != null) ? flowChartClass : (flowChartClass = loadClass("flux.FlowChart")))) {
			Element propertyElement = document.createElement("property");
			propertyElement.appendChild(makePropertyNameElement(displayName));
			if (beanPropertyValue != null) {
				Element subFlowchartElement = document.createElement("sub-flow-chart");
				// The nested chart is built into this same document by the method used for
				// top-level charts, so sub-charts can nest further.
				subFlowchartElement.appendChild(makeXmlFromFlowChart((FlowChart)beanPropertyValue));
				propertyElement.appendChild(subFlowchartElement);
			}
			else 
				propertyElement.appendChild(makeValueElement(null, true, false, false));
			retval = propertyElement; 
		}
		else 
			retval = makePropertyElement(displayName, propertyType, beanPropertyValue, 
					(prop.getWriteMethod() == null), false, prop);
		return retval;
	}

	/**
	 * Values with a companion BeanInfo class become nested properties elements typed by the
	 * descriptor's display name. Other values go to a Translator with forField false and
	 * forVariable true.
	 */
	private final Node makePropertyElement(String name, Class type, Object value,
			boolean readOnly, boolean addBeanInfo, PropertyDescriptor propertyDescriptor) 
	throws EngineException, IllegalAccessException, InvocationTargetException{
		Element propertyElement = document.createElement("property");			
		propertyElement.appendChild(makePropertyNameElement(name));
		BeanInfo potentialNestedBeanInfo = getBeanInfo(value);
		Element valueElement;
		if (potentialNestedBeanInfo == null) {
			valueElement = makeValueElement(value, false, readOnly, true);
			// The runtime class is recorded only when TranslatorUtil does not know the declared
			// type and either that type is Object, an interface or abstract, or the value is a
			// List, Map or Set. In those cases the declared type alone does not determine the
			// value's class.
			if (value != null && !TranslatorUtil.knownType(type) && (type.equals((objectClass != null) ? objectClass : (objectClass = loadClass("java.lang.Object")))|| type.isInterface() || Modifier.isAbstract(type.getModifiers()) || 
					value instanceof List || value instanceof Map || value instanceof Set))
				valueElement.setAttribute("type", value.getClass().getName());
		}
		else {
			valueElement = transformProperties(value, potentialNestedBeanInfo, addBeanInfo);
			valueElement.setAttribute("type", potentialNestedBeanInfo.getBeanDescriptor().getDisplayName());
		}
		propertyElement.appendChild(valueElement);						
		// propertyElement is always an element node, so only addBeanInfo decides this.
		if (addBeanInfo && propertyElement.getNodeType() == Node.ELEMENT_NODE)
			addBeanInfo(propertyDescriptor, propertyElement);
		return propertyElement;
	}
	
	
	/**
	 * Returns a new instance of the class named after the value's runtime class plus "BeanInfo";
	 * for example, tasks.Task needs tasks.TaskBeanInfo. A null value, a missing class, or a class
	 * that cannot be instantiated gives null, which callers treat as "not a bean".
	 */
	private final BeanInfo getBeanInfo(Object value) {
		if (value == null)
			return null;
		String name = value.getClass().getName() + "BeanInfo";
		try {
			return (BeanInfo)ClassForName.forName(name).newInstance();
		} catch (InstantiationException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
	
	
	/**
	 * TranslatorUtil chooses the Translator from the value and the two flags; the readonly
	 * attribute is added only when true and is never written as false.
	 */
	private final Element makeValueElement(Object value, boolean forField, boolean readOnly, boolean forVariable) throws EngineException, IllegalAccessException {
		Translator persistor = TranslatorUtil.findPersistor(value, forField, forVariable);
		Element e = persistor.persist(document, value, references);
		if (readOnly)
			e.setAttribute("readonly", "true");
		return e;		
	}
	
	/**
	 * A property without a read method makes invoke fail with NullPointerException, which
	 * makePropertyElement catches, leaving the value null.
	 */
	private final Object getBeanPropertyValue(PropertyDescriptor property, Object bean) 
	throws IllegalAccessException, InvocationTargetException {
		Method getter = property.getReadMethod();
		return getter.invoke(bean);
	}
	
	private final Element makePropertyNameElement(String propertyName) {
		Element nameElement = document.createElement("name");
		Text name = document.createTextNode(propertyName);
		nameElement.appendChild(name);
		return nameElement;
	}
	
	
	 /**
	  * A missing class is rethrown as NoClassDefFoundError, an Error that the checked-exception
	  * handling of the callers does not catch.
	  */
	 static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e1) {
			throw new NoClassDefFoundError(e1.getMessage());
		}
	}
	 
	/**
	 * Lets this converter build elements in an existing document and share its references list, so
	 * those elements can be appended to that document's tree.
	 */
	public FlowChartToXml5_0(Document document, LinkedList references) {
		this.document = document;		
		this.references = references;
	}

	/**
	 * Leaves document null; makeNewDocument or setDocument must be called before any element is
	 * built.
	 */
	public FlowChartToXml5_0() {
		
	}
}
