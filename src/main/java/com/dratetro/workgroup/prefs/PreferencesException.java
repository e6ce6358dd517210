package com.dratetro.workgroup.prefs;

import com.dratetro.workgroup.util.FrameworkException;

/**
 * An exception thrown when a preferences node or setting can't be made, found or accessed.
 */
public class PreferencesException extends FrameworkException
{
    public PreferencesException(String message)
    {
        super(message);
    }

    /**
     * Keeps the lower failure as the cause, so its stack trace survives the wrapping.
     */
    public PreferencesException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
