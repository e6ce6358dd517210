/*
 * Shows a modal dialog where the user picks a workgroup from an editable combo box that lookup
 * discovery fills, and can choose to have that choice remembered. Construction reads the stored
 * choice from SelectWorkgroupSettings and the local daemon's first group. It then queues the
 * stored entry for the combo box and starts a LookupDiscoveryManager for all groups.
 * WorkgroupDiscovery results reach the combo box through addGroupsToWorkgroupComboBox on the Swing
 * event thread. Select, Cancel and the window close button each terminate discovery and dispose
 * the dialog. Because the dialog is modal, callers read getWorkgroupSelected, getWorkgroup and
 * isLocalWorkgroup after show returns.
 */
package com.dratetro.workgroup.framework.ui.login;

import com.dratetro.workgroup.discovery.WorkgroupDiscovery;
import com.dratetro.workgroup.discovery.WorkgroupID;
import com.dratetro.workgroup.framework.ui.TaskbarDialog;
import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.remoting.setting.GroupsSetting;
import com.dratetro.workgroup.ui.LookAndFeelSetup;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryGroupManagement;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.LookupDiscoveryManager;

public class SelectWorkgroupDialog extends TaskbarDialog
{
	private static Logger s_logger = Logger.getLogger(SelectWorkgroupDialog.class.toString());
	
	private JPanel jContentPane = null;

	// interfaces to obtain result
	public boolean getWorkgroupSelected()
	{
		// Becomes true only in onSelect or in the remembered-workgroup branch of show; Cancel and
		// the close button leave it false.
		return m_workgroupSelected;
	}
	
	/**
	 * Before onSelect this holds the stored name from initialize, so a caller gets the remembered
	 * workgroup when show skipped the dialog.
	 */
	public String getWorkgroup()
	{
		// cope if m_wkgrpID is null
		return (null != m_wkgrpID) ? m_wkgrpID.getWorkgroupName() : null;
	}

	/**
	 * Compares the chosen ID with the local daemon's ID read in initialize; it is false whenever
	 * that local ID could not be read.
	 */
	public boolean isLocalWorkgroup()
	{		
		return ((m_localWkgrpID!= null) && m_wkgrpID.equals(m_localWkgrpID));
	}

	private boolean m_workgroupSelected = false;
	private JButton m_selectButton = null;
	private JButton m_cancelButton = null;
	private JPanel jPanel2;
	private JPanel jPanel1;
	private JCheckBox m_rememberWorkgroupCheckbox;
	private JComboBox m_workgroupComboBox;
	private JLabel m_workgroupLabel;
	
	// discovery
	private LookupDiscoveryManager m_ldm;
	
	/**
	 * Set from settings in initialize and replaced by the combo box choice in onSelect.
	 */
	private WorkgroupID m_wkgrpID;
	// workgroup ID of the local daemon, or null if it could not be determined
	private WorkgroupID m_localWkgrpID;
	
	/**
	 * Centres the dialog on the screen; show blocks until dispose because the dialog is modal,
	 * unless the remembered-workgroup branch of show applies, and the dialog is returned so its
	 * results can be read.
	 */
	public static SelectWorkgroupDialog showDialog()
	{
		SelectWorkgroupDialog dlg = new SelectWorkgroupDialog();
		dlg.setLocationRelativeTo(null);
		
		dlg.show();
		return (dlg);
	}

