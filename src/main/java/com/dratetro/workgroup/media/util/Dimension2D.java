package com.dratetro.workgroup.media.util;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * Defines a rectangular dimension
 */
public final class Dimension2D implements Serializable {
    private static final long serialVersionUID = 256L;
    
    private final int m_width;
    private final int m_height;

    /**
     * Constructs a dimension based the width and height of a rectangle
     * 
     * @param width   the width
     * @param height  the height
     */
    public Dimension2D(int width, int height) {
        // Height is only checked with assertions enabled; zero height and negative sides are
        // otherwise accepted.
        assert(height != 0);
        m_width = width;
        m_height = height;
    }

    /**
     * Get the width
     * @return the width
     */
    public int getWidth() {
        return m_width;
    }
        
    /**
     * Get the height
     * @return the height
     */
    public int getHeight() {
        return m_height;
    }
        
    
    /**
     * @see java.lang.Object#toString()
     */

    public String toString() {
        // The format leaves a trailing space after the height, e.g. "16 by 9 ".
        return MessageFormat.format("{0} by {1} ", new Integer(m_width), new Integer(m_height));
    }    


    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */    
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        else if(obj instanceof Dimension2D){
            Dimension2D that = (Dimension2D)obj;
            return this.m_width == that.m_width && this.m_height == that.m_height;
        }
        return false; 
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        int hashcode = 17;
        hashcode += 37 * m_width;
        // Multiplying by height means any height of 0 yields 17 regardless of width; equal
        // dimensions still always hash alike.
        hashcode = 17 + hashcode * m_height;
        return hashcode;
    }    
    
}
