/*
 * Shows the discovery groups of a DiscoveryManagement and a table of discovered lookup registrars,
 * with Refresh and Services buttons. The constructor creates a facade over the manager and calls
 * initialize to lay out the components. It then calls initializeGroups to fill the read-only
 * groups field, which only exists after initialize has run. Selecting rows in the table enables
 * the Services button, which opens one ServiceRegistrarFrame for each selected registrar.
 * Refreshing, selection and disposal act only when the table is a DiscoveryManagerRegistrarsTable,
 * which happens only when a non-null discovery manager was supplied.
 */
package com.dratetro.workgroup.framework.ui.remoting;

import com.dratetro.workgroup.framework.ui.AlertFactory;
import com.dratetro.workgroup.remoting.DiscoveryManagerFacade;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.jini.core.lookup.ServiceRegistrar;
import net.jini.discovery.DiscoveryManagement;

public class DiscoveryManagerPanel extends JPanel {

	private JPanel			jPanel			= null;
	private JLabel			jLabel			= null;
	private JTextField		m_tfGroups		= null;
	private DiscoveryManagement m_discMgr		= null;
	private DiscoveryManagerFacade m_discMgrFacade = null;
	private JTable			m_tableRegistrars	= null;
	private JScrollPane		jScrollPane		= null;

	private JPanel			jPanel1			= null;
	private JButton			m_btnRefresh	= null;
	private JButton			m_btnServices	= null;
	/**
	 * This is the default constructor
	 */
	DiscoveryManagerPanel() {
		super();

		initialize();
	}

	public DiscoveryManagerPanel(DiscoveryManagement discMgr) {
		super();

		m_discMgr = discMgr;
		m_discMgrFacade = new DiscoveryManagerFacade(discMgr);

		initialize();
		// Has to follow initialize, because it writes into m_tfGroups, which initialize creates.
		initializeGroups();
	}

	public void dispose()
	{
		// Only a DiscoveryManagerRegistrarsTable has anything to release; a plain JTable is left
		// as is.
		if (m_tableRegistrars instanceof DiscoveryManagerRegistrarsTable)
		{
			((DiscoveryManagerRegistrarsTable)m_tableRegistrars).dispose();
		}
	}

