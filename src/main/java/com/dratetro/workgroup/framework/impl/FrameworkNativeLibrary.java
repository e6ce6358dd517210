package com.dratetro.workgroup.framework.impl;

/**
 * Loads the framework's native library (wgframework) that the classes with native methods need.
 */
public final class FrameworkNativeLibrary
{
	private static final String LIBRARY_NAME = "wgframework";

	private FrameworkNativeLibrary()
	{
	}

	/**
	 * Loads the library from java.library.path.
	 *
	 * @exception UnsatisfiedLinkError if the library is absent
	 */
	public static void load() throws UnsatisfiedLinkError
	{
		// The name maps per platform, e.g. libwgframework.so on Linux and wgframework.dll on
		// Windows.
		System.loadLibrary(LIBRARY_NAME);
	}
}
