package com.dratetro.workgroup.redundancy.configuration;

import com.dratetro.workgroup.configuration.DirtyNotifierJPanel;
import com.dratetro.workgroup.configuration.IConfigurationUI;
import com.dratetro.workgroup.redundancy.election.RedundantServiceEntry;
import com.dratetro.workgroup.remoting.IRedundantServiceManagement;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * The panel that is displayed when the user selects the 'Redundancy Configuration' tab
 * on the 'Avid FireScape Workgroup Configuration Application'.
 * 
 */
public class RedundancyConfigPanel extends DirtyNotifierJPanel implements IConfigurationUI
{
	private static final long serialVersionUID = 1L;
	
	private IRedundantServiceManagement m_managementSvc;

	private static final Logger s_logger = Logger.getLogger(RedundancyConfigPanel.class.getPackage().getName());
	
	/**
	 * Constructor without a management service; only lays out the form.
	 */
	public RedundancyConfigPanel()
	{
		initialize();
	}

	/**
	 * Constructor
	 * 
	 * @param managementSvc The Redundancy Management Service
	 */
	public RedundancyConfigPanel(IRedundantServiceManagement managementSvc)
	{
		// Layout must come first because initializeValues writes into the text field and spinner
		// created by initialize.
		initialize();

		m_managementSvc = managementSvc;
		initializeValues();
	}

