/*
 * Holds license timing intervals in milliseconds, built up from a one-second base of 1000.
 */
package com.dratetro.workgroup.license.service.common;

public class LicenseConstants {

    private static final long SECONDS = 1000;
    private static final long MINUTES = 60 * SECONDS;
     
    /**
     * 3 × 60 × 1000 gives 180000 ms; EXPIRE_TIME below is likewise 600000 ms.
     */
    public final static long RENEWAL_TIME = 3 * MINUTES; 			// in millisec
    public final static long EXPIRE_TIME = 10 * MINUTES;				// in millisec

}
