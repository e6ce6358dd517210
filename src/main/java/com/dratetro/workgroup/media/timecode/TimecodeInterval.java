package com.dratetro.workgroup.media.timecode;

import java.io.Serializable;

public class TimecodeInterval implements Serializable {
    private static final long serialVersionUID = 256L;
    
    private final Timecode m_tcIn;
    private final Timecode m_tcOut;

    /**
     * Constructs a TimecodeInterval based on a pair of Timecode.
     * The timecodes must have same FrameRate and DropFrame attributes.
     * 
     * @param tcIn Timecode to marks the beginning of the interval.
     * @param tcOut Timecode to marks the end of the interval. If <i>tcIn</i> is 
     * greater than <i>tcOut</i>, the interval is considered to be sliced.
     */
    public TimecodeInterval(Timecode tcIn, Timecode tcOut) {
        m_tcIn  = tcIn ;
        m_tcOut = tcOut;
        // Only checked when assertions are enabled; either end may be null, and a mismatch in rate
        // or drop-frame is otherwise accepted silently.
        assert(m_tcIn == null || m_tcOut == null || m_tcIn.getFrameRate() == m_tcOut.getFrameRate() 
                && m_tcIn.isDropFrame() == m_tcOut.isDropFrame());
    }
    
    /**
     * @return the frame number that marks the beginning of the interval.
     */
    public Timecode getTcIn() {
        return m_tcIn;
    }
    
    /**
     * @return the frame number that marks the end of the interval.
     */
    public Timecode getTcOut() {
        return m_tcOut;
    }
    
    /**
     * @return the length of the interval.
     */
    public Timecode getDuration() {
        // Returns null if either end is missing; callers must check before use.
        if(m_tcIn != null && m_tcOut != null) {
            int offset = m_tcOut.getOffset() - m_tcIn.getOffset();
            // An out point before the in point wraps past midnight, so one day of frames is added,
            // e.g. in at 10 frames before the day ends and out at frame 5 gives 15.
            if(offset < 0)
                //sliced
                offset += m_tcIn.framesPerDay();
            
            return new Timecode(m_tcOut.getFrameRate(), m_tcOut.isDropFrame(), offset);
        }
        return null;
    }
    
    /**
     * @param frameNumber
     * @return the Timecode at <i>frameNumber</i> after the beginning of the interval.
     * Since a TimecodeInterval is considered as closed interval, if requested <i>frameNumber</i> is greater than the duration
     * of the interval, the returned Timecode correspond to the end of the interval.
     */
    public Timecode getTcFromStart(int frameNumber) {
        if(m_tcIn != null && m_tcOut != null) {
            Timecode tc = new Timecode(m_tcIn.getFrameRate(), m_tcIn.isDropFrame(), m_tcIn.getOffset() + frameNumber);
            // Offsets past the out point, or negative frame numbers landing before the in point,
            // are clamped to the out point, not the in point.
            if(!tc.isInClosedInterval(this))
                return m_tcOut;
            return tc;
        }
        return null;
    }
    
    /**
     * @param frameNumber
     * @return the Timecode at <i>frameNumber</i> before the end of the interval.
     * Since a TimecodeInterval is considered as closed interval, if requested <i>frameNumber</i> is greater than the duration
     * of the interval, the returned Timecode correspond to the beginning of the interval.
     */
    public Timecode getTcFromEnd(int frameNumber) {
        if(m_tcIn != null && m_tcOut != null) {
            Timecode tc = new Timecode(m_tcOut.getFrameRate(), m_tcOut.isDropFrame(), m_tcOut.getOffset() - frameNumber);
            // Clamps to the in point whenever the computed Timecode falls outside the closed
            // interval, whichever side it overshoots.
            if(!tc.isInClosedInterval(this))
                return m_tcIn;
            
            return tc;
        }
        return null;
    }

    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        else if(!(obj instanceof TimecodeInterval)){
            return false;
        }
        else {
            TimecodeInterval that = (TimecodeInterval)obj;
            // Two null ends compare equal; a null on one side only makes the intervals differ.
            if(m_tcIn == null && that.m_tcIn != null) {
                return false;
            }
            if(m_tcIn != null && !m_tcIn.equals(that.m_tcIn)) {
                return false;
            }
            if(m_tcOut == null && that.m_tcOut != null) {
                return false;
            }
            if(m_tcOut != null && !m_tcOut.equals(that.m_tcOut)) {
                return false;
            }
            return true;
        }
    }

    public int hashCode() {
        int hashcode = 17;
        if(m_tcIn != null) {
            hashcode += m_tcIn.hashCode();
        }
        if(m_tcOut != null) {
            // Multiplying only when the out point exists keeps equal intervals hashing alike,
            // since a null end adds nothing.
            hashcode *= 37;
            hashcode +=  m_tcOut.hashCode();
        }
        return hashcode;
    }

    public String toString() {
        // A null end prints as "null".
        return this.getTcIn() + "/" + this.getTcOut();
    }
    
}
