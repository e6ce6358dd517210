/*
 * Moves audit trail server events from a bounded queue to the network broadcaster on one
 * background thread. Producers call addBroadcastEvent, which blocks while the queue holds 500 or
 * more events. run drains the queue front to back, sleeping two seconds whenever it is empty, and
 * after each drain wakes blocked producers with notifyAll on the queue. An event becomes a
 * FlowChartInfo only when the broadcaster reports a listener for its group-qualified flow chart
 * name. The single instance sits in a static field, is registered on the Master, and the static
 * field is cleared when the loop ends.
 */
package prisato.logging.internal;

import flux.FlowChart;
import flux.audittrail.AbstractAuditTrailEvent;
import flux.audittrail.AuditTrailFlowContext;
import flux.audittrail.server.AbstractServerEvent;
import flux.audittrail.server.DeferringExecutionFlowEvent;
import flux.audittrail.server.FinishingExecutionFlowEvent;
import flux.audittrail.server.FinishingFlowChartEvent;
import flux.logging.Level;

import prisato.FlowChartImpl;
import prisato.FlowContextStatusImpl;
import prisato.Master;
import prisato.Util;
import prisato.audittrail.AuditTrailNetworkBroadcaster;
import prisato.audittrail.FlowChartInfo;
import prisato.audittrail.FlowContextInfo;
import prisato.store.sql.FlowChartSerializer;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class EventBroadcastThread extends Thread {

	//**************************************************************************
	// Statics
	//**************************************************************************
	private static final String NAME = "EVENT_BROADCAST";
	private static final long SLEEP_TIME = 2000; //2 seconds
	/**
	 * Shared instance handed out by getEventBroadcastThread; removeThread sets it back to null
	 * once run exits, so a later call builds and starts a new thread.
	 */
	private static EventBroadcastThread eventBroadcastThread;
	private static int PRIORITY = 3;
	/**
	 * Producer back-pressure limit: at this size addBroadcastEvent waits on the queue instead of
	 * adding at once.
	 */
	private static int MAX_QUEUE_SIZE = 500;
	
	//**************************************************************************
	// Class variables
	//**************************************************************************
	private boolean isQuit;
	private Master master;
	/**
	 * FIFO of AbstractAuditTrailEvent objects: producers add at the end and run removes index 0.
	 * The Vector is also the monitor for the wait and notifyAll hand-off.
	 */
	private Vector broadcastQueue;
	private AuditTrailNetworkBroadcaster broadcaster;
	
	//**************************************************************************
	// Factory methods
	//**************************************************************************
	public static EventBroadcastThread getEventBroadcastThread(Master master, AuditTrailNetworkBroadcaster broadcaster) {
		
		// Only the first call constructs and starts the thread; later calls return the existing
		// instance and ignore their arguments until removeThread clears the field.
		if(eventBroadcastThread == null){
			
			eventBroadcastThread = new EventBroadcastThread(master, broadcaster);
			eventBroadcastThread.start();  //start the thread
			master.setEventBroadcastThread(eventBroadcastThread);  //setup reference to the 
																   //thread in the master object
		}
		
		return eventBroadcastThread;
	}

	//**************************************************************************
	// Utility  methods
	//**************************************************************************
	public void quit() {
		
		this.isQuit = true;
	}
	
	/**
	 * Setting the quit flag before interrupting means a sleep cut short by the interrupt goes
	 * straight to the loop test and exits instead of running another cycle.
	 */
	public void interrupt() {
		
		quit();
		super.interrupt();
	}

	public void run() {
		
		// Both conditions are tested once per cycle, so without an interrupt shutdown can wait up
		// to one two-second sleep.
		while (!isQuit && !master.isDisposing()) {
			
			if (broadcastQueue.size() == 0) //nothing to publish
			{
				try {
					sleep(SLEEP_TIME);
				}catch (InterruptedException e) {}
				
				continue;
			}

			// Keeps removing until empty, so events added during the drain are also broadcast
			// before producers are notified.
			while (broadcastQueue.size() > 0) {
				
				AbstractAuditTrailEvent event = (AbstractAuditTrailEvent)broadcastQueue.remove(0);
				broadcastEventForInterestedFlowCharts(event);
			}
			
			//notify any threads that are waiting to add new events to the broadcast queue
			synchronized (broadcastQueue){
				// Producers blocked at the limit resume only here, after the whole queue has been
				// drained, not as each event is removed.
				broadcastQueue.notifyAll();
			}
		}
		
		/* remove any references to this thread */
		removeThread();
	}
	
	/**
	 * This is called by the thread base class
	 */
	public void removeThread() {
		
		eventBroadcastThread = null;
	}

	/**
	 * Treats each queued event as an AbstractServerEvent whose flow chart is a FlowChartImpl; a
	 * failed cast or any other exception is printed and logged at WARNING, so one bad event does
	 * not end the thread.
	 */
	private final void broadcastEventForInterestedFlowCharts(AbstractAuditTrailEvent event){
	
		try{
		
			AbstractServerEvent serverEvent = (AbstractServerEvent)event;
			AuditTrailFlowContext flowContext = serverEvent.getFlowContext();
			FlowChart flowChart = flowContext.getFlowChart();
			
			String flowChartName = ((FlowChartImpl)flowChart).getNameWithGroup();
			
			//if there are active listeners for this flow chart broadcast it...
			if (broadcaster.isFlowChartBeingListenedFor(flowChartName)){
				
				FlowChartInfo flowChartInfo = createFlowChartInfo(serverEvent);
				broadcaster.publishFlowChartEvent(flowChartInfo);
			}
		}
		catch (Exception ex){
			
			Util.printExceptionToStandartError(ex);
			master.getSystemLogger().log(Level.WARNING, "Unable to broadcast audit trail event due to the following exception:\n" + ex.getMessage());
		}
	}
	
	/**
	 * Builds the snapshot sent to listeners: the plain and group-qualified names, a serializable
	 * copy of the chart, and one FlowContextInfo keyed by the event's flow context id, both
	 * stamped with the current time.
	 */
	private final FlowChartInfo createFlowChartInfo(AbstractServerEvent serverEvent) throws Exception{
	
		FlowChart flowChart = serverEvent.getFlowContext().getFlowChart();
		FlowChartInfo flowChartInfo = new FlowChartInfo();
		
		flowChartInfo.setRegularUnsecureFlowChartName(flowChart.getName());
		flowChartInfo.setSecureFlowChartName(((FlowChartImpl)flowChart).getNameWithGroup());

		FlowChart serializedFlowChart = FlowChartSerializer.convertFlowChartToSerializableForm(flowChart);
		flowChartInfo.setFlowChart(serializedFlowChart);
		
		//update last updated time
		flowChartInfo.setLastUpdated(System.currentTimeMillis());
		
		FlowContextInfo flowContextInfo = new FlowContextInfo();
		//update last updated time
		flowContextInfo.setLastUpdated(System.currentTimeMillis());
		
		flowChartInfo.addFlowContextInfoById(serverEvent.getFlowContextId(), flowContextInfo);
		
		//update the flow context status...
		Set flowContextStatuses = flowChart.getFlowContextStatuses();
		Iterator iterator = flowContextStatuses.iterator();
		
		while(iterator.hasNext()){
			
			// Takes the status whose id equals the event's flow context id; if several match, the
			// last one iterated wins, and if none match no status is set here.
			FlowContextStatusImpl flowContextStatus = (FlowContextStatusImpl)iterator.next();
			
			//if this status pertains to the flow context that has triggered this event...
			if (flowContextStatus.getId() == serverEvent.getFlowContextId().longValue()){
				
				flowContextInfo.setFlowContextStatus(flowContextStatus);
			}
		}
		
		//setup flow chart and flow context information flags (stop state, execution state, deletion, etc.)
		if (serverEvent instanceof DeferringExecutionFlowEvent) {
			
			DeferringExecutionFlowEvent event = (DeferringExecutionFlowEvent)serverEvent;
			flowContextInfo.setStopActionName(event.getAction());
			flowContextInfo.setStopState(event.getState());
			
			// A deferring event with a null state marks both the chart and the context as deleted;
			// a non-null state only records the stop action and state.
			if (event.getState() == null){
				
				flowChartInfo.setDeleted(true); //notify that the flow chart has been deleted
				flowContextInfo.setDeleted(true);
			}
		} 
		else if (serverEvent instanceof FinishingExecutionFlowEvent) {
			
			flowContextInfo.setFinished(true);
		}
		else if (serverEvent instanceof FinishingFlowChartEvent) {
			
			flowChartInfo.setFinished(true); //notify that the flow chart has finished
			flowContextInfo.setFinished(true);
		}
		
		return flowChartInfo;
	}
	
	public void addBroadcastEvent(AbstractAuditTrailEvent event){
		
		synchronized (broadcastQueue){
			
			if (broadcastQueue.size() >= MAX_QUEUE_SIZE)
			{
				try {
				
					broadcastQueue.wait();
					broadcastQueue.add(event);
				}catch (InterruptedException e) {}
			}
			else
				broadcastQueue.add(event);
		}
	}
	
	//**************************************************************************
	// Constructors
	//**************************************************************************
	public EventBroadcastThread(Master master, AuditTrailNetworkBroadcaster broadcaster) {

		super(NAME);
		// Priority 3 is lower than Thread.NORM_PRIORITY (5), so broadcasting gives way to normal
		// threads where the scheduler honors priorities.
		setPriority(PRIORITY);
		
		this.master = master;
		this.broadcastQueue = new Vector();
		this.broadcaster = broadcaster;
	}
}
