/*
 * Matches published messages to the triggers waiting for them, one batch at a time. Each call to
 * assignMessages first prunes the messaging store. It then fetches up to AMOUNT_TO_FETCH pending
 * triggers relative to a remembered trigger key and loads each trigger's publisher. From the
 * publisher's style it picks a Topic, ParallelQueue or SerialQueue strategy, which finds and
 * assigns the oldest eligible message. Database steps are small UseAndCloseConnectionInternal
 * objects run through the TransactionHandler, except the final assignment, whose two updates share
 * one user transaction. The cursor object and the two update step objects are fields reused across
 * triggers and calls, so their state carries over between calls.
 */
package prisato.core;

import flux.logging.Logger;
import flux.messaging.PublishingStyle;

import prisato.Master;
import prisato.Util;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionInternal;
import prisato.database.UserTransaction;
import prisato.messaging.PublisherImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

/**
 * This class is responsible for assigning published messages to pending message triggers.
 */

public class MessagePostOffice {

    /**
     * Batch size for each fetch of pending triggers; a batch smaller than this also tells
     * assignMessages that paging reached the end, which resets the cursor.
     */
    private static final int AMOUNT_TO_FETCH = 20;

    private Master master;
    private final TransactionHandler transactionHandler;

    private final Prune prune;
    /**
     * Keeps the last trigger key between calls, so successive passes page through the pending
     * triggers. Example: a pass that gets 20 triggers with highest key 140 leaves the cursor at
     * 140 for the next fetch; if that fetch returns 7 triggers, the cursor goes back to 0 and the
     * following pass starts over.
     */
    private final GetNextNPendingTriggers nextNPendingTriggers;
    private final SetTriggerToFire setTriggerToFire;
    private final AssignMessage assignMessage;

    /**
     * Main process of this class.
     * @return the number of messages handed to triggers in this pass
     */
    public int assignMessages() {
        int assigned = 0;
        // prune old messages
        pruneOldMessages();
        
        // next n pending triggers
        Collection list = getNextNPendingTriggers();
        
        // A null list means the fetch produced nothing, since the step clears its list before
        // querying; no trigger is processed and the cursor is left where it was.
        if (list != null) {
            for (Iterator it = list.iterator(); it.hasNext();) {
                PublishingInfo info = (PublishingInfo) it.next();
                // Only raises the cursor, so it ends at the highest key in the batch whatever
                // order the list comes in; it moves even when the trigger is skipped below, so a
                // paused or missing publisher does not stall paging.
                if (info.triggerPk > nextNPendingTriggers.lastTriggerPk)
                    nextNPendingTriggers.setLastTriggerPk(info.triggerPk);
                PublisherImpl publisher = null;
                publisher = getTriggersPublisher(info);
                // A trigger whose publisher is paused or could not be loaded stays pending and
                // comes up again on a later pass.
                if (publisher == null || publisher.isPaused())
                    continue;
                
                
                // Find Message
                MessagePicker picker = findMessagePicker(publisher);
                // Null means no message is currently available to this trigger, so it is left
                // pending.
                Number messagePk = findOldestMessage(publisher, picker, info);
                if (messagePk != null) {
                    try {
                        // start user transaction
                        // assign message to trigger
                        // commit user transaction
                        assignMessageToTrigger(info, messagePk, picker);
                        assigned++;
                    }
                    catch(SQLException sqle) {
                        master.getSystemLogger().severe(Util.getStackTrace(sqle));
                    }
                }
            }
            // fewer than a full batch: start again from the first trigger next time
            if (list.size() < AMOUNT_TO_FETCH)
                nextNPendingTriggers.setLastTriggerPk(0);
            
            return assigned;
        }
        return assigned;
    }


    private final void pruneOldMessages() {
        // Runs on every pass before triggers are fetched; errors are left to the handler's logging
        // rather than checked here.
        transactionHandler.executeAndLogExceptions(prune);
    }

    private final PublisherImpl getTriggersPublisher(PublishingInfo info) {
        // A new step object per lookup, so a null result cannot be left over from an earlier
        // trigger.
        GetPublisher getPublisher = new GetPublisher(info.publisherPk);
        transactionHandler.executeAndLogExceptions(getPublisher);
        return getPublisher.getPublisher();
    }

