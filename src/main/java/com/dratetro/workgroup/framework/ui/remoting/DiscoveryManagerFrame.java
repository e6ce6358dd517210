/*
 * Shows a window holding one DiscoveryManagerPanel for a given DiscoveryManagement, and passes its
 * own disposal on to that panel. The constructor stores the discovery manager before initialize
 * builds the content pane, because the panel is created lazily from that field. main builds a
 * DefaultDiscoveryManager for the group named by a system property and shows the frame; if that
 * fails with an IOException, it reports the error in a dialog instead.
 */
package com.dratetro.workgroup.framework.ui.remoting;

import com.dratetro.workgroup.framework.ui.AlertFactory;
import com.dratetro.workgroup.remoting.DefaultDiscoveryManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;

import net.jini.discovery.DiscoveryManagement;

public class DiscoveryManagerFrame extends JFrame {

	private JPanel			jContentPane	= null;
	private JPanel			m_panelDiscMgr	= null;
	private DiscoveryManagement m_discMgr		= null;

	/**
	 * Leaves m_discMgr null, so the panel built by initialize gets a null discovery manager.
	 */
	DiscoveryManagerFrame() throws HeadlessException {
		super();
		initialize();
	}

	public DiscoveryManagerFrame(DiscoveryManagement discMgr, String title) throws HeadlessException {
		super(title);

		// Must be assigned before initialize(), since getM_panelDiscMgr passes this field to the
		// panel it creates.
		m_discMgr = discMgr;

		initialize();
		// initialize sets a default localized title, so the caller's title is applied again here
		// to replace it.
		setTitle(title);
	}

	public void dispose()
	{
		// Releases the panel's resources before the frame's own; the cast holds because
		// getM_panelDiscMgr only ever creates a DiscoveryManagerPanel.
		if (null != m_panelDiscMgr)
		{
			((DiscoveryManagerPanel)m_panelDiscMgr).dispose();
		}

		super.dispose();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private final void initialize() {
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setSize(789, 224);
		this.setContentPane(getJContentPane());
		this.setTitle(Messages.getString("DiscoveryManagerFrame.Title.Default")); //$NON-NLS-1$
	}
	
	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Built once: a single grid cell with weights of 1 and fill BOTH lets the panel grow with
		// the window inside an 8-pixel margin.
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			gridBagConstraints5.gridx = 0;
			gridBagConstraints5.gridy = 0;
			gridBagConstraints5.ipadx = 0;
			gridBagConstraints5.ipady = 0;
			gridBagConstraints5.insets = new Insets(8, 8, 8, 8);
			gridBagConstraints5.fill = GridBagConstraints.BOTH;
			gridBagConstraints5.weightx = 1.0D;
			gridBagConstraints5.weighty = 1.0D;
			jContentPane.add(getM_panelDiscMgr(), gridBagConstraints5);
		}
		return jContentPane;
	}

	/**
	 * This method initializes m_panelDiscMgr	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getM_panelDiscMgr() {
		if (m_panelDiscMgr == null) {
			m_panelDiscMgr = new DiscoveryManagerPanel(m_discMgr);
		}
		return m_panelDiscMgr;
	}
	
	public static void main(String[] args) {
		// The same group name is used as the only discovery group and as the window title.
		String					sGroup	= System.getProperty("com.dratetro.workgroup.group"); //$NON-NLS-1$

		try {
			DiscoveryManagement		discMgr;

			discMgr	= new DefaultDiscoveryManager(new String[] { sGroup }, null, null);
			DiscoveryManagerFrame	frame	= new DiscoveryManagerFrame(discMgr, sGroup);

			// Replaces the DISPOSE_ON_CLOSE set in initialize, so closing this standalone window
			// ends the program.
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setVisible(true);
		} catch (IOException e) {
			// No frame is shown in this case; the dialog has no parent because no window exists
			// yet.
			AlertFactory.showMessageDialog(null, Messages.getString("DiscoveryManagerFrame.Main.Failed.Message"), e, Messages.getString("DiscoveryManagerFrame.Main.Failed.Title"), 0); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

}
