/*
 * Client call event base: every getter except getName reads through to the shared CallData, while
 * the event name is held in its own field. Subclasses pass their interface name and the CallData
 * to the two-argument constructor.
 */
package prisato.logging.audittrail.client;

import flux.audittrail.client.AbstractCallEvent;

public abstract class AbstractCallEventImpl implements AbstractCallEvent{

  protected CallData data;
  protected String name;

  @Override
  public String getEngineName(){
    return data.getEngineName();
  }

  @Override
  public String getName(){
    return name;
  }

  @Override
  public String getTransactionId(){
    return data.getTransactionId();
  }

  /**
   * This constructor and the name-only one leave data null, so the data-backed getters throw
   * NullPointerException until data is assigned.
   */
  public AbstractCallEventImpl(){
  }

  public AbstractCallEventImpl(String name){
    this.name = name;
  }

  public AbstractCallEventImpl(String name, CallData data){
    this.data = data;    
    this.name = name;
  }

  @Override
  public String getUsername(){
    return data.getUsername();
  }

  @Override
  public Class getResultType() {
    return data.getResultType();
  }

  @Override
  public String getMethodName() {
    return data.getMethodName();
  }

  @Override
  public Class[] getMethodParameterTypes() {
    return data.getTypes();
  }
  
}
