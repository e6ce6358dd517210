package com.dratetro.workgroup.util;

import java.util.Date;

/**
 * Provides a high resolution timer.  
 */
public class HiResTimer
{
    static {
        // The class fails to load if the native library cannot be found on java.library.path.
        System.loadLibrary("wgframework");
    }
        
    /**
	 * Check if the high res timer is supported on this platform.
	 * @return True if the high resolution timer was detected on this platform.
	 */
	public native boolean isHighResTimerAvailable();

	/**
     * Start the timer and return a start time in milliseconds.
     * @return Clock time when timer was started, ms.
     */
    public native double startTiming();
    
    /**
     * Get the time elapsed since the given start time.
     * @param dStartTime - return value from startTiming()
     * @return Elapsed time, milliseconds
     */
    public native double endTiming(double dStartTime);

	/**
	 * Zero means "not started", and end() relies on that sentinel.
	 */
	protected double m_timerStart = 0;
    
	public void start()
	{
		try {
		    // When the high-resolution timer is reported as unavailable, nothing is recorded, and
		    // end() then returns 0.
		    if( isHighResTimerAvailable() )
		    {
		        m_timerStart = startTiming();
		    }
		} catch (Throwable th) {
		    // A native failure falls back to wall-clock milliseconds, so end() is comparable only
		    // when it also falls back.
		    m_timerStart = (new Date()).getTime();
		}
	}
	
	public double end()
	{
	    // Ensure somebody called start().  If they didn't, return 0.
	    if( m_timerStart == 0 )
	    {
	        return 0;
	    }
	    
		try {
		    if( isHighResTimerAvailable() )
		    {
		        return endTiming(m_timerStart);
		    }
		    else
		    {
		        // -1 tells the caller that no high-resolution measurement was possible.
		        return -1;
		    }
		} catch (Throwable th) {
		    // The native timer failed; use the less accurate Java timer instead.
		    return (new Date()).getTime() - m_timerStart;
		}
	}
    
    public static void main(String[] args)
    throws Exception
    {
        HiResTimer timer = new HiResTimer();
        
        // test availability
        double dStart = 0;
        double dEnd = 0;
        
        if( timer.isHighResTimerAvailable() )
        {
            System.out.println("high res timer is available");
        }
        else
        {
            System.out.println("high res timer is not available");
        }

        // Calculate the granularity
        dStart = timer.startTiming();
        dEnd = timer.endTiming(dStart);
        System.out.println("granularity of hi-res timer is " + dEnd*1000.0 + " microseconds");
        
        // test for 1 second
        dStart = timer.startTiming();
        Thread.sleep(1000);
        System.out.println("timer test=" + timer.endTiming(dStart) + " milliseconds (should be around 1000)");

        // test for 2 seconds
        dStart = timer.startTiming();
        Thread.sleep(2000);
        System.out.println("timer test=" + timer.endTiming(dStart) + " milliseconds (should be around 2000)");
    }
    
}
