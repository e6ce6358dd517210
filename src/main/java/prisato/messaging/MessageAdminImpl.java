package prisato.messaging;

import flux.EngineException;
import flux.logging.Logger;
import flux.messaging.Message;
import flux.messaging.MessageAdministrator;
import flux.messaging.MessageDefinition;
import flux.messaging.MessageIterator;
import flux.messaging.MessageState;

import prisato.EngineImpl;
import prisato.ErrorMessages;
import prisato.Master;
import prisato.NestedSQLException;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.messaging.commands.GetMessages;
import prisato.messaging.commands.MessageClear;
import prisato.messaging.commands.MessageClearAll;
import prisato.messaging.commands.MessageSize;
import prisato.messaging.commands.Publish;
import prisato.messaging.commands.RemoveMessage;
import prisato.messaging.commands.RemoveMessages;
import prisato.messaging.selector.Selector;
import prisato.messaging.selector.SelectorBuilder;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * The MessageAdministrator implementation.
 */
public class MessageAdminImpl
    implements MessageAdministrator {

  /**
   * The Master.
   */
  private Master master;

  /**
   * Deletes all messages in the engine.
   * @return The number of deleted messages.
   * @throws EngineException Thrown if the command rejected its arguments.
   */
  public long clear() throws EngineException {
    // Commands reject bad arguments with IllegalArgumentException; every method here turns that
    // into an EngineException with the same message.
    try {
      MessageClearAll c = new MessageClearAll(master);
      c.runWithSecurityChecks();
      // The command result is a boxed Long holding the count of deleted messages.
      return (Long)c.getCommandResult();
    }
    catch(IllegalArgumentException e) {
      throw new EngineException (e.getMessage());
    }
  }

  /**
   * Deletes the messages in the engine that is associated with the
   * Checkpoint.
   * @param checkpointName The Checkpoint to clear messages for.
   * @return The number of deleted messages.
   * @throws EngineException Thrown if an invalid
   * checkpoint name was specified.
   */
  public long clear(String checkpointName) throws EngineException {
    try {
      MessageClear c = new MessageClear(master, checkpointName);
      c.runWithSecurityChecks();
      return (Long) c.getCommandResult();
    }
    catch (IllegalArgumentException e) {
      throw new EngineException (e.getMessage());
    }
  }

  /**
   * Publishes the message definition under the given publisher.
   * @param messageDefinition The def of the message.
   * @param publisherName The name of the Publisher.
   * @throws EngineException Thrown if an error occurred while publishing the message.
   */
  public void publish(MessageDefinition messageDefinition, String publisherName) throws
      EngineException {
    try {
      // The cast requires the runtime implementation; any other MessageDefinition fails with
      // ClassCastException, which is not converted.
      Publish p =
          new Publish( (RuntimeMessageDefinitionImpl)messageDefinition,
                      publisherName,
                      master);
      p.runWithSecurityChecks();
    }
    catch (IllegalArgumentException e) {
      throw new EngineException (e.getMessage());
    }
  }

  /**
   * Removes message from the engine.
   * @param messageName The Message to be removed.
   * @return True if a message was removed, false if it did not exist.
   * @throws EngineException Thrown if an error occurred during removal.
   * @throws RemoteException Thrown if an rmi error occured.
   */
  public boolean remove(Message messageName) throws EngineException,
      RemoteException {
    try {
      // Only MessageImpl instances are accepted; the cast fails for any other Message.
      RemoveMessage r = new RemoveMessage(master, (MessageImpl)messageName);
      r.runWithSecurityChecks();
      return (Boolean) r.getCommandResult();
    }
    catch (IllegalArgumentException e) {
      throw new EngineException (e.getMessage());
    }

  }

  /**
   * Deletes the messages in the engine that match the publisher name and
   * the message selector.
   * @param publisherName The Publisher whose messages are to be removed.
   * @param messageSelector The selector that the messages to be removed
   * must match.
   * @return The number of removed messages.
   * @throws EngineException Thrown if an invalid messageSelector is used.
   * @throws RemoteException Thrown if an rmi error occured.
   */
  public long remove(String publisherName, String messageSelector) throws EngineException,
      RemoteException {
    try {
      // The selector is validated before anything else, so an invalid selector fails before the
      // name is normalized or parsed.
      MessageUtil.validateMessageSelector(messageSelector,
                                          ErrorMessages.makeMessageSelectorCannotBeEmpty());
      // The publisher name is normalized here before matching, unlike the review and size methods.
      publisherName = PublisherImpl.normalizeName(publisherName);

      Selector messageSelectorParsed = null;
      // A null selector is allowed and passed on as null.
      if (messageSelector != null) {
        messageSelectorParsed = SelectorBuilder.parse(messageSelector);
      }
      RemoveMessages r =
          new RemoveMessages(master, messageSelectorParsed, publisherName);
      r.runWithSecurityChecks();
      return (Long) r.getCommandResult();

    }
    catch (IllegalArgumentException e) {
      throw new EngineException (e.getMessage());
    }
  }

  /**
   * Returns the list of messages waiting delivery in the engine that
   * correspond to the specified Checkpoint name.
   * @param checkpointName The Checkpoint to match against.
   * @return The list of messages that are to be delivered in the engine.
   * @throws EngineException Thrown if an invalid Checkpoint was specified.
   */
  public MessageIterator review(String checkpointName) throws EngineException {
    try {

      // Counts only messages not yet delivered, and uses no selector.
      GetMessages p = new GetMessages(master, checkpointName,
                                      MessageState.NOT_DELIVERED, null);
      p.runWithSecurityChecks();
      return (MessageIterator) p.getCommandResult();

    }
    catch (IllegalArgumentException e) {
      throw new EngineException (e.getMessage());
    }
  }

  /**
   * Uses elements in the method arguments to do pattern matching against
   * messages in the database. Messages that correspond to MessageState
   * and have a Publisher Name that matches the publisherName argument as well
   * as have a data field that matches the messageSelector argument will
   * be returned through a MessageIterator.
   * @param publisherName The Publisher Name to match against.
   * @param messageState The MessageState to match against.
   * @param messageSelector The message selector to match against.
   * @return An iterator to positon over and matching messages.
   * @throws EngineException Thrown if there was an error during the process.
   * @throws RemoteException Thrown if an rmi error occured.
   */
  public MessageIterator review(String publisherName,
                                MessageState messageState,
                                String messageSelector) throws EngineException,
      RemoteException {
    try {
      MessageUtil.validateMessageSelector(messageSelector,
                                          ErrorMessages.makeMessageSelectorCannotBeEmpty());

      // The selector is passed to the command as a string and is not parsed here.
      GetMessages p = new GetMessages(master, publisherName, messageState,
                                      messageSelector);
      p.runWithSecurityChecks();
      return (MessageIterator) p.getCommandResult();
    }
    catch (IllegalArgumentException e) {
      throw new EngineException (e.getMessage());
    }

  }

  /**
   * Returns the number of messages waiting delivery in the engine that
   * correspond to the specified checkpointName name.
   * @param checkpointName The Checkpoint whose messages are to be counted.
   * @return The number of messages that are waiting delivery in the engine.
   * @throws EngineException Thrown if an invalid Checkpoint name was used.
   */
  public long size(String checkpointName) throws EngineException {

    try {
      // Counts only messages not yet delivered for the checkpoint, with no selector.
      MessageSize s = new MessageSize(master, checkpointName,
                                      MessageState.NOT_DELIVERED, null);
      s.runWithSecurityChecks();
      return (Long) s.getCommandResult();
    }
    catch (IllegalArgumentException e) {
      throw new EngineException (e.getMessage());
    }
  }

  /**
   * Uses elements in the method arguments to do pattern matching against
   * messages in the database. Messages that correspond to MessageState
   * and have a Publisher Name that matches the publisherName argument as well
   * as have a data field that matches the messageSelector argument will
   * be counted..
   * @param publisherName The Publisher Definition Name to match against.
   * @param messageState The MessageState to match against.
   * @param messageSelector The message selector to match against.
   * @return The count of matching messages.
   * @throws EngineException Thrown if there was an error retriving the
   * messages.
   * @throws RemoteException Thrown if an rmi error occured.
   */
  public long size(String publisherName, MessageState messageState,
                   String messageSelector) throws EngineException,
      RemoteException {
    try {
      MessageUtil.validateMessageSelector(messageSelector,
                                          ErrorMessages.makeMessageSelectorCannotBeEmpty());
      MessageSize s = new MessageSize(master, publisherName, messageState,
                                      messageSelector);
      s.runWithSecurityChecks();
      return (Long) s.getCommandResult();
    }
    catch (IllegalArgumentException e) {
      throw new EngineException (e.getMessage());
    }

  }

  /**
   * @return The internal master instance.
   */
  public Master getMaster() {
    return master;
  }

  public void publishForConversion(MessageImpl message, String publisher) throws EngineException {

    // Runs the publish inside a transaction, and database errors come back as EngineException.
    TransactionHandler t = new TransactionHandler(master, master.getSystemLogger());

    t.executeAndThrowEngineException(new PublishForConversion(message, publisher));
  }


  public MessageAdminImpl(EngineImpl engine) {
    this.master = engine.getMaster();
  }


  /**
   * Unit of database work that publishes one message for conversion on the connection it is given.
   */
  private static class PublishForConversion extends UseAndCloseConnectionExternal{
    private MessageImpl message;
    private String publisher;

    public void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException {
      try {

        master.getStore().getMessagingStore().publishForConversion(con,publisher, message);

      } catch (EngineException e) {
        throw new NestedSQLException(e);
      }
    }

    public PublishForConversion(MessageImpl message, String publisher){
      this.message = message;
      this.publisher = publisher;
    }
  }

}
