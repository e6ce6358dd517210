package prisato.j2ee;

import flux.DynamicMethod;
import flux.j2ee.DynamicEjbEntityAction;
import flux.j2ee.DynamicEjbSessionAction;
import flux.j2ee.EjbEntityAction;
import flux.j2ee.EjbSessionAction;
import flux.j2ee.J2eeFactory;
import flux.j2ee.JmsAction;
import flux.j2ee.JmsQueueAction;
import flux.j2ee.JmsTopicAction;

import prisato.FlowChartImpl;

/**
 * Every action it makes is bound to the flow chart given at construction. FlowChartImpl loads it
 * by name.
 */
public class J2eeFactoryImpl implements J2eeFactory
{
	/**
	 * The action id becomes the new action's name. Every action gets this factory's flow chart.
	 */
	public DynamicEjbEntityAction makeDynamicEjbEntityAction (String actionId)
	{
		return new DynamicEjbEntityActionImpl(flowChart, actionId);
	}

	public DynamicEjbSessionAction makeDynamicEjbSessionAction (String actionId)
	{
		return new DynamicEjbSessionActionImpl(flowChart, actionId);
	}

	/**
	 * This is the only product not bound to the flow chart.
	 */
	public DynamicMethod makeDynamicMethod ()
	{
		return new DynamicMethodImpl();
	}

	public EjbEntityAction makeEjbEntityAction (String actionId)
	{
		return new EjbEntityActionImpl(flowChart, actionId);
	}

	public EjbSessionAction makeEjbSessionAction (String actionId)
	{
		return new EjbSessionActionImpl(flowChart, actionId);
	}

	public JmsAction makeJmsAction (String actionId)
	{
		return new JmsActionImpl(flowChart, actionId);
	}

	public JmsQueueAction makeJmsQueueAction (String actionId)
	{
		return new JmsQueueActionImpl(flowChart, actionId);
	}

	public JmsTopicAction makeJmsTopicAction (String actionId)
	{
		return new JmsTopicActionImpl(flowChart, actionId);
	}

	/**
	 * The flow chart every action made here is constructed with. It is set once and never
	 * replaced.
	 */
	public J2eeFactoryImpl (FlowChartImpl flowChart)
	{
		this.flowChart = flowChart;
	}

	private FlowChartImpl flowChart;
}
