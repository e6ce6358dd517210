package com.dratetro.workgroup.diagnostics.logging;

import com.dratetro.workgroup.diagnostics.logging.resources.LoggingResources;

import java.util.logging.Level;

/**
 * {@link AvidLevel} is an extension of the {@link Level} class to add additional Avid specific log levels.
 */
public class AvidLevel extends Level
{
    private static final long serialVersionUID = 256L;

    /**
     * Just below Integer.MAX_VALUE, so it passes every level threshold except OFF.
     */
    public static final Level LOG_CFG = new AvidLevel( "LOG_CFG", 0x7FFFFFFE );
    /**
     * One above INFO, so a threshold of INFO lets TEST records through but WARNING does not.
     */
    public static final Level TEST = new AvidLevel( "TEST", INFO.intValue() + 1 );
    public static final Level INVALID_LEVEL = new AvidLevel( "INVALID_LEVEL", -0x7FFFFFFF );

    /**
     * {@link #AvidLevel(String, int)} is the only constructor to define our additional levels.
     * 
     * @param strName
     *            Level name
     * @param nValue
     *            Level value
     */
    private AvidLevel( String strName, int nValue )
    {
        super( strName, nValue, LoggingResources.NAME );
    }

    /**
     * Ensure levels are serializable and will match only these levels.
     * 
     * @return - One of the predefined levels above, or null if none matches.
     */
    private Object readResolve()
    {
        Object obj = null;

        if ( intValue() == LOG_CFG.intValue() )
        {
            obj = LOG_CFG;
        }
        else if ( intValue() == TEST.intValue() )
        {
            obj = TEST;
        }
        else if ( intValue() == INVALID_LEVEL.intValue() )
        {
            obj = INVALID_LEVEL;
        }

        return obj;
    }

}
