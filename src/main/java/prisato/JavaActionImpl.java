/*
 * Runs a user-supplied listener class as a flow chart action. The class name is held in a
 * Java_Action variable. Each execute resolves that name with the flow chart's class loader,
 * creates an instance through its no-argument constructor, and calls actionFired with a
 * KeyFlowContextImpl wrapping the flow context and an optional stored key. The result is audited
 * and returned. A shared ClassValidator checks the listener class in setListener and verify, while
 * verifyOnClient checks only that a name is set.
 */
package prisato;

import flux.ActionListener;
import flux.EngineException;
import flux.FlowContext;
import flux.JavaAction;
import flux.logging.Logger;

import prisato.logging.messages.action.JavaActionMessages;

import java.io.Serializable;

public class JavaActionImpl extends AbstractActionImpl implements JavaAction {

  /**
   * Serializable holder for the listener's class name; clone is the shallow Object copy, which
   * suffices because the only field is a String.
   */
  public static class Java_Action implements Serializable, Cloneable {     
    public String listener;

    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }

  }

  /**
   * Shared by all instances. It reads the listener name out of a Java_Action and reports against
   * the name of flux.JavaAction, which is loaded once and cached in javaActionClass.
   */
  private static final ClassValidator validator = new ClassValidator((JavaActionImpl.javaActionClass!=null?JavaActionImpl.javaActionClass:(JavaActionImpl.javaActionClass=loadClass("flux.JavaAction"))).getName()) {
    protected final String getListenerAsString(Object variable) {
      return ((Java_Action)variable).listener;
    }
  };


  public Object getKey() {
    return getVariableManager().get(getKeyName());
  }

  public String getListenerAsString() {
    return getVariable().listener; 
  }

  public void setListenerAsString(String listenerAsString) {
    StringUtil.verifyNotEmtpy(listenerAsString,"listener");
    Java_Action variable = getVariable();
    variable.listener = listenerAsString;
    setVariable(variable);
  }

  public Class getListener() throws EngineException {
    // Returns null when no JAVA_ACTION variable exists, and turns a name that cannot be resolved
    // into an EngineException carrying that name.
    Java_Action ja= (Java_Action)getVariableManager().get("JAVA_ACTION");
    if (ja==null) return null;
      Class retval = null;
     try {
       retval = ClassForName.forName(ja.listener,fc.getClassLoader());
       return retval;
     } catch (ClassNotFoundException e) {
       throw new EngineException(JavaActionMessages.classNotFound(ja.listener));
     }
  }

  public void setKey(Object key) {
    getVariableManager().put(getKeyName(),key);
  }

  public void setListener(Class listener) {
    this.validator.verifyListener(listener);
    setListenerAsString(listener.getName());
  }

  public Object execute(FlowContext flowContext) throws Exception {
    Java_Action variable = getVariable();
    if (variable.listener == null) {
      throw new EngineException(ErrorMessages.makeNullOrEmptyError("JAVA_ACTION"));
    }
    
    Logger log = flowContext.getLogger();

    Object key=null;

    // Without a stored JAVA_ACTION_KEY the listener receives a null key.
    if (getVariableManager().contains("JAVA_ACTION_KEY")) {  
      // pass the stored key on to the listener
      JavaActionMessages.getKey(log,getClass());

      key = getVariableManager().get("JAVA_ACTION_KEY");
    }

    ActionListener actionListener=null;

    try {
      log.fine(JavaActionMessages.createListener(variable.listener));
      // A new listener instance is created on every execute, so listener fields carry no state
      // from one run to the next.
      actionListener = (ActionListener)ClassForName.forName(variable.listener,fc.getClassLoader()).newInstance();
    } catch (InstantiationException e) {
      throw new EngineException(e);
    } catch (IllegalAccessException e) {
      throw new EngineException(e);
    } catch (ClassNotFoundException e) {
      throw new EngineException(e);
    }  


    JavaActionMessages.callListener(log,getClass());
    Object result= actionListener.actionFired(new KeyFlowContextImpl(flowContext,key));
    this.audit(flowContext,result);

    return result;
  }

  public void verify() throws EngineException {
    validator.verify(getVariable(),fc.getClassLoader());
  }

  public void verifyOnClient() throws EngineException {
    validator.verifyNonNullListener(getVariable());
  }

  public Class getResultInfo() {
    return objectClass!=null?objectClass:(objectClass=loadClass("java.lang.Object"));
  }

  private static Class javaActionClass;
  private static Class objectClass;

  // Loads a class by name, turning a missing class into a NoClassDefFoundError.
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public JavaActionImpl(FlowChartImpl fc,String name) {
    super(fc,name);
  }

  public JavaActionImpl() {
  }

}
