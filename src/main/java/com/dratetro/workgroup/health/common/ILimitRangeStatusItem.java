/*
 * Adds low and high limits, read and set as strings, to a limit status item; setters return the
 * item.
 */
package com.dratetro.workgroup.health.common;

public interface ILimitRangeStatusItem extends ILimitStatusItem
{
    public String getLoLimitString();
    
    public ILimitRangeStatusItem setLoLimit( String loLimit );
    
    public String getHiLimitString();
    
    public ILimitRangeStatusItem setHiLimit( String hiLimit );
}