	private SelectWorkgroupDialog()
	{
		super(new JFrame());
		initialize();
	}
	
	
	private void initialize()
	{
		this.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
		// The window close button disposes the dialog without onCancel, so discovery is stopped here.
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				terminateDiscovery();
			}
		});
		this.setBounds(29, 59, 416, 125);

		this.setTitle("Select Workgroup...");
		this.setName("SelectWorkgroupDialog");
		this.setModal(true);
		this.setContentPane(getJContentPane());

		try
		{
			LookAndFeelSetup.getInstance().install();
		}
		catch (PreferencesException e)
		{
			s_logger.warning("Could not set Look&Feel.  Details: " + e);
		}
		
		// readSettings returns an empty string when nothing was saved, so an empty name counts as
		// no remembered workgroup and leaves m_wkgrpID null.
		if((SelectWorkgroupSettings.getWorkgroup() != null) && (SelectWorkgroupSettings.getWorkgroup().length() != 0))
		{
			m_wkgrpID = new WorkgroupID(SelectWorkgroupSettings.getWorkgroup());
		}
		
		// obtain the name of the local daemon's workgroup
		try
		{
			// Only the first entry of the local daemon groups is used, and any exception,
			// including an empty array, leaves the local ID null.
			m_localWkgrpID = new WorkgroupID(GroupsSetting.getLocalDaemonGroupsForMachine()[0]);
		}
		catch(Exception e)
		{
			m_localWkgrpID = null;
		}
		
		
		// This must follow the two assignments above, because the queued runnable reads m_wkgrpID
		// and m_localWkgrpID when it runs later on the event thread.
		restoreRememberedWorkgroup();
		//		begin listening for workgroups
		try
		{
			WorkgroupDiscoveryListener workgroupDiscoveryListener = new WorkgroupDiscoveryListener();
			// The same listener object is passed here and to WorkgroupDiscovery, but only its
			// WorkgroupDiscovery callback adds entries.
			m_ldm = new LookupDiscoveryManager(DiscoveryGroupManagement.ALL_GROUPS, null, workgroupDiscoveryListener);
	
			WorkgroupDiscovery wkgrpDiscovery = new WorkgroupDiscovery(m_ldm);
			wkgrpDiscovery.addListener(workgroupDiscoveryListener);
			// Workgroups already known at this point are added now, and ones found later arrive
			// through discovered(WorkgroupID[]).
			WorkgroupID[] workgroupIDs = wkgrpDiscovery.getWorkgroups();
			addGroupsToWorkgroupComboBox(workgroupIDs);
		}
		catch (IOException e)
		{
			s_logger.severe("Could not populate Workgroup combo box with available workgroups.  Details: " + e);
		}
			
		m_rememberWorkgroupCheckbox.setSelected(SelectWorkgroupSettings.getRememberWorkgroup());

		// hook the selection button into the 'enter' key
		this.getRootPane().setDefaultButton(this.getSelectButton());
		
	}

	private void restoreRememberedWorkgroup()
	{

		// If the stored ID is already in the list it is selected and the method returns without
		// queueing the local ID. Otherwise the stored ID and then the local ID are queued for
		// adding. Each add goes through another invokeLater, so the entries appear in a later
		// event-thread task than the setSelectedItem call made here.
		Runnable addItemRunner = new Runnable() 
		{
			public void run()
			{
				// if it's there set it as the selected item
				synchronized(m_workgroupComboBox)
				{
					// check for existing entries
					for(int loop2 = 0 ; loop2 < m_workgroupComboBox.getItemCount() ;loop2++)
					{							
						WorkgroupID comboWkgpID = (WorkgroupID)m_workgroupComboBox.getItemAt(loop2);
						if(comboWkgpID.equals(m_wkgrpID))
						{
							m_workgroupComboBox.setSelectedItem(SelectWorkgroupSettings.getWorkgroup());
							return;
						}
					}
					// first add the item then select it
					addGroupsToWorkgroupComboBox(new WorkgroupID[] {m_wkgrpID});		
			
					m_workgroupComboBox.setSelectedItem(SelectWorkgroupSettings.getWorkgroup());
		
					if(m_localWkgrpID != null)
						addGroupsToWorkgroupComboBox(new WorkgroupID[] {m_localWkgrpID});		
			
				}
			}
		};
		SwingUtilities.invokeLater(addItemRunner);	
	}
	
	private void addGroupsToWorkgroupComboBox(WorkgroupID[] workgroupIDs)
	{
		addGroupsToWorkgroupComboBox(workgroupIDs, true);
	}
	
	/**
	 * When defer is true the helper is queued with invokeLater, so discovery callbacks from other
	 * threads do not change the combo box themselves. When it is false the helper runs on the
	 * caller's thread.
	 */
	private void addGroupsToWorkgroupComboBox(WorkgroupID[] workgroupIDs, boolean defer)
	{
		// if its a 'real' update we run ourselves in the ui thread
		if(defer == true)
		{
			final WorkgroupID[] workgroupIDs_ = workgroupIDs; 
			Runnable addGroupsRunner = new Runnable()
				{
					public void run()
					{
						addGroupsToWorkgroupComboBoxHelper(workgroupIDs_);
					}
				};
			SwingUtilities.invokeLater(addGroupsRunner);
		}
		else
	// if its expected to be synchronous we call directly
		addGroupsToWorkgroupComboBoxHelper(workgroupIDs);
	}
	
	/**
	 * Returns true only for names that start with "Local Machine" and differ, ignoring case, from
	 * the local daemon's first group. For example, with a local group "Local Machine A", the ID
	 * "Local Machine B" is rejected and "local machine a" is kept. Any exception, including a
	 * failed group lookup, gives false, so the ID is kept.
	 */
	private boolean isLocalWorkgroup(WorkgroupID workgroupID)
	{
		try
		{
			String workgroupName = workgroupID.getWorkgroupName();
		
			if( (workgroupName.startsWith("Local Machine")) && 
					(!workgroupName.equalsIgnoreCase(GroupsSetting.getLocalDaemonGroupsForMachine()[0])))
				return true;
			
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * A null array is ignored. Duplicates are found with WorkgroupID.equals, so discovering the
	 * same group again still leaves one entry.
	 */
	private void addGroupsToWorkgroupComboBoxHelper(WorkgroupID[] workgroupIDs)
	{
		
		if(workgroupIDs == null)
			return;
		
		for(int loop = 0 ; loop < workgroupIDs.length ; loop++)
		{
			WorkgroupID workgroupID = workgroupIDs[loop];

			// skip null entries
			if(workgroupID == null) 
				continue;

			// Only the actual local workgroup is allowed through; any other ID
			// beginning with 'Local Machine' is rejected.
			if(isLocalWorkgroup(workgroupID))
			{
				continue;
			}

			boolean found = false;

			
			// make sure synchronized (same monitor used for all assessment and manipulation
			// of combo box element set
			synchronized(m_workgroupComboBox)
			{
				// check whether we already have the entry
				for(int loop2 = 0 ; loop2 < m_workgroupComboBox.getItemCount() ;loop2++)
				{							
					WorkgroupID comboWkgpID = (WorkgroupID)m_workgroupComboBox.getItemAt(loop2);
					if(comboWkgpID.equals(workgroupID))
					{
						found = true;
						break;
					}
				}
	
				if(found == false)
				{
					m_workgroupComboBox.addItem(workgroupID);
				}
			}
		}
	}

	/**
	 * The Jini DiscoveryListener methods do nothing. Groups reported as discarded stay in the
	 * combo box.
	 */
	class WorkgroupDiscoveryListener implements DiscoveryListener, WorkgroupDiscovery.IListener
	{
		public void discovered(DiscoveryEvent e)
		{}
		public void discarded(DiscoveryEvent e)
		{}
		public void discovered(WorkgroupID[] workgroupIDs)
		{
			addGroupsToWorkgroupComboBox(workgroupIDs);
		}
		
		public void discarded(WorkgroupID[] workgroupIDs)
		{}
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane()
	{
		// Row 3 holds the panel with the label, combo box and checkbox, and row 4 holds the
		// buttons. Column 1 is the only column with weight 1.0, so it takes any extra width.
		if (jContentPane == null)
		{
			jContentPane = new JPanel();
			GridBagLayout jContentPaneLayout = new GridBagLayout();
			jContentPaneLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1};
			jContentPaneLayout.rowHeights = new int[] {7, 10, 7, 38, 21, 7, 7, 7, 7};
			jContentPaneLayout.columnWeights = new double[] {0.0, 1.0, 0.0, 0.0};
			jContentPaneLayout.columnWidths = new int[] {7, 228, 12, 12};
			jContentPane.setLayout(jContentPaneLayout);
			jContentPane.setPreferredSize(new java.awt.Dimension(408, 82));
			jContentPane.add(getJPanel1(), new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			jContentPane.add(getJPanel2(), new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		}
		return jContentPane;
	}

	/**
	 * This method initializes m_selectButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getSelectButton()
	{
		if (m_selectButton == null)
		{
			m_selectButton = new JButton();
			m_selectButton.setBounds(125, 44, 80, 28);
			m_selectButton.setText("Select");
			m_selectButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onSelect();
				}
			});
		}
		return m_selectButton;
	}

	/**
	 * An item picked from the list is a WorkgroupID, but text typed into the editable box comes
	 * back as a String, so the ClassCastException path wraps that text in a new ID.
	 */
	private void onSelect()
	{
		boolean remember = false;
		try
		{
			// if we haven't edited the default entry
			m_wkgrpID =(WorkgroupID)getWorkgroupComboBox().getSelectedItem();		
		}
		catch(ClassCastException cce)
		{
			// but not if we have
			String wkgrpName = (String)getWorkgroupComboBox().getSelectedItem();		
			
			m_wkgrpID = new WorkgroupID(wkgrpName);
		}
		
		// A choice equal to the local ID is rebuilt from a fresh read of the local daemon groups;
		// if that read fails, the choice stays as it was.
		if ((null != m_wkgrpID) && (m_wkgrpID.equals(m_localWkgrpID)))
		{
			// swap to the synthetic label for the local workgroup
			try
			{
				String[] localGroups = GroupsSetting.getLocalDaemonGroupsForMachine();		
				m_wkgrpID = new WorkgroupID(localGroups[0]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// The name is saved only when an ID exists, while the remember flag is always saved; each
		// setter flushes the preferences.
		remember = m_rememberWorkgroupCheckbox.isSelected();
		
		if(m_wkgrpID != null)
			SelectWorkgroupSettings.setWorkgroup(m_wkgrpID.getWorkgroupName());
		SelectWorkgroupSettings.setRememberWorkgroup(remember);
				
		// This is set before dispose so that the caller sees it once the modal show returns.
		m_workgroupSelected = true;
		terminateDiscovery();
		hideTaskbarWindow();
		dispose();
	}

	/**
	 * This method initializes m_cancelButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getCancelButton()
	{
		if (m_cancelButton == null)
		{
			m_cancelButton = new JButton();
			m_cancelButton.setBounds(222, 44, 80, 28);
			m_cancelButton.setText("Cancel");
			m_cancelButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onCancel();
				}
			});
		}
		return m_cancelButton;
	}

	/**
	 * m_workgroupSelected stays false, so callers treat the dialog as abandoned.
	 */
	private void onCancel()
	{
		terminateDiscovery();
		hideTaskbarWindow();
		dispose();
	}
	
	private void terminateDiscovery()
	{
		// m_ldm stays null if the discovery manager could not be created in initialize.
		if(m_ldm != null)
		{
			m_ldm.terminate();
		}
	}
	
	/**
	 * This method initializes jPanel1	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel1() {
		// The label sits in column 1, and the combo box and checkbox are stacked in column 3,
		// which is the only column given extra width.
		if (jPanel1 == null) {
			jPanel1 = new JPanel();
			GridBagLayout jPanel1Layout = new GridBagLayout();
			jPanel1Layout.rowWeights = new double[] {0.1, 0.0};
			jPanel1Layout.rowHeights = new int[] {7, 20};
			jPanel1Layout.columnWeights = new double[] {0.0, 0.0, 0.0, 0.1};
			jPanel1Layout.columnWidths = new int[] {7, 105, 7, 7};
			jPanel1.setLayout(jPanel1Layout);
			jPanel1.add(getM_workgroupLabel(), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			jPanel1.add(getWorkgroupComboBox(), new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			jPanel1.add(getM_rememberWorkgroupCheckbox(), new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		return jPanel1;
	}

	/**
	 * This method initializes m_workgroupLabel	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getM_workgroupLabel() {
		if (m_workgroupLabel == null) {
			m_workgroupLabel = new JLabel();
			m_workgroupLabel.setText("Workgroup");
			m_workgroupLabel.setBounds(6, 12, 100, 20);
		}
		return m_workgroupLabel;
	}

	/**
	 * This method initializes m_workgroupComboBox
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getWorkgroupComboBox()
	{
		if (m_workgroupComboBox == null)
		{
			m_workgroupComboBox = new JComboBox();
			m_workgroupComboBox.setBounds(125, 12, 307, 20);
			// Being editable lets the user type a workgroup name that discovery has not reported;
			// onSelect handles the resulting String.
			m_workgroupComboBox.setEditable(true);
		}
		return m_workgroupComboBox;
	}

	/**
	 * This method initializes m_rememberWorkgroupCheckbox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getM_rememberWorkgroupCheckbox() {
		if (m_rememberWorkgroupCheckbox == null) {
			m_rememberWorkgroupCheckbox = new JCheckBox();
			m_rememberWorkgroupCheckbox.setText("Always select and use this workgroup");
		}
		return m_rememberWorkgroupCheckbox;
	}

	/**
	 * This method initializes jPanel2	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel2() {
		// The panel uses JPanel's default FlowLayout, so Select appears before Cancel on one row.
		if (jPanel2 == null) {
			jPanel2 = new JPanel();
			jPanel2.add(getSelectButton());
			jPanel2.add(getCancelButton());
		}
		return jPanel2;
	}
	


	/**
	 * With "remember" set and a stored workgroup, the dialog is never shown and reports success
	 * using the stored workgroup; construction had already started discovery, so it is stopped here.
	 */
	@Override
	public void show()
	{
		if (SelectWorkgroupSettings.getRememberWorkgroup() && (m_wkgrpID != null))
		{
			m_workgroupSelected = true;
			terminateDiscovery();
			dispose();
		}
		else
		{
			super.show();
		}
	}

}
