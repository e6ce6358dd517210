/*
 * Keeps the RMI host, port and bind name in one Dy_Rmi object stored under the "RMI" key of the
 * variable manager. Every getter reads that object afresh, and every setter changes one field and
 * writes the whole object back through putVariable. lookupListener uses the host and port to reach
 * a registry and then looks up the bind name in it. verify checks the stored values before the
 * action runs, including that they can form a URL.
 */
package prisato;

import flux.DynamicRmiAction;
import flux.EngineException;
import flux.logging.Logger;

import prisato.logging.messages.action.RmiMessages;
import prisato.variables.Dy_Rmi;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * Looks up a listener object bound in a remote RMI registry,
 * given by host, port and bind name.
 */
public class DynamicRmiActionImpl extends AbstractDynamicActionImpl implements DynamicRmiAction {
  // Protocol used to build a URL from host, port and bind name.
  private static final String PROTOCOL = "http";

  // Error strings.
  private static final String HOST = "HOST";
  private static final String FILE = "FILE";
  private static final String PORT = "PORT";

  // Default.
  public DynamicRmiActionImpl() {
    super(new FlowChartImpl(), "Dynamic RMI Action");
  }

  public DynamicRmiActionImpl(FlowChartImpl fc, String name) {
    super(fc, name);
  }

  public String getBindName() {
     Dy_Rmi dynamic_rmi_action = this.getRmiVariable();
     return dynamic_rmi_action.bind_name;
  }

  public String getHost() {
    Dy_Rmi dynamic_rmi_action = this.getRmiVariable();
    return dynamic_rmi_action.host;
  }

  /**
   * Builds the URL from the three stored values, with "http" as the protocol, and wraps
   * MalformedURLException in EngineException.
   */
  public URL getHostAsUrl() throws EngineException {
    Dy_Rmi dynamic_rmi_action = this.getRmiVariable();
    // Local temporaries for reading from Variable manager.
    String temp_host = dynamic_rmi_action.host;
    int temp_port = dynamic_rmi_action.port;
    String temp_bind_name = dynamic_rmi_action.bind_name;

    try {
      return new URL(PROTOCOL, temp_host, temp_port, temp_bind_name);
    } catch (MalformedURLException e) {
      throw new EngineException(e);
    }
  }

  public int getPort() {
    Dy_Rmi dynamic_rmi_action = this.getRmiVariable();
    return dynamic_rmi_action.port;
  }

  /**
   * When nothing is stored yet, this returns a fresh Dy_Rmi that is not saved, so getters see its
   * defaults until a setter calls putVariable.
   */
  private final Dy_Rmi getRmiVariable() {
    Dy_Rmi variable = (Dy_Rmi)this.getVariableManager().get("RMI");
    
    // Initialize.
    if (variable == null) {
      return new Dy_Rmi();
    }
    return variable;
  }

  /**
   * RemoteException and NotBoundException both become EngineException, so callers handle only one
   * exception type.
   */
  protected Object lookupListener(Logger log) throws EngineException {
    Object lookupObject = null;
    try {
      RmiMessages.lookupRegistry (log, this.getClass(), this.getHost(), this.getPort());

      // LocateRegistry uses the local host when the host is null and the default registry port
      // when the port is zero or less, so -1 from setPort reaches port 1099.
      Registry registry = LocateRegistry.getRegistry(this.getHost(), this.getPort());

      RmiMessages.lookupName(log, this.getClass(), this.getBindName());
      lookupObject = registry.lookup(this.getBindName());
    } catch (RemoteException e) {
      throw new EngineException(e);
    } catch (NotBoundException e) {
      throw new EngineException(e);
    }

    // Done.
    return lookupObject;
  }

  public void setBindName(String bindName) {
    // A bind name must be neither null nor empty, while setHost accepts null and rejects only the
    // empty string.
    if (bindName == null || bindName.equals("")) {
      throw new IllegalArgumentException(ActionError.makeInvalidValueError(FILE, "" + bindName));
    }

    Dy_Rmi dynamic_rmi_action = this.getRmiVariable();
    dynamic_rmi_action.bind_name = bindName;
    this.putVariable(dynamic_rmi_action);
  }

  public void setHost(String host) {
    if (host != null && host.equals("")) {
      throw new IllegalArgumentException(ActionError.makeInvalidValueError(HOST, "" + host));
    }

    Dy_Rmi dynamic_rmi_action = this.getRmiVariable();
    dynamic_rmi_action.host = host;
    this.putVariable(dynamic_rmi_action);
  }

  /**
   * Host and port are stored before the bind name is checked, so an empty path such as "/" throws
   * only after they have already changed. A URL with no port gives -1, which setPort accepts, and
   * a path of "/svc" becomes the bind name "svc".
   */
  public void setHost(URL host) throws EngineException {
    this.setHost(host.getHost());
    this.setPort(host.getPort());
    String bindName = host.getPath();
    this.setBindName(bindName.startsWith("/") ? bindName.substring(1) : bindName);
  }

  public void setKey(Object key) {
    // The key goes in its own "RMI_KEY" entry and is not part of the Dy_Rmi object.
    this.getVariableManager().put("RMI_KEY", key);
  }

  public void setPort(int port)  throws EngineException {
    // -1 stands for the default port.
    if (port == -1 || port >= 0) {
      Dy_Rmi dynamic_rmi_action = this.getRmiVariable();
      dynamic_rmi_action.port = port;
      this.putVariable(dynamic_rmi_action);
    } else {
    	throw new EngineException(ActionError.makeInvalidValueError(PORT, "" + port));
    }
  }

  private final void putVariable(Dy_Rmi dynamic_rmi_action) {
	this.getVariableManager().put("RMI", dynamic_rmi_action);
  }

  // Result type of this action.
  private static Class objectClass;
  public Class getResultInfo() {
    // The Object class is looked up once and kept in a static field for later calls.
    return objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object"));
  }
  
  // Used to verify properties of this action appropriate.
  public void verify() throws EngineException {
    // Run superclass verification code.
    super.verify();

    // Local temporaries.
    Dy_Rmi dynamic_rmi_action = this.getRmiVariable();

    // Check string a length.
    if (dynamic_rmi_action.host != null && dynamic_rmi_action.host.equals("")) {
      throw new EngineException(ErrorMessages.makeNullOrEmptyError("HOST NAME"));
    }

    // Check string a length.
    if (dynamic_rmi_action.bind_name == null || dynamic_rmi_action.bind_name.equals("")) {
      throw new EngineException(ErrorMessages.makeNullOrEmptyError("BIND NAME"));
    }

    // This verification ensures that the variables can construct a url!
    try {
      // The URL is built only to test the values and is then thrown away.
      new URL(PROTOCOL, dynamic_rmi_action.host, dynamic_rmi_action.port, dynamic_rmi_action.bind_name);
    } catch (MalformedURLException e) {
      throw new EngineException(e);
    }
  }

  /**
   * Turns the checked ClassNotFoundException into an error, so the lookup can be used inside an
   * expression.
   */
  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