	private final void initialize() {
		GridBagConstraints	gridBagConstraints1	= new GridBagConstraints();
		GridBagConstraints	gridBagConstraints6	= new GridBagConstraints();
		GridBagConstraints	gridBagConstraints4	= new GridBagConstraints();

		this.setLayout(new GridBagLayout());
		this.setSize(604, 149);
		this.setPreferredSize(new Dimension(650, 150));
		// Row 0 spans both columns with an 8-pixel gap below it. In row 1, the scroll pane in
		// column 0 takes all spare space, and the button column sits in column 1 at its natural
		// size, anchored to the top.
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 0;
		gridBagConstraints4.ipadx = 0;
		gridBagConstraints4.ipady = 0;
		gridBagConstraints4.insets = new java.awt.Insets(0, 0, 8, 0);
		gridBagConstraints4.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints4.gridwidth = 2;
		gridBagConstraints6.weightx = 1.0D;
		gridBagConstraints6.weighty = 1.0D;
		gridBagConstraints6.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.gridy = 1;
		gridBagConstraints6.insets = new java.awt.Insets(0, 0, 0, 0);
		gridBagConstraints1.fill = java.awt.GridBagConstraints.NONE;
		gridBagConstraints1.gridheight = 1;
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTH;
		gridBagConstraints1.insets = new java.awt.Insets(0, 4, 0, 0);
		add(getJPanel(), gridBagConstraints4);
		add(getJScrollPane(), gridBagConstraints6);
		add(getJPanel1(), gridBagConstraints1);
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			jLabel = new JLabel();
			GridBagConstraints	gridBagConstraints2	= new GridBagConstraints();
			GridBagConstraints	gridBagConstraints3	= new GridBagConstraints();
			jPanel = new JPanel();
			jPanel.setLayout(new GridBagLayout());
			jLabel.setText(Messages.getString("DiscoveryManagerPanel.DiscoveryGroups.Label")); //$NON-NLS-1$
			jLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.gridy = 0;
			gridBagConstraints2.ipadx = 0;
			gridBagConstraints2.ipady = 0;
			gridBagConstraints2.insets = new java.awt.Insets(0, 0, 0, 4);
			gridBagConstraints3.gridx = 1;
			gridBagConstraints3.gridy = 0;
			gridBagConstraints3.weightx = 1.0D;
			gridBagConstraints3.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gridBagConstraints3.ipadx = 0;
			gridBagConstraints3.ipady = 0;
			gridBagConstraints3.insets = new java.awt.Insets(0, 4, 0, 0);
			jPanel.add(jLabel, gridBagConstraints2);
			jPanel.add(getM_tfGroups(), gridBagConstraints3);
		}
		return jPanel;
	}

	/**
	 * This method initializes m_tfGroups	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getM_tfGroups() {
		if (m_tfGroups == null) {
			m_tfGroups = new JTextField();
			m_tfGroups.setToolTipText(Messages.getString("DiscoveryManagerPanel.DiscoveryGroups.ToolTip")); //$NON-NLS-1$
			m_tfGroups.setColumns(4);
			// Read-only; its text is set only by initializeGroups.
			m_tfGroups.setEditable(false);
		}
		return m_tfGroups;
	}

	private final void initializeGroups()
	{
		String[]		groups;
		int 			i;
		StringBuffer 	sGroupsBuffer = new StringBuffer();
		// get the group list from the facade and join it with the separator

		groups	= m_discMgrFacade.getGroups();
		// A null group array leaves the field empty, and so does an empty array. For groups {"a",
		// "b"} the loop appends "a", then the separator, then "b", because the separator goes
		// before every element except the first.
		if (null != groups)
		{
			for (i = 0; i < groups.length; i++)
			{
				if (0 != i)
				{
					sGroupsBuffer.append(Messages.getString("DiscoveryManagerPanel.Groups.Separator")); //$NON-NLS-1$
				}

				sGroupsBuffer.append(groups[i]);
			}
		}

		m_tfGroups.setText(sGroupsBuffer.toString());
	}
	
	/**
	 * This method initializes m_tableRegistrars	
	 * 	
	 * @return javax.swing.JTable	
	 */
	private JTable getM_tableRegistrars() {
		if (m_tableRegistrars == null) {
			// A registrars table needs a discovery manager to read from; without one an empty
			// JTable fills the same place.
			m_tableRegistrars = (null == m_discMgr)
							? new JTable()
							: new DiscoveryManagerRegistrarsTable(m_discMgr);

			ListSelectionModel listSelModel = m_tableRegistrars.getSelectionModel();
			if (null != listSelModel)
			{
				listSelModel.addListSelectionListener(
						new ListSelectionListener()
						{
							public void valueChanged(ListSelectionEvent e) {
								// Every selection event, including intermediate ones fired while
								// the user is still dragging, re-checks whether Services can be
								// enabled.
								doSelectionChanged();
							}
						});
			}
		}

		return m_tableRegistrars;
	}

	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(getM_tableRegistrars());
		}
		return jScrollPane;
	}

	/**
	 * This method initializes jPanel1	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel1() {
		if (jPanel1 == null) {
			GridLayout	gridLayout2	= new GridLayout();
			jPanel1 = new JPanel();
			jPanel1.setLayout(gridLayout2);
			gridLayout2.setColumns(1);
			gridLayout2.setVgap(5);
			// With zero rows and one column, GridLayout adds a row for each button, so the buttons
			// stack vertically with a 5-pixel gap.
			gridLayout2.setRows(0);
			jPanel1.add(getM_btnRefresh(), null);
			jPanel1.add(getM_btnServices(), null);
		}
		return jPanel1;
	}

	private JButton getM_btnRefresh() {
		if (m_btnRefresh == null) {
			m_btnRefresh = new JButton();

			m_btnRefresh.setText(Messages.getString("DiscoveryManagerPanel.Button.Refresh.Title")); //$NON-NLS-1$
			m_btnRefresh.setToolTipText(Messages.getString("DiscoveryManagerPanel.Button.Refresh.ToolTip")); //$NON-NLS-1$
			m_btnRefresh.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// On a plain JTable the Refresh button does nothing.
					if (m_tableRegistrars instanceof DiscoveryManagerRegistrarsTable)
					{
						((DiscoveryManagerRegistrarsTable)m_tableRegistrars).refresh();
					}
				}
			});
		}
		return m_btnRefresh;
	}

	private JButton getM_btnServices() {
		if (m_btnServices == null) {
			m_btnServices = new JButton();

			m_btnServices.setText(Messages.getString("DiscoveryManagerPanel.Button.Services.Title")); //$NON-NLS-1$
			m_btnServices.setToolTipText(Messages.getString("DiscoveryManagerPanel.Button.Services.ToolTip")); //$NON-NLS-1$
			// Starts disabled and is enabled only by doSelectionChanged once at least one
			// registrar is selected.
			m_btnServices.setEnabled(false);

			m_btnServices.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showServicesWindows();
				}
			});
		}
		return m_btnServices;
	}

	private void doSelectionChanged()
	{
		boolean bCanGetServices = false;

		// With a plain JTable the button stays disabled. showServicesWindows casts without
		// checking, and it can be reached only through this button.
		if (m_tableRegistrars instanceof DiscoveryManagerRegistrarsTable)
		{
			ServiceRegistrar[]	selRegistrars;

			selRegistrars	= ((DiscoveryManagerRegistrarsTable)m_tableRegistrars).getSelectedRegistrars();
			bCanGetServices = 0 < selRegistrars.length;
		}

		m_btnServices.setEnabled(bCanGetServices);
	}
	
	private void showServicesWindows()
	{
		int					i;
		ServiceRegistrar[]	registrars;

		registrars	= ((DiscoveryManagerRegistrarsTable)m_tableRegistrars).getSelectedRegistrars();
		// Opens one frame per selected registrar. Failures are caught inside showServicesWindow,
		// so one registrar that fails does not stop the frames for the others.
		for (i = 0; i < registrars.length; i++)
		{
			showServicesWindow(registrars[i]);
		}
	}
	
	private void showServicesWindow(ServiceRegistrar registrar)
	{
		try {
			ServiceRegistrarFrame		frame;

			// create a new frame for the given registrar
			frame = new ServiceRegistrarFrame(registrar);
			frame.setVisible(true);
		} catch (RemoteException e) {
			// RemoteException extends IOException, so it has to be caught first to get its own
			// remote-failure message.
			AlertFactory.showMessageDialog(this, Messages.getString("DiscoveryManagerPanel.Button.Services.Error.Remote.Message"), e, Messages.getString("DiscoveryManagerPanel.Button.Services.Error.Remote.Title"), 0); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			AlertFactory.showMessageDialog(this, Messages.getString("DiscoveryManagerPanel.Button.Services.Error.IOException.Message"), e, Messages.getString("DiscoveryManagerPanel.Button.Services.Error.IOException.Title"), 0); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
