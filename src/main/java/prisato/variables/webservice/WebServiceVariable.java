package prisato.variables.webservice;

import java.io.Serializable;

/**
 * Value object to hold web service variables.  Intended for <code>VariableManager</code>.
 * Does not implement equals/hashCode.
 */
public class WebServiceVariable implements Serializable {

    // -- Public fields --

    public String wsdl;

}
