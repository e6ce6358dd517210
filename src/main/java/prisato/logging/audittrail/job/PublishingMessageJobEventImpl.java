/*
 * Records an audit-trail event for a message being published, holding the Publisher and the
 * Message alongside the action or trigger details. The constructor resolves and caches the
 * PublishingMessageEvent class name for the superclass. toString builds the event text from the
 * display name, the name and the publisher name.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.PublishingMessageEvent;
import flux.messaging.Message;
import flux.messaging.Publisher;

import prisato.audittrail.AuditTrailConstants;

public class PublishingMessageJobEventImpl extends AbstractJobActionOrTriggerEvent implements PublishingMessageEvent {

  // PublishingMessageEvent//

  public Publisher getPublisher() {
    return publisher;
  }

  public Message getMessage() {
    return message;
  }

  // AbstractJobActionOrTriggerEvent//

  public String toString() {
    // The three arguments fill the message pattern in order: display name, then name, then
    // publisher name. A null publisher passes construction but makes this call throw
    // NullPointerException.
    return AuditTrailConstants.format(AuditTrailConstants.PUBLISHING_MESSAGE_EVENT,
                                      new String[] { getActionOrTriggerDisplayName(), getActionOrTriggerName(),
                                                     publisher.getName() });
  }

  // PublishingMessageJobEventImpl//

  public PublishingMessageJobEventImpl(String actionOrTriggerName, String actionOrTriggerDisplayName,
                                       FlowContext flowContext, String transactionId, String engineName, Publisher publisher, Message message) {
    super(publishingMessageEventClass != null ?
          publishingMessageEventClass.getName() :
          (publishingMessageEventClass = loadClass("flux.audittrail.server.PublishingMessageEvent")).getName(),
          actionOrTriggerName, actionOrTriggerDisplayName, flowContext, transactionId, engineName);
    this.publisher = publisher;
    // The message is only stored and returned by getMessage; toString does not use it.
    this.message = message;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////////////////////////////////////////

  String getEventSpecificMessage() { return ""; }

  /**
   * Used both by getPublisher and, through getName, by toString.
   */
  private Publisher publisher;
  private Message message;

  private static Class
    publishingMessageEventClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