    private final Number findOldestMessage(PublisherImpl publisher, MessagePicker picker, PublishingInfo info) {

        // A fresh step per trigger keeps an earlier trigger's message key from being returned when
        // this lookup finds nothing.
        FindOldestMessage oldest = new FindOldestMessage(picker, info, publisher.PK);
        transactionHandler.executeAndLogExceptions(oldest);       
        return oldest.getMessagePk();
        
    }

    private final void assignMessageToTrigger(PublishingInfo info, Number messagePk, MessagePicker picker) throws SQLException {
        // Both updates share this user transaction, so the trigger is marked to fire only if its
        // message assignment also succeeds.
        UserTransaction ut = master.getTransactionManager().getUserTransaction(master.getSystemLogger(), false);
        ut.begin();
        try {
            setTriggerToFire.setInfo(info);
            setTriggerToFire.execute(master, master.getSystemLogger());
            // Any row count other than one, from either update, leads to a rollback of both.
            if (setTriggerToFire.getRows() == 1) {
                assignMessage.setInfo(info);
                assignMessage.setMessagePk(messagePk);
                assignMessage.setPicker(picker);
                assignMessage.execute(master, master.getSystemLogger());
                if (assignMessage.getRows() == 1) {
                    // success
                    ut.commit(true);
                    return;
                }
            }
            // Reached when an update changed a row count other than one; the method then returns
            // normally instead of throwing.
            ut.rollback();            
        }
        catch(SQLException e) {
            try {
                // A failure while rolling back is dropped so that the original SQLException is the
                // one rethrown to assignMessages.
                ut.rollback();
            }
            catch(SQLException e1) {}
            throw e;
        }
    }

    private final Collection getNextNPendingTriggers() {
        transactionHandler.executeAndLogExceptions(nextNPendingTriggers);        
        return nextNPendingTriggers.getPendingTriggersList();
    }

    private final MessagePicker findMessagePicker(PublisherImpl publisher) {
        // Immediate-reception queues get ParallelQueue, transaction-break queues get SerialQueue,
        // and any other style falls through to Topic.
        if (PublishingStyle.QUEUE_IMMEDIATE_RECEPTION == publisher.getPublishingStyle())
            return new ParallelQueue();
        if (PublishingStyle.QUEUE_TRANSACTION_BREAK_RECEPTION == publisher.getPublishingStyle())
            return new SerialQueue();
        // default style: topic
        return new Topic();
    }
    
    
    public MessagePostOffice(Master master) {
        this.master = master;
        transactionHandler = new TransactionHandler(master, master.getSystemLogger());
        // Step objects are built once here and reused on every pass.
        prune = new Prune();
        nextNPendingTriggers = new GetNextNPendingTriggers();
        setTriggerToFire = new SetTriggerToFire();
        assignMessage = new AssignMessage();
        
    }

    /*
     * Database Access Steps
     */
    
    /**
     * Finds the oldest message of the publisher that is available to the trigger.
     */
    private static class FindOldestMessage extends UseAndCloseConnectionInternal {

        private Number messagePk;
        private long publisherPk;
        private MessagePicker picker;
        private PublishingInfo info;
        
        /**
         * Delegates the query to the chosen picker, so the search rule depends on the publisher's
         * style.
         */
        public void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException {
            messagePk = picker.findOldestMessagePk(con, info, publisherPk);
        }
        
        public Number getMessagePk() {
            return messagePk;
        }
        
        public FindOldestMessage(MessagePicker picker, PublishingInfo info, long publisherPk) {
            super();
            this.info = info;
            this.publisherPk = publisherPk;
            this.picker = picker;
        }
        
    }
    
    /**
     * Loads the publisher by its primary key.
     */
    private static class GetPublisher extends UseAndCloseConnectionInternal {
        private final long publisherPk;
        private PublisherImpl publisher;
        
        public void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException {
            publisher = master.getStore().getMessagingStore().getByPk(con, publisherPk);
        }

        public PublisherImpl getPublisher() {
            return publisher;
        }
    
        public GetPublisher(long publisherPk) {
            super();
            this.publisherPk = publisherPk;
        }

    }

    /**
     * This handles the differences between topics and queues.
     */
    private static interface MessagePicker {
        
        /**
         * Returns the key of the oldest message the trigger may receive; the caller treats null as
         * no message.
         */
        public Number findOldestMessagePk(Connection con, PublishingInfo info, long publisherPk) throws SQLException;
        
