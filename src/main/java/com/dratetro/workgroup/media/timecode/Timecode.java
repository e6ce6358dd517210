package com.dratetro.workgroup.media.timecode;

import java.io.Serializable;

/**
 * A timecode: a frame offset from midnight at a whole frame rate, with or without drop-frame
 * counting (the 29.97 and 59.94 rates, which skip 2 or 4 frame numbers at the start of every
 * minute but each tenth).
 */
public class Timecode implements Serializable {
    private static final long serialVersionUID = 256L;

    private final int m_frameRate;
    private final boolean m_dropFrame;
    private final int m_offset;

    /**
     * @param frameRate whole frames per second, e.g. 25 or 30
     * @param dropFrame drop-frame counting (only for multiples of 30 frames per second)
     * @param offset frames since midnight; taken modulo one day
     */
    public Timecode(int frameRate, boolean dropFrame, int offset) {
        m_frameRate = frameRate;
        // Drop-frame needs a multiple of 30; e.g. 25 with dropFrame true is stored as non-drop.
        m_dropFrame = dropFrame && frameRate % 30 == 0;
        int perDay = framesPerDay();
        // Keeps negative offsets in range: -1 becomes framesPerDay() - 1, the last frame of the
        // day.
        m_offset = ((offset % perDay) + perDay) % perDay;
    }

    public int getFrameRate() {
        return m_frameRate;
    }

    public boolean isDropFrame() {
        return m_dropFrame;
    }

    /**
     * @return frames since midnight
     */
    public int getOffset() {
        return m_offset;
    }

    /**
     * @return the frame numbers skipped at the start of each dropping minute
     */
    private int droppedPerMinute() {
        // 2 frame numbers per minute at 30 frames per second, 4 at 60.
        return m_dropFrame ? m_frameRate / 15 : 0;
    }

    /**
     * @return the number of frames in one day at this rate
     */
    public int framesPerDay() {
        // 24 hours of 6 ten-minute blocks, each dropping in 9 of its 10 minutes.
        return 24 * 6 * (m_frameRate * 600 - 9 * droppedPerMinute());
    }

    /**
     * @param interval the interval, sliced when its in point is after its out point
     * @return whether this timecode lies between the in and out points, both included
     */
    public boolean isInClosedInterval(TimecodeInterval interval) {
        int in = interval.getTcIn().getOffset();
        int out = interval.getTcOut().getOffset();
        if (in <= out) {
            return in <= m_offset && m_offset <= out;
        }
        // An in point after the out point wraps past midnight: in 23:00 and out 01:00 accept 23:30
        // and 00:30 but not 12:00.
        return in <= m_offset || m_offset <= out;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Timecode)) {
            return false;
        }
        Timecode that = (Timecode) obj;
        // Rate and drop flag take part, so equal offsets at different rates are unequal.
        return m_frameRate == that.m_frameRate && m_dropFrame == that.m_dropFrame
                && m_offset == that.m_offset;
    }

    public int hashCode() {
        return (17 * 37 + m_frameRate) * 37 + m_offset + (m_dropFrame ? 1 : 0);
    }

    /**
     * @return HH:MM:SS:FF, with ';' before the frames for drop-frame timecode
     */
    public String toString() {
        int frameNumber = m_offset;
        int drop = droppedPerMinute();
        if (drop > 0) {
            // Add back the frame numbers skipped so far to get the displayed count.
            int perTenMinutes = m_frameRate * 600 - 9 * drop;
            int perMinute = m_frameRate * 60 - drop;
            int tens = frameNumber / perTenMinutes;
            int rest = frameNumber % perTenMinutes;
            frameNumber += 9 * drop * tens;
            // The block's first minute keeps all numbers: at 30 drop, offset 1800 adds 2 and shows
            // 00:01:00;02.
            if (rest > drop) {
                frameNumber += drop * ((rest - drop) / perMinute);
            }
        }
        int frames = frameNumber % m_frameRate;
        int seconds = frameNumber / m_frameRate % 60;
        int minutes = frameNumber / (m_frameRate * 60) % 60;
        int hours = frameNumber / (m_frameRate * 3600);
        return String.format("%02d:%02d:%02d%c%02d", hours, minutes, seconds,
                m_dropFrame ? ';' : ':', frames);
    }
}
