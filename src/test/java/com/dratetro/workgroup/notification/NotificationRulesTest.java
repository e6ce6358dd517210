package com.dratetro.workgroup.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.lookup.entry.Name;

import org.junit.jupiter.api.Test;

/**
 * Rules the transports rest on: property conversions, duplicate detection, sequence numbers,
 * framing and attribute matching.
 */
public class NotificationRulesTest
{
    @Test
    void propertiesConvertAsJmsPropertiesDo() throws Exception
    {
        NotificationTransportTest.Note note = new NotificationTransportTest.Note();
        note.setStringProperty("count", "12");
        note.setIntProperty("size", 5);
        note.setDoubleProperty("ratio", 0.5);
        assertEquals(12, note.getIntProperty("count"));
        assertEquals(12L, note.getLongProperty("count"));
        assertEquals("5", note.getStringProperty("size"));
        assertEquals(5L, note.getLongProperty("size"));
        assertFalse(note.getBooleanProperty("missing"));
        // A double does not narrow to int, and arbitrary objects are refused as properties.
        assertThrows(NotificationFormatException.class, () -> note.getIntProperty("ratio"));
        assertThrows(NotificationFormatException.class, () -> note.setObjectProperty("object", new Object()));
        // Once writing is switched off, every setter throws.
        note.setCanWriteProperties(false);
        assertThrows(NotificationException.class, () -> note.setIntProperty("late", 1));
    }

    @Test
    void duplicatesAreRecognisedWithinTheLimit()
    {
        // Remembers only the last 2 notes per producer.
        DupDetector detector = new DupDetector(2);
        ServiceID producer = new ServiceID(1, 2);
        NotificationTransportTest.Note[] notes = new NotificationTransportTest.Note[3];
        for (int i = 0; i < notes.length; i++)
        {
            notes[i] = new NotificationTransportTest.Note();
            NotificationUtil.setTemplateFields(notes[i], i, producer);
            assertFalse(detector.isDup(notes[i]));
        }
        // Notes 1 and 2 are still held after the third; note 0 was pushed out by it.
        assertTrue(detector.isDup(notes[2]));
        assertFalse(detector.isDup(notes[0]), "the oldest was forgotten");
    }

    @Test
    void sequenceNumbersFramingAndMatching()
    {
        // The result is only the sign: −1, 0 or 1.
        assertEquals(1, NotificationUtil.compareSeqNo(8, 5));
        assertEquals(0, NotificationUtil.compareSeqNo(5, 5));
        assertEquals(-1, NotificationUtil.compareSeqNo(4, 5));
        // Incrementing past Long.MAX_VALUE wraps to 0, not to a negative number.
        assertEquals(0, NotificationUtil.incrementSeqNo(Long.MAX_VALUE));

        // The int takes 4 bytes at offset 1. A negative value and one above 255 both round-trip,
        // so all 4 bytes and the sign are kept.
        byte[] frame = new byte[5];
        NotificationUtil.intToByteArray(-70000, frame, 1);
        assertEquals(-70000, NotificationUtil.byteArrayToInt(frame, 1));
        NotificationUtil.intToByteArray(300, frame, 1);
        assertEquals(300, NotificationUtil.byteArrayToInt(frame, 1));

        Entry[] available = { new TopicEntry(NotificationTransportTest.Note.class), new Name("east") };
        // An empty template matches anything; otherwise every template entry must be among the
        // available ones.
        assertTrue(NotificationUtil.allAttrsMatch(new Entry[0], available));
        assertTrue(NotificationUtil.allAttrsMatch(new Entry[] { new Name("east") }, available));
        assertFalse(NotificationUtil.allAttrsMatch(new Entry[] { new Name("west") }, available));
        // Only notification classes count as topics.
        assertTrue(NotificationUtil.isTopic(NotificationTransportTest.Note.class));
        assertFalse(NotificationUtil.isTopic(String.class));
    }
}
