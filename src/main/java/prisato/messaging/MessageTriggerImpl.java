/*
 * Implements a message trigger whose state lives in one Message_Trigger object, stored in the
 * variable manager under a fixed key. That state holds the current message number, the publisher
 * name and key, the selector and the last handled message. Every accessor reads the object through
 * getVariable, which creates it on first use, and every mutator changes it and writes it back with
 * setVariable. execute consumes the current message: it clears the number, finds the message,
 * detaches it from the trigger through the flow context, records it as the last message, audits
 * it, interrupts the engine's messaging thread and returns a response built from the message.
 */
package prisato.messaging;

import flux.EngineException;
import flux.FlowContext;
import flux.dev.NotTriggeredException;
import flux.logging.Logger;
import flux.messaging.Message;
import flux.messaging.MessageTrigger;

import prisato.ActionError;
import prisato.EngineImpl;
import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.FlowContextImpl;
import prisato.TriggerImpl;
import prisato.audittrail.AuditTrailConstants;
import prisato.variables.messaging.Message_Trigger;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class MessageTriggerImpl extends TriggerImpl implements MessageTrigger{
    
/**
    Execute the MessageTrigger using the trigger's current message.
 * @throws NotTriggeredException there is no current message, or it could not
 *   be found
**/
    public Object execute(FlowContext flowContext) throws Exception {
        // The state is read once here and stored back after currentMessage is cleared, so a second
        // execute without a new setMessagePk throws NotTriggeredException.
        Message_Trigger variable = getVariable();
        Number currentMessage = variable.currentMessage;
        Logger logger = flowContext.getLogger();
        MessageImpl message = null;
        if(currentMessage == null)
            throw new NotTriggeredException();
        else {
            // A message already held on the variable wins; only when it is absent is the message
            // fetched from the flow context by its number.
            message = (MessageImpl) variable.getMessage();
            if(message == null)
                message = ((FlowContextImpl)flowContext)
                    .getMessage(currentMessage.longValue());
            // The number is cleared before the lookup result is checked, so the message counts as
            // consumed even when it cannot be found, and the cleared state is stored in both
            // cases.
            variable.currentMessage = null;
        }
        setVariable(variable);
        if(message != null) {
            ((FlowContextImpl)flowContext)
                .removeMessageForTrigger(variable.publisher
                , new Long(message.PK));
            Message_Res res = buildResponse(message);
            logger.info(new StringBuffer("Handling message pk: ")
                .append(message.PK).toString());
            // setLastMessage reads the variable again, which already has currentMessage cleared,
            // and stores it with last_message set to this key.
            setLastMessage(message.PK);
            audit(flowContext, getDetails(message));
            ((EngineImpl) flowContext.getEngine())
                .getMessagingThread().interrupt();
            return res;
        } else
            throw new NotTriggeredException();
    }
    
    /**
     * Builds the audit text as six name/value pairs in a fixed order: receive date, publish date,
     * body, origin, properties and priority.
     */
    private final String getDetails(Message message) {
        StringBuffer sb = new StringBuffer();
        addNameValuePair(sb, AuditTrailConstants.RECEIVEDATE, message.getReceiveDate());
        addNameValuePair(sb, AuditTrailConstants.PUBLISHDATE, message.getPublishDate());
        addNameValuePair(sb, AuditTrailConstants.BODY, message.getMessageBody());
        addNameValuePair(sb, AuditTrailConstants.ORIGIN, message.getMessageOrigin());
        addNameValuePair(sb, AuditTrailConstants.PROPERTIES, message.getMessageProperties());
        addNameValuePair(sb, AuditTrailConstants.PRIORITY, new Integer(message.getPriority()));
        return sb.toString();
    }

    /**
     * Returns a one-element set holding the key under which getVariable keeps the trigger state.
     */
    public Set getHiddenVariableNames() {
        Set set = new HashSet();
        set.add(VARIABLE);    
        return set;
    }
/**
    @see MessageTrigger#getLastMessage
**/
    public Number getLastMessage() {
        return getVariable().last_message;
    }
/**
    @see MessageTrigger#getMessageSelector
**/
    public String getMessageSelector() {
        return getVariable().message_selector;
    }
/**
    @see MessageTrigger#getNextPollingDate
**/
    public Date getNextPollingDate() {
        // Always null, because no polling date is tracked in the stored state.
        return null;
    }
/**
    @see MessageTrigger#getPublisher
**/
    public String getPublisher() {
        return getVariable().getPublisherName();
    }   
/**
    @see MessageTrigger#getPublisherPk
**/
    public long getPublisherPk() {
        // Unboxes the stored key, so this throws NullPointerException if no key was set or if
        // setPublisher(null) cleared it.
        return getVariable().publisher.longValue();
    }        
/**
    @see MessageTrigger#setMessageSelector
**/
    public void setMessageSelector(String messageSelector) {
        // An empty selector is rejected and a non-empty one must parse before it is stored; null
        // passes the check and clears the selector.
        MessageUtil.validateMessageSelector(messageSelector, 
            ActionError.makeEmptyStringError("Message Selector"));
        Message_Trigger variable = getVariable();
        variable.message_selector = messageSelector;
        setVariable(variable);                                        
    }   
/**
    @see MessageTrigger#setPublisher
**/
    public void setPublisher(String publisher) {
        Message_Trigger variable = getVariable();
        // The name is normalized before it is stored; a null name also clears the publisher key,
        // so the key and the name are not left disagreeing.
        variable.setPublisherName(PublisherImpl.normalizeName(publisher));
        if(publisher == null)
            variable.publisher = null;
        setVariable(variable);                                        
    }
/**
    @see MessageTrigger#setPublisherPk(Long)
**/
    public void setPublisherPk(Long pk) {
        Message_Trigger variable = getVariable();
        variable.publisher = pk;
        setVariable(variable);
    }

    public MessageTriggerImpl() {
        super(new FlowChartImpl(),"Message Trigger");
    }   
     
    public MessageTriggerImpl(prisato.FlowChartImpl fc, String name) {
        super(fc,name);
    }  
    
    public void verify() throws EngineException {
        Message_Trigger variable = getVariable();
        // Only a non-empty publisher name is required here; the publisher key and the selector are
        // not checked.
        if (variable.getPublisherName() == null 
        ||  variable.getPublisherName().equals(""))
            throw new EngineException(ErrorMessages.makeNullOrEmptyError(
                "publisher"));
    }
    
    private final void setLastMessage(long PK) {
        Message_Trigger variable = getVariable();
        variable.last_message = new Long(PK);
        setVariable(variable);
    }
    
    private final Message_Trigger getVariable() {
        // Creates and stores the state object on first access, so the cast below always has an
        // entry to read.
        if(!getVariableManager().contains(VARIABLE))
            getVariableManager().put(VARIABLE, new Message_Trigger());    
            return (Message_Trigger)getVariableManager().get(VARIABLE);
    }
    
    private final void setVariable(Message_Trigger variable) {
        getVariableManager().put(VARIABLE,variable);
    }
    
    private final Message_Res buildResponse(Message message) {
        Message_Res res = new Message_Res();
        res.messageProperties = message.getMessageProperties();
        // The RECEIVE_DATE entry is the time of handling, not the message's own receive date, and
        // it is put into the map that the message returned.
        res.messageProperties.put("RECEIVE_DATE", new java.util.Date());
        res.messageData = message.getMessageBody();
        return res;
    }
/**
    @see flux.messaging.MessageTrigger#setMessagePk
**/
    public void setMessagePk(Number messagePk) {
        Message_Trigger variable = getVariable();
        // Marks which message the next execute consumes; execute clears this number again.
        variable.currentMessage = messagePk;
        setVariable(variable);
    }
    
    public Number getCurrentMessagePk() {
        return getVariable().currentMessage;
    }    

    // Lazily resolved class of the trigger's result
    private static Class messageResClass;

    public Class getResultInfo() {
        // The nested result class is resolved by name on the first call and then served from the
        // static field.
        return messageResClass != null ? messageResClass :
            (messageResClass = 
            classForName("flux.messaging.MessageTrigger$Message_Res"));
    }
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            // A missing class becomes an unchecked error, so getResultInfo declares no checked
            // exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    private static final String VARIABLE = "MESSAGE_TRIGGER";
}
