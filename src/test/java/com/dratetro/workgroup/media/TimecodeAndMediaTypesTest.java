package com.dratetro.workgroup.media;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import com.dratetro.workgroup.media.timecode.Timecode;
import com.dratetro.workgroup.media.timecode.TimecodeInterval;
import com.dratetro.workgroup.media.util.AspectRatio;
import com.dratetro.workgroup.media.util.UMID;

import net.jini.id.UuidFactory;

import org.junit.jupiter.api.Test;

/**
 * Timecodes here are built from a frame rate, a drop-frame flag and a frame offset from midnight.
 */
class TimecodeAndMediaTypesTest
{
    @Test
    void timecodeIntervals()
    {
        // 25 fps: 10:00:00:00 to 10:00:01:05
        TimecodeInterval interval = new TimecodeInterval(new Timecode(25, false, 900000), new Timecode(25, false, 900030));
        // 900000 is 10 h × 3600 s × 25 frames. The out point is 30 frames later, and the duration
        // is out minus in: 30 frames is 1 s and 5 frames.
        assertEquals("00:00:01:05", interval.getDuration().toString());
        assertEquals("10:00:00:10", interval.getTcFromStart(10).toString());
        // Offsets past the duration stop at the interval's ends: 31 from the start gives the out
        // point, and 40 from the end gives the in point.
        assertEquals(interval.getTcOut(), interval.getTcFromStart(31));
        assertEquals(interval.getTcIn(), interval.getTcFromEnd(40));

        // sliced over midnight: 23:59:59:20 to 00:00:00:04
        Timecode in = new Timecode(25, false, 25 * 86400 - 5);
        TimecodeInterval sliced = new TimecodeInterval(in, new Timecode(25, false, 4));
        // The interval wraps past midnight: 5 frames before it plus 4 after gives 9.
        assertEquals(9, sliced.getDuration().getOffset());
        // 7 frames from 23:59:59:20 is 5 frames to midnight and 2 more.
        assertEquals("00:00:00:02", sliced.getTcFromStart(7).toString());

        // 29.97 drop frame: frame numbers 00 and 01 are skipped at the start of a minute but each tenth
        assertEquals("00:00:59;29", new Timecode(30, true, 1799).toString());
        // Frame 1800 starts minute 1, which has no 00 or 01, so its first label is ;02.
        assertEquals("00:01:00;02", new Timecode(30, true, 1800).toString());
        // Ten minutes is 10 × 1800 − 9 × 2 = 17982 frames, and the tenth minute keeps 00.
        assertEquals("00:10:00;00", new Timecode(30, true, 17982).toString());
        // 30 × 86400 = 2592000, less 2 frames in each of 54 minutes an hour for 24 hours (2592).
        assertEquals(2589408, new Timecode(30, true, 0).framesPerDay());
    }

    @Test
    void umidRoundTripsThroughItsForms() throws Exception
    {
        UMID umid = new UMID(7, UuidFactory.create(0x0123456789abcdefL, 0x0fedcba987654321L));
        String text = umid.toString();
        // The text form has 68 characters and parses back to an equal UMID, instance number
        // included.
        assertEquals(68, text.length());
        assertEquals(umid, new UMID(text));
        assertEquals(7, new UMID(text).getInstanceNumber());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        umid.write(new DataOutputStream(bytes));
        assertEquals(umid, new UMID(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));

        // The dotted OMF form round-trips unchanged; a string with only two dotted parts is
        // rejected.
        UMID omf = new UMID("12.345678.9876");
        assertEquals("12.345678.9876", omf.toOMFString());
        assertThrows(IllegalArgumentException.class, () -> new UMID("1.2"));
    }

    @Test
    void aspectRatios()
    {
        assertTrue(new AspectRatio(16, 9).isWideScreen());
        assertFalse(new AspectRatio(4, 3).isWideScreen());
        // Equality goes by ratio: 32:18 equals 16:9.
        assertEquals(new AspectRatio(16, 9), new AspectRatio(32, 18));
    }
}
