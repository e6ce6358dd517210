/*
 * Holds fixed values describing one pending message trigger from a fetched batch: the keys,
 * selector and last message the post office uses to find and assign a message to it.
 */
package prisato.core;

/**
 * This class contains the information that the MessagePostOffice class
 * needs about a pending message trigger.
 */
public class PublishingInfo {

    public final long triggerPk;
    public final Number lastMessage;
    public final long publisherPk;
    public final long messageVariablePk;
    public final long flowChartPk;
    public final String selector;
    public final String flowChartName;
    public final String messageTriggerName;


    /**
     * Argument order differs from field order: selector and flowChartName come before flowChartPk.
     */
    public PublishingInfo(
        long triggerPk, 
        Number lastMessage, 
        long publisherPk, 
        long messageVariablePk, 
        String selector,
        String flowChartName,
        long flowChartPk,
        String messageTriggerName
        ) {
        this.triggerPk = triggerPk;
        this.lastMessage = lastMessage;
        this.publisherPk = publisherPk;
        this.messageVariablePk = messageVariablePk;
        this.selector = selector;
        this.flowChartName = flowChartName;
        this.flowChartPk = flowChartPk;
        this.messageTriggerName = messageTriggerName;
    }
}
