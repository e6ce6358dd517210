package com.dratetro.workgroup.framework.ui.login;

import static com.dratetro.workgroup.testsupport.SwingComponents.find;
import static com.dratetro.workgroup.testsupport.SwingComponents.button;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.jini.discovery.LookupDiscoveryManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Needs a display: run under xvfb-run.
 */
class SelectWorkgroupDialogTest
{
	@AfterEach
	void forgetWorkgroup()
	{
		SelectWorkgroupSettings.setRememberWorkgroup(false);
		SelectWorkgroupSettings.setWorkgroup("");
	}

	@Test
	void chosenWorkgroupIsRememberedAndThenUsedWithoutAsking() throws Exception
	{
		SelectWorkgroupSettings.setRememberWorkgroup(false);
		final AtomicReference<SelectWorkgroupDialog> result = new AtomicReference<SelectWorkgroupDialog>();
		SwingUtilities.invokeLater(() -> result.set(SelectWorkgroupDialog.showDialog()));

		SelectWorkgroupDialog dialog = shownDialog();
		assertEquals("Select Workgroup...", dialog.getTitle());
		Container content = dialog.getContentPane();
		assertEquals("Workgroup", find(content, JLabel.class).get(0).getText());
		JCheckBox remember = find(content, JCheckBox.class).get(0);
		assertEquals("Always select and use this workgroup", remember.getText());
		button(content, "Cancel");

		JComboBox<?> workgroups = find(content, JComboBox.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			workgroups.setSelectedItem("a test workgroup");
			remember.setSelected(true);
			button(content, "Select").doClick();
		});
		assertTrue(answered(result).getWorkgroupSelected());
		assertEquals("a test workgroup", result.get().getWorkgroup());
		assertEquals("a test workgroup", SelectWorkgroupSettings.getWorkgroup());
		assertTrue(SelectWorkgroupSettings.getRememberWorkgroup());

		// remembered: no dialog, the stored workgroup is taken at once
		final AtomicReference<SelectWorkgroupDialog> again = new AtomicReference<SelectWorkgroupDialog>();
		SwingUtilities.invokeAndWait(() -> again.set(SelectWorkgroupDialog.showDialog()));
		assertFalse(again.get().isShowing());
		assertTrue(again.get().getWorkgroupSelected());
		assertEquals("a test workgroup", again.get().getWorkgroup());
	}

	@Test
	void rememberWithNoStoredWorkgroupStillAsks() throws Exception
	{
		SelectWorkgroupSettings.setWorkgroup("");
		SelectWorkgroupSettings.setRememberWorkgroup(true);
		final AtomicReference<SelectWorkgroupDialog> result = new AtomicReference<SelectWorkgroupDialog>();
		SwingUtilities.invokeLater(() -> result.set(SelectWorkgroupDialog.showDialog()));

		SelectWorkgroupDialog dialog = shownDialog();
		SwingUtilities.invokeAndWait(() -> button(dialog.getContentPane(), "Cancel").doClick());
		assertFalse(answered(result).getWorkgroupSelected());
	}

	@Test
	void closingTheWindowStopsDiscovery() throws Exception
	{
		SelectWorkgroupSettings.setRememberWorkgroup(false);
		final AtomicReference<SelectWorkgroupDialog> result = new AtomicReference<SelectWorkgroupDialog>();
		SwingUtilities.invokeLater(() -> result.set(SelectWorkgroupDialog.showDialog()));

		SelectWorkgroupDialog dialog = shownDialog();
		SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		assertFalse(answered(result).getWorkgroupSelected());

		Field ldm = SelectWorkgroupDialog.class.getDeclaredField("m_ldm");
		ldm.setAccessible(true);
		assertThrows(IllegalStateException.class, ((LookupDiscoveryManager) ldm.get(dialog))::getGroups);
	}

	/** Waits for showDialog to return its dialog. */
	private static SelectWorkgroupDialog answered(AtomicReference<SelectWorkgroupDialog> result) throws InterruptedException
	{
		for (int i = 0; i < 200 && result.get() == null; i++)
			Thread.sleep(25);
		return result.get();
	}

	/** Waits for the dialog that showDialog shows. */
	private static SelectWorkgroupDialog shownDialog() throws InterruptedException
	{
		SelectWorkgroupDialog dialog = null;
		for (int i = 0; i < 200 && dialog == null; i++)
		{
			for (Window w : Window.getWindows())
				if (w instanceof SelectWorkgroupDialog && w.isShowing())
					dialog = (SelectWorkgroupDialog) w;
			Thread.sleep(25);
		}
		assertNotNull(dialog);
		return dialog;
	}
}
