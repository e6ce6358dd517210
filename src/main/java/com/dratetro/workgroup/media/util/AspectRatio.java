package com.dratetro.workgroup.media.util;

import java.io.Serializable;

/**
 * Defines an aspect ratio
 */
public final class AspectRatio implements Serializable {
    private static final long serialVersionUID = 256L;
    
    private final Dimension2D m_dimension;

    /**
     * Constructs a Ratio based the width and height of a rectangle
     * 
     * @param width   the width
     * @param height  the height
     */
    public AspectRatio(int width, int height) {
        assert(height != 0);
        if (0 == height)
            throw new IllegalArgumentException("Height cannot be 0");
        
        m_dimension = new Dimension2D(width, height);
    }
    
    /**
     * Constructs a Ratio based the specified Dimension
     * 
     * @param dimension   the Dimension
     */
    public AspectRatio(final Dimension2D dimension) {
        assert(dimension != null);
        if (null == dimension)
            throw new IllegalArgumentException("Dimension cannot be null");
        
        // A shared Dimension2D may carry height 0 when assertions are off, so it is checked again
        // here.
        if (0 == dimension.getHeight())
            throw new IllegalArgumentException("Height cannot be 0");
        
        m_dimension = dimension;
    }


    /**
     * Get the width
     * @return the width
     */
    public int getWidth() {
        return m_dimension.getWidth();
    }
        
    /**
     * Get the height
     * @return the height
     */
    public int getHeight() {
        return m_dimension.getHeight();
    }
        
    
    /**
     * Get the ratio
     * @return the ratio
     */
    public double getRatio() {
        return (double)getWidth() / getHeight();
    }    
      
    /**
     * Tells whether or not the aspect ratio is wide screen or standard
     * @return true if wide screen
     */
    public boolean isWideScreen() {
        // Strictly greater than 4:3, so exactly 4:3 counts as standard.
        return getRatio() > (4d / 3);
    }
      
    /**
     * @see java.lang.Object#toString()
     */

    public String toString() {
        return m_dimension.toString();
    }    


    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */    
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        else if(obj instanceof AspectRatio){
            AspectRatio that = (AspectRatio)obj;
            // Compares the computed ratios, not the sides, so 16:9 equals 32:18 while toString
            // still shows different dimensions.
            return this.getRatio() == that.getRatio();
        }
        return false; 
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        int hashcode = 17;
        // The compound assignment narrows the double result back to int; equal ratios give equal
        // hashes, keeping hashCode consistent with equals.
        hashcode += 37 * this.getRatio();
        return hashcode;
    }    
    
}
