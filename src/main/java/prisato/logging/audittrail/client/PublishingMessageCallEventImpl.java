/*
 * Event for a call that publishes a message. Alongside the CallData it keeps the Publisher and
 * Message it was given, and its text fills PUBLISHING_MESSAGE_CALL_EVENT with the method name and
 * the publisher's name.
 */
package prisato.logging.audittrail.client;

import flux.audittrail.client.PublishingMessageCallEvent;
import flux.messaging.Message;
import flux.messaging.Publisher;

import prisato.audittrail.AuditTrailConstants;

public class PublishingMessageCallEventImpl extends AbstractCallEventImpl implements PublishingMessageCallEvent {

  private Publisher publisher;
  private Message message;

  private static Class publishingMessageCallEventClass;


   public Publisher getPublisher(){
     return publisher;
   }

   public Message getMessage(){
     return message;
   }

  @Override
  public String toString(){
    // Needs a non-null publisher; a null publisher makes toString throw NullPointerException.
    return AuditTrailConstants.format(AuditTrailConstants.PUBLISHING_MESSAGE_CALL_EVENT, new String[] {getMethodName(), publisher.getName()});
  }

  static Class classForName(String name){
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * super(...) must run first, so publisher and message are assigned only after the interface name
   * has been resolved and cached.
   */
  public PublishingMessageCallEventImpl(CallData data, Publisher publisher, Message message){
    super(
      (publishingMessageCallEventClass != null
       ? publishingMessageCallEventClass
       : (publishingMessageCallEventClass = classForName("flux.audittrail.client.PublishingMessageCallEvent"))).getName(),
      data);

      this.publisher = publisher;
      this.message = message;
  }
}
