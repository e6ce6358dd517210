package prisato;

import flux.Engine;
import flux.EngineException;
import flux.ErrorResult;
import flux.FlowChart;
import flux.FlowContext;
import flux.KeyFlowContext;
import flux.logging.Logger;

import prisato.util.ObjectCloner;
import prisato.util.substitution.SubstitutionManager;

import java.sql.Connection;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * An implementation of KeyFlowContext
 *
 */
public class KeyFlowContextImpl implements KeyFlowContext, Cloneable
{


	/** The wrapped FlowContext */
	private FlowContext fc;


	/** The key for the repeated execution */
	private Object key;


	/**
	 * A utility method to delegate to FlowContext
	 */
	public SortedSet getRaisedSignals()
		throws EngineException
	{
		return fc.getRaisedSignals();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public String getActionName()
	{
		return fc.getActionName();
	}


	/**
	 * Gets the key that is associated with the current repeated execution.
	 *
	 * @return the key
	 */
	public Object getKey()
		throws EngineException
	{
		// The key is fixed at construction and is not read from the wrapped context.
		return key;
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public Connection getDatabaseConnection()
	{
		return fc.getDatabaseConnection();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public void sendToAuditTrail( String executionStatusMessage )
	{
		fc.sendToAuditTrail(executionStatusMessage);
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public void setStatus( String statusMessage )
	{
		fc.setStatus(statusMessage);
	}


	/**
	 * Replaces the dictionary references in the given string with their values.
	 *
	 * @param s The input string
	 * @return The string with the dictionary references replaced with indirected
	 * dictionary values.
	 * @throws EngineException if a dictionary error occurs.
	 */
	public String substitute( String s )
		throws EngineException
	{
		// The action is looked up by this context's own action name, and this wrapper rather than
		// the inner context is passed, so substitution sees the repetition key.
		return new SubstitutionManager(getEngine(),getFlowChart(), getFlowChart().getAction(getActionName()), this).substitute(s);
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public Engine getEngine()
	{
		return fc.getEngine();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public ErrorResult getErrorResult()
	{
		return fc.getErrorResult();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public FlowChart getFlowChart()
	{
		return fc.getFlowChart();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public String getUsername()
	{
		return fc.getUsername();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public long getId()
	{
		return fc.getId();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public Logger getLogger()
	{
		return fc.getLogger();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public Connection getRawDatabaseConnection()
	{
		return fc.getRawDatabaseConnection();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public String getStatus()
	throws EngineException
	{
		return fc.getStatus();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public boolean isInterrupted()
	{
		return fc.isInterrupted();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public boolean isSignalRaised(String signal)
	throws EngineException
	{
		return fc.isSignalRaised(signal);
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public void clear()
	{
		fc.clear();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public boolean contains(String name)
	{
		return fc.contains(name);
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public Object get(String name)
	{
		return fc.get(name);
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public Object getLastResult()
	{
		return fc.getLastResult();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public Set getNames()
	{
		return fc.getNames();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public boolean isTimedOut()
		throws EngineException
	{
		return fc.isTimedOut();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public boolean isTransient(String name)
	{
		return fc.isTransient(name);
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public void put(String name, Object variable)
	{
		fc.put(name, variable);
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public void put(String name, boolean variable)
	{
		// Primitive overloads box the value and go through put(String, Object), so there is one
		// delegation path.
		put(name, new Boolean(variable));
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public void put(String name, byte variable)
	{
		put(name, new Byte(variable));
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public void put(String name, char variable)
	{
		put(name, new Character(variable));
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public void put(String name, double variable)
	{
		put(name, new Double(variable));
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public void put(String name, float variable)
	{
		put(name, new Float(variable));
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public void put(String name, int variable)
	{
		put(name, new Integer(variable));
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public void put(String name, short variable)
	{
		put(name, new Short(variable));
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public void put(String name, long variable)
	{
		put(name, new Long(variable));
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public void putAll(Map variables)
	{
		fc.putAll(variables);
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public void putTransient(String name, Object variable)
	{
		fc.putTransient(name,variable);
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public void remove(String name)
	{
		fc.remove(name);
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public void returnTransient()
	{
		fc.returnTransient();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public void returnTransient(boolean v)
	{
		fc.returnTransient(v);
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public boolean willReturnTransient()
	{
		return fc.willReturnTransient();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public int size()
	{
		return fc.size();
	}


	/**
	 * A utility method to delegate to FlowContext
	 */
	public VariableCache getVariableCache()
	{
		// Works only when the wrapped context is a FlowContextImpl; any other FlowContext throws
		// ClassCastException here.
		return ((FlowContextImpl) fc).getVariableCache();
	}


	/**
	 * Constructs a KeyFlowContext with the given key.
	 * @param fc The FlowContext to wrap
	 * @param key The key associated with the flow context
	 */
	public KeyFlowContextImpl( FlowContext fc, Object key )
	{
		// The wrapped context is shared, not copied, so every put or remove on this object changes
		// the caller's context too.
		this.fc = fc;
		this.key = key;
	}


	/**
	 * Performs a deep clone of the KeyFlowContext.
	 *
	 * @return the cloned KeyFlowContext
	 * @throws CloneNotSupportedException - if cloning the process broke
	 */
	public Object clone()
		throws CloneNotSupportedException
	{
		// The shallow copy from super.clone() still shares fc and key with this object, so both
		// are replaced below.
		KeyFlowContextImpl cloned = (KeyFlowContextImpl) super.clone();
		// A deep copy needs the wrapped context to be a FlowContextImpl; any other type fails with
		// ClassCastException.
		cloned.fc = (FlowContext) ((FlowContextImpl) fc).clone();
		// The key is copied deeply so that changes made through the clone never reach this
		// context's key.
		cloned.key = ObjectCloner.cloneDeeply(key);

		return cloned;
	}

}