	/**
	 * Initialize / layout the form components.
	 */
	private void initialize()
	{
		{
			// the layout manager for the panel
			GridBagLayout thisLayout = new GridBagLayout();
			// the weight of each row.
			thisLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1};
			// the height of each row, including the separator rows
			thisLayout.rowHeights = new int[] {7, 21, 7, 21, 7, 21, 7, 28, 7, 7};
			// the weight of each column.
			thisLayout.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.1};
			// the width of each column, including the separator columns
			// note that the width of a column can be overridden using GridBagConstraints
			// further down in this file
			thisLayout.columnWidths = new int[] {7, 150, 7, 150, 7};
			this.setLayout(thisLayout);
			// The fixed size is only a starting size; the GridBagLayout set just above positions
			// the components.
			this.setSize(321, 200);
		}
		{
			this.redundancySetNameLabel = new JLabel();
			this.add(redundancySetNameLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			redundancySetNameLabel.setText("Redundancy Set Name");
			redundancySetNameLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		}
		{
			redundancySetNameTextField = new JTextField();
			this.add(redundancySetNameTextField, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			// The set name is shown for reference only and cannot be edited here.
			redundancySetNameTextField.setEnabled(false);
		}
		{
			serviceWeightLabel = new JLabel();
			this.add(serviceWeightLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			serviceWeightLabel.setText("Service Weight");
			serviceWeightLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		}
		{
			// SpinnerNumberModel( current value, min, max, increment);
			SpinnerNumberModel serviceWeightSpinnerModel = new SpinnerNumberModel(10, 0, 1000, 1);
			serviceWeightSpinner = new JSpinner();
			this.add(serviceWeightSpinner, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			serviceWeightSpinner.setModel(serviceWeightSpinnerModel);
		}
		{
			startElectionButton = new JButton();
			this.add(startElectionButton, new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			startElectionButton.setText("Start Election");
			startElectionButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt)
				{
					startElectionButtonActionPerformed(evt);
				}
			});
		}
		{
			makePrimaryButton = new JButton();
			this.add(makePrimaryButton, new GridBagConstraints(3, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			makePrimaryButton.setText("Make Primary");
			makePrimaryButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt)
				{
					makePrimaryButtonActionPerformed(evt);
				}
			});
		}
	}

	/**
	 * Apply the settings contained in this panel to the system.
	 */
	public boolean apply()
	{
		// Apply stores nothing; it only logs the request and always reports success.
		try
		{
			s_logger.info("User initiated an Apply of the configuration");
		}
		catch (Exception e)
		{
			s_logger.severe("Could not store the Redundancy configuration information.  Details: " + e);
		}
		return (true);
	}

	/**
	 * Reset the values in the panel with their current values.
	 */
	public void reset()
	{
		s_logger.info("User initiated a Reset of the configuration");

		initializeValues();
	}

	/**
	 * Read the current values from the management service and insert them into the form.
	 */
	private void initializeValues()
	{
		// These defaults stay in place when the service is null or either call throws, because the
		// catch swallows every Throwable.
		String redundancySetName = "<Unknown>";
		int redundancyWeight = 10;
		try
		{
			redundancySetName = m_managementSvc.getRedundancySetName();
			redundancyWeight = m_managementSvc.getRedundancyWeight();
		}
		catch (Throwable th)
		{
			// Keep the defaults
		}

		this.redundancySetNameTextField.setText(redundancySetName);
		// The value is autoboxed to an Integer, which matches the Integer the spinner model holds.
		this.serviceWeightSpinner.setValue(redundancyWeight);
	}

	private void startElectionButtonActionPerformed(ActionEvent evt)
	{
		startElection();
	}

	/**
	 * Start a new Election process.
	 */
	private void startElection()
	{
		// The cast holds because the spinner's SpinnerNumberModel was built from int arguments, so
		// its values are Integers.
		int redundancyWeight = ((Integer) this.serviceWeightSpinner.getValue()).intValue();

		try
		{
			// The weight is stored before the election starts so that the election runs with the
			// value shown in the spinner.
			m_managementSvc.setRedundancyWeight(redundancyWeight);
			m_managementSvc.startElection();
		}
		catch (Throwable th)
		{
			s_logger.log(Level.WARNING, "Could not start Election.  Details: " + th, th);
		}
	}

	/**
	 * If the user clicked "Make Primary" - Give this redundancy entry a weight greater than the
	 * largest weight for the registered redundancy entries and start an election.
	 */
	private void makePrimaryButtonActionPerformed(ActionEvent evt)
	{
		// initialize the desired redundancy weight
		int configuredRedundancyWeight = ((Integer) this.serviceWeightSpinner.getValue()).intValue();

		try
		{
			// This service's own entry appears in the member map, so its current weight is needed
			// to leave it out of the maximum.
			int myRedundancyWeight = m_managementSvc.getRedundancyWeight();

			// Determine the highest weight amongst the currently registered instances
			// of the redundant service.  If there are none registered, the value will remain zero.
			boolean myWeightIgnored = false;
			int maxWeight = 0;
			Map members = m_managementSvc.getRedundancySetMembers();
			for (Iterator it = members.values().iterator(); it.hasNext();)
			{
				Object entry = it.next();
				// Values of any other type are skipped, and an entry with no weight counts as 0.
				if (entry instanceof RedundantServiceEntry)
				{
					RedundantServiceEntry svcEntry = (RedundantServiceEntry) entry;
					int weight = svcEntry.getWeight();
					//
					// Scan until myWeight is ignored. It is safe to ignore only one instance of myWeight
					// from the list. If there are other instances in the list, one of them will be higher and
					// our weight will be lower than that.
					//
					if (weight == myRedundancyWeight && !myWeightIgnored)
					{
						myWeightIgnored = true;
						continue;
					}
					
					// For example, with members weighing 10 (this service), 20 and 15, the maximum
					// is 20; a configured weight of 12 then becomes 21.
					if (maxWeight < weight) maxWeight = weight;
				}
			}

			// If the weight, as configured, is not greater than the maximum weight we found, give this
			// component a weight that is higher than the maximum weight.
			if (configuredRedundancyWeight <= maxWeight)
			{
				// At the spinner's upper bound this can exceed 1000, which the spinner model
				// cannot hold.
				configuredRedundancyWeight = maxWeight + 1;
			}

			// Set the redundancy weight for this component and start an election.
			m_managementSvc.setRedundancyWeight(configuredRedundancyWeight);
			// If either service call throws, the spinner is left unchanged and the failure is only
			// logged.
			m_managementSvc.startElection();

			// Put the configured redundancy weight back into the panel.
			this.serviceWeightSpinner.setValue(configuredRedundancyWeight);
		}
		catch (Throwable th)
		{
			s_logger.log(Level.WARNING, "Could not make Primary.  Details: " + th, th);
		}
	}

	private JLabel redundancySetNameLabel;
	private JButton makePrimaryButton;
	private JButton startElectionButton;
	private JSpinner serviceWeightSpinner;
	private JLabel serviceWeightLabel;
	private JTextField redundancySetNameTextField;
}
