/*
 * Opens a window listing every service known to one lookup service. The registrar's locator feeds
 * a LookupLocatorDiscovery, which feeds a ServiceDiscoveryManager whose lookup cache is shown in a
 * LookupCachePanel. dispose releases the panel, then both discovery managers, before closing the
 * frame.
 */
package com.dratetro.workgroup.framework.ui.remoting;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.LookupLocatorDiscovery;
import net.jini.lookup.LookupCache;
import net.jini.lookup.ServiceDiscoveryManager;

public class ServiceRegistrarFrame extends JFrame
{
	private JPanel jContentPane = null;
	private ServiceRegistrar m_registrar = null;
	private LookupLocatorDiscovery m_discMgr = null;
	private ServiceDiscoveryManager m_svcDiscMgr = null;
	private LookupCache m_lookupCache = null;
	private JPanel m_panelLookupCache = null;

	/**
	 * This is the default constructor
	 */
	public ServiceRegistrarFrame() throws HeadlessException 
	{
		// Without a registrar no cache exists, and the content is an empty placeholder panel.
		super();
		initialize();
	}
	
	public ServiceRegistrarFrame(ServiceRegistrar registrar) throws IOException 
	{
		m_registrar = registrar;
		LookupLocator locator = m_registrar.getLocator();
		m_discMgr = new LookupLocatorDiscovery(new LookupLocator[]{ locator });
		m_svcDiscMgr = new ServiceDiscoveryManager(m_discMgr, null);
		// The all-null template matches any service; the two null arguments leave the cache
		// without a filter and without an initial listener.
		m_lookupCache = m_svcDiscMgr.createLookupCache(new ServiceTemplate(null, null, null), null, null);
		// initialize must follow cache creation, because the content panel is built once and
		// checks m_lookupCache at that moment; the locator then replaces the default title.
		initialize();
		setTitle(m_registrar.getLocator().toString());
	}
	
	public void dispose()
	{
		if(null != m_panelLookupCache && m_panelLookupCache instanceof LookupCachePanel)
		{
			((LookupCachePanel)m_panelLookupCache).dispose();
		}
		if(null != m_svcDiscMgr)
		{
			// The service discovery manager is stopped before the locator discovery it was built
			// on.
			m_svcDiscMgr.terminate();
		}
		if(null != m_discMgr)
		{
			m_discMgr.terminate();
		}
		super.dispose();
	}

	/**
	 * This method initializes this
	 */
	private final void initialize()
	{
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.setSize(LookupCachePanel.PREFERRED_SIZE);
        this.setContentPane(getJContentPane());
        this.setTitle(Messages.getString("ServiceRegistrarFrame.DefaultTitle")); //$NON-NLS-1$
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane()
	{
		if (jContentPane == null)
		{
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.fill = GridBagConstraints.BOTH;
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.gridy = 0;
			gridBagConstraints3.weightx = 1.0;
			gridBagConstraints3.weighty = 1.0;
			jContentPane.add(getM_panelLookupCache(), gridBagConstraints3);
		}
		return jContentPane;
	}

	/**
	 * This method initializes m_panelLookupCache
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getM_panelLookupCache()
	{
		if (m_panelLookupCache == null)
		{
			// Built lazily once; a null cache yields a plain panel, which dispose skips.
			m_panelLookupCache = (null == m_lookupCache) ? new JPanel() : new LookupCachePanel(m_lookupCache);
		}
		return m_panelLookupCache;
	}
}
