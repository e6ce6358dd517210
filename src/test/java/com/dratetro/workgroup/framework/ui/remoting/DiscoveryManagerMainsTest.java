package com.dratetro.workgroup.framework.ui.remoting;

import static com.dratetro.workgroup.testsupport.SwingComponents.find;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import com.dratetro.workgroup.remoting.setting.GroupLocatorsSetting;
import com.dratetro.workgroup.remoting.setting.LookupLocatorSetting;
import com.dratetro.workgroup.testsupport.LookupServer;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.core.lookup.ServiceItem;
import net.jini.discovery.LookupDiscoveryManager;
import net.jini.lookup.entry.Name;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Needs a display: run under xvfb-run. Starts a lookup service on loopback and records its locator
 * as the expected lookup service of its group in the system preferences, as a workgroup's setup
 * does, so that the mains find it by the group alone.
 */
class DiscoveryManagerMainsTest
{
	private LookupServer m_lus;

	@AfterEach
	void stop() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) if (w.isDisplayable()) w.dispose(); });
		if (m_lus != null)
		{
			GroupLocatorsSetting.getSystemCacheForGroup(m_lus.getGroup()).removeNode();
			m_lus.close();
		}
		System.clearProperty("com.dratetro.workgroup.group");
	}

	static <T> T waitFor(Callable<T> probe) throws Exception
	{
		for (int i = 0; i < 300; i++)
		{
			T value = onEventThread(probe);
			if (value != null)
				return value;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static <T> T onEventThread(Callable<T> c) throws Exception
	{
		final List<T> rv = new ArrayList<T>();
		SwingUtilities.invokeAndWait(() -> { try { rv.add(c.call()); } catch (Exception e) { rv.add(null); } });
		return rv.get(0);
	}

	static JFrame frameTitled(String title)
	{
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && title.equals(f.getTitle()))
				return (JFrame) f;
		return null;
	}

	private void startWorkgroup() throws Exception
	{
		m_lus = LookupServer.start();
		GroupLocatorsSetting.makeInstance(m_lus.getGroup(), new LookupLocatorSetting[] {
				LookupLocatorSetting.makeInstance(m_lus.getLocator(), true) }).write();
		System.setProperty("com.dratetro.workgroup.group", m_lus.getGroup());
	}

	@Test
	void frameListsTheGroupsLookupServiceAndItsServices() throws Exception
	{
		startWorkgroup();
		m_lus.getRegistrar().register(new ServiceItem(null, "a service", new Entry[] { new Name("a test service") }), Lease.FOREVER);
		SwingUtilities.invokeAndWait(() -> DiscoveryManagerFrame.main(new String[0]));
		JFrame frame = waitFor(() -> frameTitled(m_lus.getGroup()));

		JTable registrars = find(frame.getContentPane(), DiscoveryManagerRegistrarsTable.class).get(0);
		waitFor(() -> registrars.getRowCount() == 1 ? Boolean.TRUE : null);
		assertEquals("URL", onEventThread(() -> registrars.getColumnName(2)));
		assertEquals("localhost:" + m_lus.getPort(), onEventThread(() -> registrars.getValueAt(0, 2)));

		// the registrar's own services, in a window of their own
		SwingUtilities.invokeAndWait(() -> registrars.setRowSelectionInterval(0, 0));
		AbstractButton services = onEventThread(() -> {
			for (AbstractButton b : find(frame.getContentPane(), AbstractButton.class))
				if ("Services...".equals(b.getText()))
					return b;
			return null;
		});
		SwingUtilities.invokeAndWait(services::doClick);
		JFrame servicesFrame = waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && f instanceof ServiceRegistrarFrame)
					return (JFrame) f;
			return null;
		});
		assertTrue(servicesFrame.getTitle().contains(m_lus.getLocatorUrl()), servicesFrame.getTitle());
		JTable lookupCache = find(servicesFrame.getContentPane(), LookupCacheTable.class).get(0);
		waitFor(() -> {
			for (int row = 0; row < lookupCache.getRowCount(); row++)
				if ("a test service".equals(lookupCache.getValueAt(row, 0)))
					return Boolean.TRUE;
			return null;
		});
		assertEquals("Name", onEventThread(() -> lookupCache.getColumnName(0)));
	}

	@Test
	void statusIndicatorTurnsGoodWhenTheExpectedLookupServiceIsFound() throws Exception
	{
		startWorkgroup();
		SwingUtilities.invokeAndWait(() -> DiscoveryManagerStatusIndicator.main(new String[0]));
		DiscoveryManagerStatusIndicator indicator = waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && f instanceof JFrame)
					for (DiscoveryManagerStatusIndicator i : find(((JFrame) f).getContentPane(), DiscoveryManagerStatusIndicator.class))
						return i;
			return null;
		});
		AbstractButton button = find(indicator, AbstractButton.class).get(0);
		waitFor(() -> "All lookup services discovered".equals(button.getToolTipText()) ? Boolean.TRUE : null);

		// a click opens the discovery manager window
		SwingUtilities.invokeAndWait(button::doClick);
		assertNotNull(waitFor(() -> frameTitled("Lookup Services")));
	}

	@Test
	void expectedCheckboxOfARowCanBeUnticked() throws Exception
	{
		startWorkgroup();
		SwingUtilities.invokeAndWait(() -> DiscoveryManagerFrame.main(new String[0]));
		JFrame frame = waitFor(() -> frameTitled(m_lus.getGroup()));
		JTable registrars = find(frame.getContentPane(), DiscoveryManagerRegistrarsTable.class).get(0);
		waitFor(() -> registrars.getRowCount() == 1 ? Boolean.TRUE : null);
		assertEquals(Boolean.TRUE, onEventThread(() -> registrars.getValueAt(0, 1)));

		// the user clicks the ticked checkbox: the lookup service is no longer expected
		assertTrue(onEventThread(() -> registrars.editCellAt(0, 1)));
		SwingUtilities.invokeAndWait(((AbstractButton) registrars.getEditorComponent())::doClick);
		assertEquals(0, GroupLocatorsSetting.read(GroupLocatorsSetting.getSystemCacheForGroup(m_lus.getGroup())).getExpectedLocators().length);
	}

	@Test
	void registrarsTableChangesOnTheEventThreadWhenALookupServiceIsDiscovered() throws Exception
	{
		startWorkgroup();
		LookupDiscoveryManager discMgr = new LookupDiscoveryManager(new String[] { m_lus.getGroup() }, null, null);
		try
		{
			DiscoveryManagerRegistrarsTable registrars = onEventThread(() -> new DiscoveryManagerRegistrarsTable(discMgr));
			final List<Boolean> onEventThread = Collections.synchronizedList(new ArrayList<Boolean>());
			SwingUtilities.invokeAndWait(() -> registrars.getModel().addTableModelListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread())));

			discMgr.addLocators(new LookupLocator[] { m_lus.getLocator() });
			waitFor(() -> registrars.getRowCount() == 1 && registrars.getValueAt(0, 3) != null ? Boolean.TRUE : null);
			assertFalse(onEventThread.isEmpty());
			assertFalse(onEventThread.contains(Boolean.FALSE), onEventThread.toString());
		}
		finally
		{
			discMgr.terminate();
		}
	}
}
