/*
 * Adapts a FlowContext to the AuditTrailFlowContext interface by forwarding every call to the
 * context given in the constructor, holding no state of its own. Writes through put, putAll,
 * remove and clear therefore change the wrapped context directly.
 */
package prisato.logging.audittrail;

import flux.Engine;
import flux.FlowChart;
import flux.FlowContext;
import flux.audittrail.AuditTrailFlowContext;

import java.util.Map;
import java.util.Set;

public class AuditTrailFlowContextImpl implements AuditTrailFlowContext {

	/**
	 * Set once by the constructor; a null context makes each forwarding method throw
	 * NullPointerException on first use.
	 */
	private FlowContext flowContext;
	
	public void clear() { flowContext.clear(); }

	/**
	 * Each primitive overload calls the matching FlowContext overload, so how the value is stored
	 * is decided there, not here.
	 */
	public void put(String key, boolean value) { flowContext.put( key, value ); }
	public void put(String key, byte value)    { flowContext.put( key, value ); }
	public void put(String key, char value)    { flowContext.put( key, value ); }
	public void put(String key, double value)  { flowContext.put( key, value ); }
	public void put(String key, float value)   { flowContext.put( key, value ); }
	public void put(String key, int value)     { flowContext.put( key, value ); }
	public void put(String key, short value)   { flowContext.put( key, value ); }
	public void put(String key, long value)    { flowContext.put( key, value ); }
	public void put(String key, Object value)  { flowContext.put( key, value ); }
    public void putAll(Map map)				   { flowContext.putAll( map );}
    public void remove(String key)             { flowContext.remove( key ); }

    public String getActionName() { return flowContext.getActionName(); }
    public FlowChart getFlowChart() { return flowContext.getFlowChart(); }
    public String getUsername() { return flowContext.getUsername(); }
    public Engine getEngine() { return flowContext.getEngine(); }
    public Object getLastResult() { return flowContext.getLastResult(); }
    public boolean isInterrupted() { return flowContext.isInterrupted(); } 

	public boolean contains(String key) { return flowContext.contains( key ); }
	public Object get(String key) { return flowContext.get( key ); }
	public Set getNames() { return flowContext.getNames(); }
	public int size() { return flowContext.size(); }
	/**
	 * The only renamed call: the audit trail interface's getFlowContextId reads the context's
	 * getId.
	 */
	public long getFlowContextId() { return flowContext.getId(); }
	
	public AuditTrailFlowContextImpl ( FlowContext flowContext ) {
		this.flowContext = flowContext;
	}

}
