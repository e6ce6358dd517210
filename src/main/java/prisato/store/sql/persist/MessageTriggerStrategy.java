/*
 * Stores a message trigger as one row holding its publisher's key, last message and selector.
 * insert looks up the publisher by name through the messaging store, fails with an SQLException
 * when none exists, writes the key back onto the trigger and adds the insert to the script. find
 * reads the row and, when it names a current message, loads that message in any state and attaches
 * it, adding a PUBLISH_DATE property. delete only adds one delete statement to the script.
 */
package prisato.store.sql.persist;

import flux.messaging.MessageState;

import prisato.ErrorMessages;
import prisato.messaging.MessageImpl;
import prisato.messaging.PublisherImpl;
import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlStore;
import prisato.store.sql.TableValidator;
import prisato.variables.messaging.Message_Trigger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class MessageTriggerStrategy implements PersistanceStrategy {

    private TableValidator tv;

    public void insert(Connection con, DatabaseScript script, SqlStore store,
                       long pk, Object variable, List referenceList)
    throws SQLException {
        /*
        * The publisher is looked up by name and stored by its primary key,
        * together with last_message and message_selector.
        */

        Message_Trigger var = (Message_Trigger) variable;
        long publisherPk = 0;
        PublisherImpl publisher = store.getMessagingStore().get(con, var.getPublisherName());
        if(publisher == null) {
            throw new SQLException(ErrorMessages.makePublisherDoesNotExists(var.getPublisherName()));
        }
        publisherPk = publisher.PK;

        // Side effect: the in-memory trigger now carries the publisher key that was stored.
        var.publisher = new Long(publisherPk);

        script.add(tv.MESSAGE_TGR_TABLE.getInsertStatement(pk, publisherPk, var.last_message, var.message_selector));
    }

    public Object find(Connection con, SqlStore store,
                       long pk, Class type, List referenceList)
    throws SQLException {

        VariableFinder retriever = new VariableFinder(store);
        Message_Trigger var = tv.MESSAGE_TGR_TABLE.find(con, pk);
        if(var != null){
            // With no current message the trigger is returned without a message set.
            if(var.currentMessage != null) {
                // MessageState.ALL asks for the message in any state.
                MessageImpl impl = tv.MESSAGE_TABLE.find(con, store,
                                                         var.currentMessage.longValue(),
                                                         retriever,
                                                         MessageState.ALL, tv);

                if(impl != null) {

                    // move the publish date into the PUBLISH_DATE property
                    impl.getMessageProperties().put("PUBLISH_DATE", new Date(impl.publish_date));
                }
                // Called even when the message lookup returned null, so the trigger then holds a
                // null message.
                var.setMessage(impl);
            }
        }
        // Null when no trigger row exists for pk.
        return var;
    }

    public void delete(Connection con, DatabaseScript script, long pk,
                       Class type, Set pkSet, SqlStore store)
    throws SQLException {
        script.add(tv.MESSAGE_TGR_TABLE.getDeleteStatement(pk));
    }

    public MessageTriggerStrategy(TableValidator tv) {
        this.tv = tv;
    }

}
