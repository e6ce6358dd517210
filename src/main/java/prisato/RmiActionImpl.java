package prisato;

import flux.EngineException;
import flux.FlowContext;
import flux.RemoteActionListener;
import flux.RmiAction;
import flux.logging.Logger;

import prisato.logging.messages.action.RmiMessages;
import prisato.variables.Rmi;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.HashSet;
import java.util.Set;

/**
 * Looks up a RemoteActionListener bound in an RMI registry, given by host, port and bind name,
 * and calls its actionFired with a context carrying the optional stored key.
 */
public class RmiActionImpl extends ActionImpl implements RmiAction {
  // Protocol used to build a URL from host, port and bind name.
  private static final String PROTOCOL = "http";

  // Error strings.
  private static final String HOST = "HOST";
  private static final String FILE = "FILE";
  private static final String PORT = "PORT";

  private static final String VARIABLE = "RMI";
  private static final String KEY = "RMI_KEY";

  public RmiActionImpl() {
    super(new FlowChartImpl(), "RMI Action");
  }

  public RmiActionImpl(FlowChartImpl fc, String name) {
    super(fc, name);
  }

  public String getBindName() {
    return getRmiVariable().bind_name;
  }

  public String getHost() {
    return getRmiVariable().host;
  }

  public URL getHostAsUrl() throws EngineException {
    Rmi rmi = getRmiVariable();
    try {
      // Only a form for host, port and bind name; the URL is never opened.
      return new URL(PROTOCOL, rmi.host, rmi.port, rmi.bind_name);
    } catch (MalformedURLException e) {
      throw new EngineException(e);
    }
  }

  public int getPort() {
    return getRmiVariable().port;
  }

  public Object getKey() throws EngineException {
    return getVariableManager().get(KEY);
  }

  public void setBindName(String bindName) {
    if (bindName == null || bindName.equals("")) {
      // Null and empty are both refused. The error calls it FILE because the bind name is the file
      // part of the built URL.
      throw new IllegalArgumentException(ActionError.makeInvalidValueError(FILE, "" + bindName));
    }
    Rmi rmi = getRmiVariable();
    rmi.bind_name = bindName;
    putVariable(rmi);
  }

  public void setHost(String host) {
    // A null host means the local host; only an empty one is refused.
    if (host != null && host.equals("")) {
      throw new IllegalArgumentException(ActionError.makeInvalidValueError(HOST, "" + host));
    }
    Rmi rmi = getRmiVariable();
    rmi.host = host;
    putVariable(rmi);
  }

  public void setHost(URL host) throws EngineException {
    // Each setter stores its own change, so if a later setter refuses its part, the earlier values
    // stay stored. A URL with no host gives an empty host, which setHost refuses. A URL without a
    // port gives -1, the default.
    setHost(host.getHost());
    setPort(host.getPort());
    String bindName = host.getPath();
    // The leading slash of the path is dropped, so a path of /name binds name. An empty path is
    // refused by setBindName.
    setBindName(bindName.startsWith("/") ? bindName.substring(1) : bindName);
  }

  public void setKey(Object key) throws EngineException {
    getVariableManager().put(KEY, key);
  }

  public void setPort(int port) throws EngineException {
    // -1 stands for the default port.
    if (port == -1 || port >= 0) {
      Rmi rmi = getRmiVariable();
      rmi.port = port;
      putVariable(rmi);
    } else {
      throw new EngineException(ActionError.makeInvalidValueError(PORT, "" + port));
    }
  }

  /**
   * A new set on each call, naming the two variables that hold this action's RMI settings and key.
   */
  public Set getHiddenVariableNames() {
    Set names = new HashSet();
    names.add(VARIABLE);
    names.add(KEY);
    return names;
  }

  public Object execute(FlowContext flowContext) throws Exception {
    Logger log = flowContext.getLogger();
    Object listener;
    try {
      // getRegistry takes a null host as the local host, and a negative port as the default
      // registry port, so -1 reaches it as the default.
      RmiMessages.lookupRegistry(log, getClass(), getHost(), getPort());
      Registry registry = LocateRegistry.getRegistry(getHost(), getPort());
      RmiMessages.lookupName(log, getClass(), getBindName());
      listener = registry.lookup(getBindName());
    } catch (RemoteException e) {
      throw new EngineException(e);
    } catch (NotBoundException e) {
      throw new EngineException(e);
    }
    // An object of another type fails this cast with ClassCastException, which is not wrapped in
    // EngineException. A RemoteException from actionFired is also passed on as it is.
    Object result = ((RemoteActionListener) listener).actionFired(
        new RemoteKeyFlowContextImpl(flowContext.getFlowChart().getName(), getKey(), getName()));
    audit(flowContext, result);
    return result;
  }

  public void verify() throws EngineException {
    Rmi rmi = getRmiVariable();
    // The same rules as the setters: a null host is allowed, an empty one is refused, and a bind
    // name is required.
    if (rmi.host != null && rmi.host.equals("")) {
      throw new EngineException(ErrorMessages.makeNullOrEmptyError("HOST NAME"));
    }
    if (rmi.bind_name == null || rmi.bind_name.equals("")) {
      throw new EngineException(ErrorMessages.makeNullOrEmptyError("BIND NAME"));
    }
    // Built only to check that host, port and bind name form a URL, then dropped.
    try {
      new URL(PROTOCOL, rmi.host, rmi.port, rmi.bind_name);
    } catch (MalformedURLException e) {
      throw new EngineException(e);
    }
  }

  /**
   * A new variable made here is not stored; setters pass their change to putVariable.
   */
  private final Rmi getRmiVariable() {
    Rmi variable = (Rmi) getVariableManager().get(VARIABLE);
    if (variable == null) {
      // -1 is the default registry port.
      variable = new Rmi();
      variable.port = -1;
    }
    return variable;
  }

  private final void putVariable(Rmi rmi) {
    getVariableManager().put(VARIABLE, rmi);
  }
}
