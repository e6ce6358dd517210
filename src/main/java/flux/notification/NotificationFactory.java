package flux.notification;

/** Supports access to factorys to make implementations of the notification object tree. */
public interface NotificationFactory
{
	/** @param fullyQualifiedChartName the name of the chart with trigger, namespace, and action qualifiers
	 * @return the mail action instance
	 * */
	public MailAction makeMailAction( String fullyQualifiedChartName );

	/** @param fullyQualifiedChartName the name of the chart with trigger, namespace, and action qualifiers
	 * @return the mail trigger instance
	 * */
	public MailTrigger makeMailTrigger( String fullyQualifiedChartName );

	/** @param fullyQualifiedChartName the name of the chart with trigger, namespace, and action qualifiers
	 * @return the instant message action instance
	 * */
	public InstantMessageAction makeInstantMessageAction( String fullyQualifiedChartName );
}
