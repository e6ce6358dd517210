package prisato.notification;

import flux.notification.InstantMessageAction;
import flux.notification.MailAction;
import flux.notification.MailTrigger;
import flux.notification.NotificationFactory;

import prisato.FlowChartImpl;

/**
 * Every action it makes is bound to the flow chart given at construction. FlowChartImpl loads it
 * by name.
 */
public class NotificationFactoryImpl implements NotificationFactory
{
	public MailAction makeMailAction (String name)
	{
		// Each call makes a new object, even for a name used before. Nothing is cached or looked
		// up.
		return new MailActionImpl(flowChart, name);
	}

	public MailTrigger makeMailTrigger (String name)
	{
		return new MailTriggerImpl(flowChart, name);
	}

	public InstantMessageAction makeInstantMessageAction (String name)
	{
		return new InstantMessageActionImpl(flowChart, name);
	}

	public NotificationFactoryImpl (FlowChartImpl flowChart)
	{
		// Kept as given and handed to every action this factory makes.
		this.flowChart = flowChart;
	}

	private FlowChartImpl flowChart;
}
