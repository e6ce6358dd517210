package prisato.messaging;

import flux.messaging.MessageTrigger;
import flux.messaging.MessagingFactory;
import flux.messaging.RuntimeMessageDefinition;

import prisato.FlowChartImpl;

/**
    This implements the MessagingFactory interface.
    @see flux.messaging.MessagingFactory
**/
public class MessagingFactoryImpl implements MessagingFactory{
    
/**
    @see flux.messaging.MessagingFactory#makeRuntimeMessageDefinition
**/
    public RuntimeMessageDefinition makeRuntimeMessageDefinition() {
        // Each call returns a new definition; nothing is shared between callers.
        return new RuntimeMessageDefinitionImpl();
    }

/**
    @see flux.messaging.MessagingFactory#makeMessageTrigger
**/
    public MessageTrigger makeMessageTrigger(String title) {
        // Every trigger made by this factory belongs to the flow chart passed to the constructor.
        return new MessageTriggerImpl(flowChart, title);            
    }
/**
    Construct a MessagingFactoryImpl for the given FlowChartImpl.
**/
    public MessagingFactoryImpl(FlowChartImpl flowChart) {
        this.flowChart = flowChart;
    }
    private FlowChartImpl flowChart;
}
