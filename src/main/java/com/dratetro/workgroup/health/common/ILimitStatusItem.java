/*
 * Warning and critical limits, read and set as strings, plus an int limit direction for a status
 * item.
 */
package com.dratetro.workgroup.health.common;

public interface ILimitStatusItem extends IStatusItem
{
    /**
     * Codes for getLimitDirection and setLimitDirection.
     */
    public static final int UNSPECIFIED_BOUND   = 0;
    public static final int UPPER_BOUND         = 1;
    public static final int LOWER_BOUND         = 2;
    
    public String getWarningLimitString();
    
    /**
     * The integer items shown keep the old limit and log a warning if the string does not parse as
     * an int.
     */
    public ILimitStatusItem setWarningLimit( String warningLimit );
    
    public String getCriticalLimitString();
    
    public ILimitStatusItem setCriticalLimit( String criticalLimit );
    
    public int  getLimitDirection();
    public void setLimitDirection( int limitDirection );    
}
