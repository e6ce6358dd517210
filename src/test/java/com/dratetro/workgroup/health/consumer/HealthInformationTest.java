package com.dratetro.workgroup.health.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import com.dratetro.workgroup.health.common.CompleteMarker;
import com.dratetro.workgroup.health.common.HealthException;
import com.dratetro.workgroup.health.common.ILimitStatusItem;
import com.dratetro.workgroup.health.common.IntHealthStatusItem;
import com.dratetro.workgroup.health.common.ServiceIDItem;
import com.dratetro.workgroup.health.common.ValueStatusUpdate;

import org.junit.jupiter.api.Test;

/**
 * The consumer's copy of a producer's items: a complete set replaces it, updates apply by key,
 * and an update it cannot apply makes the consumer ask for the complete set again.
 */
public class HealthInformationTest
{
    @Test
    void completeSetThenUpdatesAndUnknownKeys() throws Exception
    {
        HealthInformation information = new HealthInformation();
        IntHealthStatusItem queue = new IntHealthStatusItem("queue", "queued jobs", "jobs", 0);
        queue.setLimitDirection(ILimitStatusItem.UPPER_BOUND);
        queue.setWarningLimit(10).setCriticalLimit(20);
        ServiceIDItem source = new ServiceIDItem("producer");

        Vector<Object> update = new Vector<Object>();
        update.add(source);
        update.add(new ValueStatusUpdate(queue.getKey()).setStatus(1).setValue("12"));
        // Updates are refused until a complete set has arrived.
        assertThrows(HealthException.class, () -> information.update(update), "no complete set yet");

        Vector<Object> complete = new Vector<Object>();
        complete.add(source);
        // The marker after the source makes this vector a complete set, which replaces the held
        // copy.
        complete.add(new CompleteMarker());
        complete.add(queue);
        information.update(complete);
        assertTrue(information.hasFreshCompleteSet());

        // Applied by key: the string "12" is held as int 12, and status 1 is as sent.
        information.update(update);
        IntHealthStatusItem held = (IntHealthStatusItem) information.getItem(queue.getKey());
        assertEquals(12, held.getValue());
        assertEquals(1, held.getStatus());
        // The update changed the existing item; it did not add a second one.
        assertEquals(1, information.getStatusItems().size());

        Vector<Object> unknown = new Vector<Object>();
        unknown.add(source);
        unknown.add(new ValueStatusUpdate("other0").setValue("1"));
        // The key is unknown to the held set, so the update cannot be applied.
        assertThrows(HealthException.class, () -> information.update(unknown));
        // The failure marks the complete set as stale, so the consumer asks for it again.
        assertFalse(information.hasFreshCompleteSet());

        // clear empties the held items.
        information.clear();
        assertEquals(0, information.getStatusItems().size());
    }
}
