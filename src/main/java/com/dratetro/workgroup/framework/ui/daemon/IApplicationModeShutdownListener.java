package com.dratetro.workgroup.framework.ui.daemon;

/**
 * Allows a caller to register for notification when the
 * DaemonInApplicationModeDialog is being quit, either with the [QUIT]
 * button or by closing the window.
 * <P>
 * This interface allows the client to optionally prompt the user and
 * cancel the shutdown by returning false.
 */
public interface IApplicationModeShutdownListener
{

	/**
	 * Called on the thread that handles the quit or close action. Return false to keep the
	 * application running.
	 */
	public boolean onApplicationModeShutdown();
	
}
