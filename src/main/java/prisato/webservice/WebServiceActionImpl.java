/*
 * Defines a flow chart action that calls a web service identified by a WSDL location. The WSDL
 * lives in a WebServiceVariable stored under a fixed name in the action's variable manager; it is
 * created on first access and hidden from the listed variables. verify rejects a null or empty
 * WSDL before the superclass checks run. execute loads the invoker class by name, constructs it
 * with this action and the flow context, and returns whatever the invoker's call returns.
 */
package prisato.webservice;

import flux.EngineException;
import flux.FlowContext;
import flux.WebServiceAction;
import flux.logging.Logger;

import prisato.AbstractDynamicActionImpl;
import prisato.ClassForName;
import prisato.FlowChartImpl;
import prisato.StringUtil;
import prisato.audittrail.AuditTrailConstants;
import prisato.variables.webservice.WebServiceVariable;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;

public class WebServiceActionImpl extends AbstractDynamicActionImpl implements WebServiceAction {

	// -- Static fields --
	private static final String VARIABLE_NAME = "WEB_SERVICE_ACTION";

	// -- Constructors --

	public WebServiceActionImpl() {
	    super(new FlowChartImpl(), "Web Service Action");
	}

	public WebServiceActionImpl(FlowChartImpl fc, String name){
		super(fc, name);
	}

	protected Object lookupListener(Logger log) throws Exception {
		// No listener is used for web service actions.
		return null;
	}

	public Object execute(FlowContext fc) throws Exception {
		// The invoker is loaded reflectively and accessed through the WebServiceInvoker interface.
		Class implClass = ClassForName.forName("prisato.webservice.WebServiceInvokerImpl");
		// The constructor is found by its parameter types (this class, FlowContext). Both Class
		// objects are cached in static fields on first use, and a missing class surfaces as
		// NoClassDefFoundError from loadClass.
		Constructor constructor = implClass.getConstructor(new Class[]{
			webServiceActionImplClass != null ? webServiceActionImplClass :
				(webServiceActionImplClass = loadClass("prisato.webservice.WebServiceActionImpl")),
			flowContextClass != null ? flowContextClass :
				(flowContextClass = loadClass("flux.FlowContext"))
		});
		WebServiceInvoker el = (WebServiceInvoker) constructor.newInstance(new Object[]{this, fc});
		return el.invokeWebService();
	}


	// -- Interface WebServiceAction implementation --

	public String getWsdl() {
		return getWebServiceVariable().wsdl;
	}

	protected WebServiceVariable getWebServiceVariable() {
		// The variable is created lazily, so getWsdl and setWsdl always find an entry; getWsdl
		// returns null until a WSDL is set.
		if (!getVariableManager().contains(VARIABLE_NAME))
			getVariableManager().put(VARIABLE_NAME, new WebServiceVariable());
		return (WebServiceVariable) getVariableManager().get(VARIABLE_NAME);
	}

	public void verify() throws EngineException {
		WebServiceVariable Webservice_var = getWebServiceVariable();
		if (StringUtil.isNullOrEmpty(Webservice_var.wsdl))
			throw new EngineException("Expected \"wsdl\" to be non-null or non-empty, but it was null or empty.");
		super.verify();
	}

	public void setWsdl(String wsdl){
		WebServiceVariable Webservice_var = getWebServiceVariable();
		Webservice_var.wsdl = wsdl;
		// The updated variable object is stored back under VARIABLE_NAME after its field is
		// changed.
		putVariable(Webservice_var);
	}

	private final void putVariable(WebServiceVariable Webservice_var) {
		getVariableManager().put(VARIABLE_NAME, Webservice_var);
	}

	// -- OVERRIDE HIDDEN VARIABLES --

	public Set getHiddenVariableNames() {
		// The action's own variable name is added to the superclass's hidden names so the holder
		// variable is not exposed alongside user variables.
		Set set = new HashSet();
		set.add(VARIABLE_NAME);
		set.addAll(super.getHiddenVariableNames());
		return set;
	}

    private static Class webServiceActionImplClass, flowContextClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

	protected String getDetails(Object result) {
	    StringBuffer sb = new StringBuffer();
	    // result must be non-null, because toString is called on it directly.
	    addNameValuePair(sb, AuditTrailConstants.RESULT,     result.toString());
	    return sb.toString();
	}
}