        /**
         * Returns the number of rows changed; the assignment is committed only when this is one.
         */
        public int assignMessage(Connection con, PublishingInfo info, Number messagePk) throws SQLException;
    }
    
    /**
     * This is the topic implementation
     */
    private class Topic implements MessagePicker {
    
        public Number findOldestMessagePk(Connection con, PublishingInfo info, long publisherPk) throws SQLException {
            // Only the topic search passes the trigger's last message; the queue searches pass the
            // selector but not the last message.
            return master.getStore().getMessagingStore().findOldestMessageForTopic(con,info.messageVariablePk, publisherPk, info.lastMessage,  info.selector);            
        }

        public int assignMessage(Connection con, PublishingInfo info, Number messagePk) throws SQLException {
            return master.getStore().getMessagingStore().assignMessageToTriggerForTopic(con, info, messagePk);
        }
        
    }
    
    /**
     * This is the parallel queue implementation
     */
    private class ParallelQueue implements MessagePicker {
    
        public Number findOldestMessagePk(Connection con, PublishingInfo info, long publisherPk) throws SQLException {
            return master.getStore().getMessagingStore().findOldestMessageForParallelQueue(con, info.messageVariablePk, publisherPk, info.selector);            
        }

        public int assignMessage(Connection con, PublishingInfo info, Number messagePk) throws SQLException {
            // Both queue styles assign through the same store call; they differ only in how the
            // oldest message is found.
            return master.getStore().getMessagingStore().assignMessageToTriggerForQueue(con, info, messagePk);
        }
        
    }

    /**
     * This is the serial queue implementation
     */
    private class SerialQueue implements MessagePicker {
    
        public Number findOldestMessagePk(Connection con, PublishingInfo info, long publisherPk) throws SQLException {
            return master.getStore().getMessagingStore().findOldestMessageForSerialQueue(con, info.messageVariablePk, publisherPk, info.selector);            
        }

        public int assignMessage(Connection con, PublishingInfo info, Number messagePk) throws SQLException {
            return master.getStore().getMessagingStore().assignMessageToTriggerForQueue(con, info, messagePk);
        }
        
    }

    
    /**
     * Prunes old messages from the messaging store.
     */
    private static class Prune extends UseAndCloseConnectionInternal {

        public void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException {
            master.getStore().getMessagingStore().prune(con);            
        }                
        
        public Prune() {
            super(false);
        }
    }
    
    /**
     * This part assigns the message to the trigger
     */    
    private static class AssignMessage extends UseAndCloseConnectionInternal {
        /**
         * Per-call state, set through the setters before execute; the object is shared across
         * triggers, so each assignment overwrites it.
         */
        private int rows;
        private PublishingInfo info;
        private MessagePicker picker;
        private Number messagePk;
        
        public void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException {
            rows = picker.assignMessage(con, info, messagePk);
        }
        
        public int getRows() {
            return rows;
        }

        public void setInfo(PublishingInfo info) {
            this.info = info;
        }

        public void setPicker(MessagePicker picker) {
            this.picker = picker;
        }

        public void setMessagePk(Number messagePk) {
            this.messagePk = messagePk;
        }
                       
    }

    private static class GetNextNPendingTriggers extends UseAndCloseConnectionInternal {

        private Collection list;
        private long lastTriggerPk;

        public GetNextNPendingTriggers() {
            super(false);
        }
        
        public void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException {
            // Cleared first so a failed query leaves null rather than the previous batch, which
            // assignMessages would otherwise process again.
            list = null;
            // Asks for up to AMOUNT_TO_FETCH triggers relative to the cursor key.
            list = master.getStore().getMessagingStore().getNextNPendingTriggers(con, lastTriggerPk, AMOUNT_TO_FETCH);
        }
        
        public Collection getPendingTriggersList() {
            return list;
        }
        public void setLastTriggerPk(long lastTriggerPk) {
            this.lastTriggerPk = lastTriggerPk;
        }
    }

    private static class SetTriggerToFire extends UseAndCloseConnectionInternal {
        private int rows;
        private PublishingInfo info;
        
        public void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException {
            // Updates the trigger by its key; the returned row count decides whether
            // assignMessageToTrigger goes on to assign the message.
            rows = master.getStore().getMessagingStore().setTriggerToFire(con, info.triggerPk, master.getSystemLogger());
        }
        
        public int getRows() {
            return rows;
        }

        public void setInfo(PublishingInfo info) {
            this.info = info;
        }
                
    }

    
}
