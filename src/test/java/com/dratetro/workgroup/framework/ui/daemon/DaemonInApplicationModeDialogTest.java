package com.dratetro.workgroup.framework.ui.daemon;

import static com.dratetro.workgroup.testsupport.SwingComponents.find;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Needs a display: run under xvfb-run. A QUIT that no listener vetoes ends the process
 * (System.exit), so the window is only ever asked to quit with a vetoing listener here.
 */
class DaemonInApplicationModeDialogTest
{
	@Test
	void mainShowsTheServiceWindowUntilQuit() throws Exception
	{
		// main blocks in show() until the window is quit
		Thread mainThread = new Thread(() -> DaemonInApplicationModeDialog.main(new String[0]));
		// Daemon, so the main left blocked in show() does not keep the JVM alive after the tests.
		mainThread.setDaemon(true);
		mainThread.start();

		DaemonInApplicationModeDialog dialog = null;
		// Polls up to 200 × 25 ms = 5 s for the window to show.
		for (int i = 0; i < 200 && dialog == null; i++)
		{
			for (Frame f : Frame.getFrames())
				if (f instanceof DaemonInApplicationModeDialog && f.isShowing())
					dialog = (DaemonInApplicationModeDialog) f;
			Thread.sleep(25);
		}
		assertNotNull(dialog);
		assertEquals("Test DaemonInApplicationModeDialog", dialog.getTitle());
		assertTrue(find(dialog.getContentPane(), JTextArea.class).get(0).getText()
				.startsWith("The Test DaemonInApplicationModeDialog is running.  Press [QUIT] to shut down the service."));
		assertEquals(1, find(dialog.getContentPane(), JCheckBox.class).size());

		List<String> buttons = new ArrayList<String>();
		AbstractButton quit = null;
		for (AbstractButton b : find(dialog.getContentPane(), AbstractButton.class))
		{
			buttons.add(b.getText());
			if ("QUIT".equals(b.getText()))
				quit = b;
		}
		// the buttons added last come first, ahead of Configure and QUIT
		assertTrue(buttons.containsAll(List.of("Test2", "Test1", "Configure", "QUIT")), buttons.toString());
		// Order matters, not just presence: Test2 comes before Test1, which comes before
		// Configure.
		assertTrue(buttons.indexOf("Test2") < buttons.indexOf("Test1") && buttons.indexOf("Test1") < buttons.indexOf("Configure"));

		final AtomicInteger asked = new AtomicInteger();
		// Returning false vetoes the quit. Without a veto, QUIT would end the whole test process.
		dialog.addApplicationModeShutdownListener(() -> { asked.incrementAndGet(); return false; });
		SwingUtilities.invokeAndWait(quit::doClick);
		// The listener was asked exactly once, and the veto left the window up and main still
		// blocked.
		assertEquals(1, asked.get());
		assertTrue(dialog.isShowing());
		assertTrue(mainThread.isAlive());
		final DaemonInApplicationModeDialog shown = dialog;
		// Hidden on the event thread so the window does not outlive the test.
		SwingUtilities.invokeAndWait(() -> shown.setVisible(false));
	}
}
