/*
 * Gives new SimpleDateFormat instances for two fixed patterns, with and without milliseconds. Each
 * call builds a fresh instance, so callers never share one mutable formatter.
 */
package com.dratetro.workgroup.framework.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 *  Centralizes Workgroup date formatting.
 */
public class WorkgroupDateFormat extends SimpleDateFormat {
    
    public static final String PATTERN = "yyyy.MM.dd HH:mm:ss:SSS";
    public static final String PATTERN_NO_MILLIS = "yyyy.MM.dd HH:mm:ss";

    /**
     * Private, so the class is used only through its static getters.
     */
    private WorkgroupDateFormat() { 
        assert(false); 
    }
    
    public static DateFormat getFormat() { 
        return new SimpleDateFormat(PATTERN); 
    }
    
    public static DateFormat getFormatNoMillis() {
        return new SimpleDateFormat(PATTERN_NO_MILLIS); 
    }
}
