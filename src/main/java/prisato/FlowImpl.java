/*
 * Models a directed edge from a source action to a target action. It carries a condition, an
 * optional checkpoint message with its publisher, a runtime data map, and sets of signals to raise
 * or clear. The flow keeps itself registered in the source's out-flows and the target's in-flows:
 * each setter unregisters it, changes a field, then registers it again. At runtime, data mapping
 * is passed to DataMapHelper with the stored map. Equality and hashing depend on the condition and
 * on the action names regardless of case, and FlowType is a small serializable set of named kinds
 * compared by name.
 */
package prisato;

import flux.Action;
import flux.Condition;
import flux.EngineException;
import flux.Flow;
import flux.FlowChart;
import flux.FlowContext;
import flux.logging.Logger;
import flux.messaging.RuntimeMessageDefinition;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.messaging.CheckpointImpl;
import prisato.messaging.PublisherImpl;
import prisato.runtimedatamap.DataMapHelper;
import prisato.util.ObjectCloner;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FlowImpl implements Flow, Cloneable
{
	private long id;

	private Action source;

	private Action target;

	private Condition condition;

	/**
	 * Starts empty, so getRuntimeDataMap and doDataMapping have a map even when none was ever set.
	 */
	private Map runtimeDataMap = new HashMap();

	private RuntimeMessageDefinition checkpoint;

	/**
	 * Holds the publisher name as normalized by PublisherImpl.validateParameters; when the name
	 * becomes null, publisherPk is cleared as well.
	 */
	private String publisher;
	private Long publisherPk;

	/**
	 * Fixed at construction; the constructors that take no type use DEFAULT_TYPE.
	 */
	private final FlowType type;

	/**
	 * Kept private and handed out only as copies, so any change has to go through a setter, which
	 * re-registers the flow.
	 */
	private Set signalsToClear = new HashSet();
	private Set signalsToRaise = new HashSet();

	public FlowImpl cloneWithSourceAndTarget(Action clonedSource,
		Action clonedTarget) throws CloneNotSupportedException
	{
		// super.clone copies every field by reference. The lines below replace source, target,
		// checkpoint, data map and condition, while the signal sets, publisher fields and type
		// still refer to the original's values.
		FlowImpl result = (FlowImpl)super.clone();
		result.source = clonedSource;
		result.checkpoint =
			(RuntimeMessageDefinition)ObjectCloner.cloneDeeply(checkpoint);
		result.runtimeDataMap =
			(Map)ObjectCloner.cloneDeeply(runtimeDataMap);
		// The clone is registered in the cloned target's in-flows; this method does not touch the
		// source side.
		result.target = clonedTarget;
		((ActionImpl) clonedTarget).addInFlow(result);
		// The condition is cloned through ConditionImpl, so a condition of any other Condition
		// type throws ClassCastException.
		result.condition =
			(Condition)((ConditionImpl) condition).clone();
		result.id = id;
		return result;
	}

	public CheckpointImpl getCheckpoint()
	{
		// Builds a new CheckpointImpl on each call from the stored publisher name and message
		// definition; the flow itself keeps only those two fields.
		return new CheckpointImpl(getCheckpointPublisherName(),
			getCheckpointMessageDefinition());
	}

	public Condition getCondition()
	{
		return condition;
	}

	public Action getTargetAction()
	{
		return target;
	}

	public int hashCode()
	{
		int PRIME = 31;
		int result = 1;
		result =
			PRIME * result + ((condition == null) ? 0 : condition.hashCode());
		// Names are hashed with nameHash instead of String.hashCode so that names differing only
		// in case, which equals treats as equal, give the same hash.
		result = PRIME * result + ((source == null) ? 0 : nameHash(source.getName()));
		result = PRIME * result + ((target == null) ? 0 : nameHash(target.getName()));
		return result;
	}

	private static int nameHash(String name)
	{
		int h = 0;
		// Each character is folded through upper case and then lower case, so 'A' and 'a' both
		// contribute 97. nameHash("Ab") and nameHash("aB") are both 31*97+98 = 3105.
		for (int i = 0; i < name.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
		return h;
	}

	/**
	 * Equality uses only the condition and the case-insensitive source and target names, and
	 * hashCode uses the same fields, so equal flows hash alike.
	 */
	public boolean equals(Object obj)
	{
		boolean retval = false;
		if (obj instanceof FlowImpl)
		{
			FlowImpl other = (FlowImpl)obj;

			if (this.condition.equals(other.condition)
				&& this.target.getName().equalsIgnoreCase(other.target.getName())
				&& this.source.getName().equalsIgnoreCase(other.source.getName()))
			{
				retval = true;
			}
		}
		return retval;
	}

	public RuntimeMessageDefinition getCheckpointMessageDefinition()
	{
		return checkpoint;
	}

	public String getCheckpointPublisherName()
	{

		return publisher;
	}

	public Set getSignalsToClear()
	{
		// Returns a copy, so callers cannot change the stored set without going through
		// setSignalsToClear.
		return new HashSet(signalsToClear);
	}

	public Set getSignalsToRaise()
	{
		return new HashSet(signalsToRaise);
	}

	public Action getSourceAction()
	{
		return source;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long i)
	{
		// Every setter removes this flow from its actions' flow collections before changing state
		// and re-adds it after, because hashCode may depend on these fields and a hashed collection
		// would lose track of an entry whose hash changed in place.
		removeFromActions();
		id = i;
		addToActions();
	}

	public void setCheckpoint(CheckpointImpl checkpoint)
	{
		// The nested setCheckpoint also unregisters and re-registers the flow. A null checkpoint
		// clears both the publisher name and the message definition.
		removeFromActions();
		if(checkpoint==null)
			setCheckpoint(null,null);
		else
		setCheckpoint(checkpoint.getPublisherName(),
			checkpoint.getRuntimeMessageDefinition());
		addToActions();
	}

	public Map getRuntimeDataMap()
	{
		return runtimeDataMap;
	}

	public void setCondition(String condition)
	{
		removeFromActions();
		this.condition = new ConditionImpl(condition);
		addToActions();
	}

	/**
	 * Verifies the runtime data map against the source and target actions and stores it.
	 */
	public void setRuntimeDataMap(Map runtimeDataMap)
	{
		// Verification runs before the flow is unregistered, so if it throws, the flow stays
		// registered with its old map.
		DataMapHelper.verifyMap(runtimeDataMap,source,target);
		removeFromActions();
		this.runtimeDataMap = runtimeDataMap;
		addToActions();
	}

	public void setCheckpoint(String checkpointPublisherName,
		RuntimeMessageDefinition checkpointMessageDefinition)
	{
		
		// Validation runs first and returns the normalized publisher name; if it throws, nothing
		// has changed and the flow is still registered.
		String noramlized=PublisherImpl.validateParameters(checkpointPublisherName,checkpointMessageDefinition);
		removeFromActions();
		this.publisher = noramlized;
		this.checkpoint = checkpointMessageDefinition;
		if(publisher==null)
			setPublisherPk(null);
		addToActions();

	}

	public void setSignalsToClear(Set signals)
	{
		// The set returned by SignalUtil.verifySignalSet is stored in place of the caller's set.
		Set sig2clr=SignalUtil.verifySignalSet(signals);
		removeFromActions();
		signalsToClear = sig2clr;
		addToActions();
	}

	public void setSignalsToRaise(Set signals)
	{
		HashSet sig2raise=SignalUtil.verifySignalSet(signals);
		removeFromActions();
		this.signalsToRaise = sig2raise;
		addToActions();
	}

	public void doDataMapping(Action sourceAction, Action targetAction,
		FlowContext sourceContext, FlowContext targetContext, FlowChart flowChart,
		RuntimeConfigurationNode runtimeConfigNode, Logger log)
		throws EngineException
	{
		// Mapping uses this flow's stored map; the caller supplies the actions, contexts and
		// configuration.
		DataMapHelper.doDataMapping(getRuntimeDataMap(), sourceAction, targetAction,
			sourceContext, targetContext, flowChart, runtimeConfigNode, log);

	}

	public void setSource(Action source)
	{
		removeFromActions();
		this.source = source;
		addToActions();
	}

	public void setPublisherPk(Long pk)
	{
		removeFromActions();
		this.publisherPk=pk;
		addToActions();
	}

	public Long getPublisherPk()
	{
		return publisherPk;
	}

	public FlowType getType()
	{
		return this.type;
	}

	/**
	 * Both helpers cast the source and target to ActionImpl without checks, so both actions must
	 * be set as ActionImpl instances before any setter is called.
	 */
	private final void removeFromActions(){
		((ActionImpl)getSourceAction()).getOutFlows().remove(this);
		((ActionImpl)getTargetAction()).getInFlows().remove(this);
	}

	private final void addToActions(){
		((ActionImpl)getSourceAction()).getOutFlows().add(this);
		((ActionImpl)getTargetAction()).getInFlows().add(this);
	}

	/**
	 * The constructors only assign fields and do not register the flow with its actions.
	 */
	public FlowImpl(Action source, Action target, Condition condition)
	{
		this(FlowType.DEFAULT_TYPE,source,target,condition);
	}
	public FlowImpl(long id,Action source, Action target, Condition condition)
	{
		this(source,target,condition);
		this.id=id;
	}
	public FlowImpl(FlowType type,Action source, Action target, Condition condition)
	{
		this.source = source;
		this.target = target;
		this.condition = condition;
		this.type=type;
	}

	public static class FlowType implements Serializable
	{

		/**
		 * A fixed set of instances with a private constructor. Because equals and hashCode compare
		 * by name, a FlowType read back through serialization still equals its matching constant.
		 */
		public static final FlowType DEFAULT_TYPE = new FlowType("Default");
		public static final FlowType JOIN_TYPE = new FlowType("Join");

		
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof FlowType)) return false;

			final FlowType flowType = (FlowType) o;

			if (!name.equals(flowType.name)) return false;

			return true;
		}

		public int hashCode()
		{
			return name.hashCode();
		}

		private final String name;

		private FlowType(String name)
		{
			this.name = name;
		}
	}
}
