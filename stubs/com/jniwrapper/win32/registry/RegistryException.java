/*
 * Stand-in for the JNIWrapper Windows registry library, which can't be had here (a Windows
 * host). An error of a registry operation.
 */
package com.jniwrapper.win32.registry;

public class RegistryException extends RuntimeException
{
    public RegistryException(String message)
    {
        super(message);
    }
}
