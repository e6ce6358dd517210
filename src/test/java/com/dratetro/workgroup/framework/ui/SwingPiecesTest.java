package com.dratetro.workgroup.framework.ui;

import static com.dratetro.workgroup.testsupport.SwingComponents.find;
import static com.dratetro.workgroup.testsupport.SwingComponents.button;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Needs a display: run under xvfb-run.
 */
class SwingPiecesTest
{
	@AfterEach
	void closeWindows() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) if (w.isDisplayable()) w.dispose(); });
	}

	static JDialog waitForDialog(String title) throws InterruptedException
	{
		for (int i = 0; i < 200; i++)
		{
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					return (JDialog) w;
			Thread.sleep(25);
		}
		throw new AssertionError("no dialog " + title);
	}

	@Test
	void alertShowsErrorPaneWithSupportInformation() throws Exception
	{
		SwingUtilities.invokeLater(() -> AlertFactory.showMessageDialog(null, "The lookup service could not be reached.",
				new IOException("connection refused"), "Services", JOptionPane.ERROR_MESSAGE));
		JDialog alert = waitForDialog("Services");
		ErrorPane pane = find(alert.getContentPane(), ErrorPane.class).get(0);
		AbstractButton support = button(pane, "Support Information...");
		assertEquals("Show the details of this error to pass on to support", support.getToolTipText());

		SwingUtilities.invokeLater(support::doClick);
		JDialog details = waitForDialog("Support Information");
		JTabbedPane tabs = find(details.getContentPane(), JTabbedPane.class).get(0);
		assertEquals("Summary", tabs.getTitleAt(0));
		assertEquals("Exception", tabs.getTitleAt(2));
		assertEquals("Copy", button(details.getContentPane(), "Copy").getText());
	}

	@Test
	void datePickerReportsTheChosenDay() throws Exception
	{
		final List<Calendar> chosen = new ArrayList<Calendar>();
		SwingUtilities.invokeAndWait(() -> {
			DatePicker picker = new DatePicker();
			picker.setListener(new DatePicker.Listener() {
				public void dateChosen(Calendar date) { chosen.add(date); }
			});
			button(picker, ">").doClick();
			button(picker, "15").doClick();
		});
		Calendar nextMonth = Calendar.getInstance();
		nextMonth.set(Calendar.DAY_OF_MONTH, 1);
		nextMonth.add(Calendar.MONTH, 1);
		assertEquals(1, chosen.size());
		assertEquals(nextMonth.get(Calendar.MONTH), chosen.get(0).get(Calendar.MONTH));
		assertEquals(15, chosen.get(0).get(Calendar.DAY_OF_MONTH));
		assertEquals(0, chosen.get(0).get(Calendar.HOUR_OF_DAY));
	}

	@Test
	void taskbarDialogWithoutParentIsBuilt() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> assertTrue(new TaskbarDialog(null).isModal()));
	}

	@Test
	void taskbarDialogClosedWithItsCloseButtonHidesTheOwnerFrame() throws Exception
	{
		final AtomicReference<JFrame> owner = new AtomicReference<JFrame>();
		final AtomicReference<TaskbarDialog> dialog = new AtomicReference<TaskbarDialog>();
		SwingUtilities.invokeAndWait(() -> {
			owner.set(new JFrame());
			dialog.set(new TaskbarDialog(owner.get()));
			dialog.get().setTitle("Taskbar");
		});
		SwingUtilities.invokeLater(() -> dialog.get().setVisible(true));
		waitForDialog("Taskbar");
		for (int i = 0; i < 200 && !owner.get().isVisible(); i++)
			Thread.sleep(25);
		assertTrue(owner.get().isVisible());

		SwingUtilities.invokeAndWait(() -> dialog.get().dispatchEvent(new WindowEvent(dialog.get(), WindowEvent.WINDOW_CLOSING)));
		for (int i = 0; i < 200 && owner.get().isVisible(); i++)
			Thread.sleep(25);
		assertFalse(dialog.get().isVisible());
		assertFalse(owner.get().isVisible());
	}
}
