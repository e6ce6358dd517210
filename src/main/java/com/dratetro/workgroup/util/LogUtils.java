package com.dratetro.workgroup.util;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogUtils
{
	private LogUtils(){ /* not instantiable */ }

	/**
	 *
	 * Set the logger to print all levels to the console only.
	 */
	public static void setForConsoleDebugging(Logger l)
	{
		// Log EVERYTHING!!!
		l.setLevel(Level.ALL);
		// Stops records from also reaching the root handlers, which would print them twice.
		l.setUseParentHandlers(false);			
		Handler h=new ConsoleHandler();
		h.setLevel(Level.ALL);
		// Each call adds another handler, so calling this twice on the same logger prints every
		// record twice.
		l.addHandler(h);
	}
	
	/**
	 * Set the "system" logger up for console debugging.
	 */
	public static void systemLoggerToConsole()
	{	
		setForConsoleDebugging(Logger.getLogger("system"));
	}
	
	// ***** Conveniences
	
	/**
	 * Convenience method for logging to "system".
	 */
	public static void logToSystem(Level lvl, String msg)
	{
		Logger l=Logger.getLogger("system");
		// The level check happens before the log call, so the call is skipped when the level is
		// off; the message string is still built by the caller.
		if(l.isLoggable(lvl))
			l.log(lvl, msg);
	}

	/**
	 * Same as Logger#log(Level,String), but performs the "isLoggable" check up-front.
	 */
	public static void log(Logger lgr, Level lvl, String msg)
	{
		if(lgr.isLoggable(lvl))
			lgr.log(lvl,msg);
	}

	/**
	 * Same as Logger#log(Level,String,Throwable), but performs the "isLoggable" check up-front.
	 */
	public static void log(Logger lgr, Level lvl, String msg, Exception e)
	{
		if(lgr.isLoggable(lvl))
			lgr.log(lvl,msg,e);
	}

}
