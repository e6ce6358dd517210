/*
 * Shows a Swing frame with one tab per configuration panel, built from a list of marshalled
 * factories. The list comes either from ConfigurationServiceUI or from the caller. Construction
 * builds the tab pane and the Apply, Reset and Close buttons, then unmarshals each factory, adds
 * its panel as a tab and enlarges the frame to fit. Apply uses the factories kept in
 * m_tabFactories and Reset unmarshals them again, but both find each panel by tab title, so they
 * depend on factory names being unique. indexOfTab returns the first matching title.
 */
package com.dratetro.workgroup.configuration;

import com.dratetro.workgroup.remoting.IServiceRegistrant;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.MarshalledObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.jini.config.ConfigurationException;

public class LocalConfigurationDialog extends JFrame {

	private static final long serialVersionUID = 256L;
	private static final Logger s_logger = Logger.getLogger( LocalConfigurationDialog.class.getName() );

	private JPanel jContentPane = null;
	private JTabbedPane configTabPane;
	private JPanel buttonPanel;
	private JButton closeButton;
	private JButton resetButton;
	private JButton applyButton;
	/**
	 * Holds MarshalledObject entries. It stays null when fetching fails, and then no tabs are
	 * added and Reset does nothing.
	 */
	private List m_configFactories = null;
	/**
	 * Filled by fillConfigTabs and read by onApply. An entry whose unmarshalling or UI creation
	 * failed never gets into this list.
	 */
	private ArrayList m_tabFactories = new ArrayList();

	public LocalConfigurationDialog()
	{
		try
		{
			// Any of the three caught exceptions leaves the list null, so the dialog still opens,
			// with an empty tab pane.
			m_configFactories = ConfigurationServiceUI.getInstance().getAdminUIFactories();
		} 
		catch (ConfigurationException e)
		{
             s_logger.warning("Could not get Admin UIs.  Details: " + e);
		}
		catch (IServiceRegistrant.RegistrationException e)
		{
            s_logger.warning("Could not get Admin UIs.  Details: " + e);
		}
		catch (ConfigurationServiceException e)
		{
            s_logger.warning("Could not get Admin UIs.  Details: " + e);
		}
		// initialize must come first because fillConfigTabs reads the configTabPane field
		// directly, and that field is only created through getJContentPane. setVisible comes last
		// so the frame appears already sized.
		initialize();
		fillConfigTabs();
		setVisible(true);
	}
	
	public LocalConfigurationDialog( List configFactories )
	{
		m_configFactories = configFactories;
		initialize();
		fillConfigTabs();
		setVisible(true);
	}
	
	private void fillConfigTabs()
	{
		// start from the current size and grow to fit the largest panel
		Dimension maxPanelSize = configTabPane.getSize(); 
		if ( m_configFactories != null )
		{
			// add all the configuration uis from the modules
			for ( Iterator iter = m_configFactories.iterator(); iter != null && iter.hasNext(); )
			{
				try
				{
					// A non-MarshalledObject element throws ClassCastException, which the
					// Throwable handler logs before the loop moves to the next element.
					MarshalledObject cp_marshalled = (MarshalledObject)iter.next();
					assert cp_marshalled != null;
                	// Unmarshals with the system class loader, so the factory's classes must be
                	// reachable from it.
                	IConfigurationFactory factory = ConfigurationService.getInstance().unmarshallConfigurationFactory( ClassLoader.getSystemClassLoader(), cp_marshalled );
                	assert factory != null;
                	assert factory.getName() != null;
                	assert factory.getUI() != null;
                	JPanel ui = factory.getUI();
                	configTabPane.addTab( factory.getName(), ui );
                	Dimension panelSize = ui.getPreferredSize();
                	// With duplicate names this returns the earlier tab's index, and add(index,
                	// ...) inserts there, shifting later entries.
                	int index = configTabPane.indexOfTab( factory.getName() );
					m_tabFactories.add( index, factory );
					// Keeps the largest width and height separately. For example, panels of
					// 600x300 and 500x400 give 600x400 when the tab pane starts smaller.
					if ( maxPanelSize.width < panelSize.width ) maxPanelSize.width = panelSize.width;
					if ( maxPanelSize.height < panelSize.height ) maxPanelSize.height = panelSize.height;
				} 
				catch (Throwable e)
				{
                    s_logger.warning("Could not host Configuration panel.  Details: " + e);
				}
			}
			
			//Resize the main frame to display this new UI
			Dimension overallSize = this.getSize();
			Dimension configTabSize = configTabPane.getPreferredSize();
			// Grows the frame only by the amount the largest panel exceeds the preferred 543x335.
			// For example, 600x400 turns a 640x480 frame into 697x545, and the frame never shrinks
			// here.
			overallSize.height += Math.max( 0 , maxPanelSize.height - configTabSize.height );
			overallSize.width += Math.max( 0 , maxPanelSize.width - configTabSize.width );
			configTabPane.setPreferredSize( maxPanelSize );
			configTabPane.setSize( maxPanelSize );
			
			// set the main frame size
			setSize(overallSize);
		} 
	}

	private void initialize()
	{
		setTitle("Configuration");
		// Closing the window therefore has the same effect as the Close button's dispose.
		setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
		BorderLayout thisLayout = new BorderLayout();
		this.setName("localConfigurationDialog");
		getContentPane().setLayout(thisLayout);
		this.setSize(640, 480);
		// The first call builds the tab pane and button panel lazily, and later getters return the
		// same instances.
		this.setContentPane(getJContentPane());
	}

	/**
	 * This method initialises jContentPane
	 *
	 * @return javax.swing.JPanel.
	 */
	private JPanel getJContentPane()
	{
		if (jContentPane == null)
		{
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getConfigTabPane(), BorderLayout.CENTER);
			jContentPane.add(getButtonPanel(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	/**
	 * This method initialises configTabPane	
	 * 	
	 * @return javax.swing.JTabbedPane	
	 */
	private JTabbedPane getConfigTabPane()
	{
		if (configTabPane == null)
		{
			configTabPane = new JTabbedPane();
			// This preferred size is the baseline fillConfigTabs compares panel sizes against.
			configTabPane.setPreferredSize(new Dimension(543, 335));
		}
		return configTabPane;
	}

	/**
	 * This method initialises buttonPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getButtonPanel()
	{
		if (buttonPanel == null)
		{
			buttonPanel = new JPanel();
			buttonPanel.setPreferredSize(new Dimension(635, 46));
            buttonPanel.add(getApplyButton(), null);
            buttonPanel.add(getResetButton(), null);
			buttonPanel.add(getCloseButton(), null);
		}
		return buttonPanel;
	}

	/**
	 * This method initialises applyButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getApplyButton()
	{
		if (applyButton == null)
		{
			applyButton = new JButton();
			applyButton.setText("Apply");
			applyButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					s_logger.fine("applyButton.actionPerformed, event=" + evt);
					onApply();
				}
			});
		}
		return applyButton;
	}

	/**
     * This helper method performs the apply action on all of the hosted panels.
     * And then attempts to register the changed configuration object.
     */
	private void onApply()
	{
		s_logger.info("Processing Apply...");
		// The field is initialized at declaration, so this check always passes. An empty list
		// means Apply does nothing.
		if ( m_tabFactories != null )
		{
			// apply the configuration uis from the modules
			for ( Iterator iter = m_tabFactories.iterator(); iter != null && iter.hasNext(); )
			{
				try
				{
                	IConfigurationFactory factory = (IConfigurationFactory)iter.next();
					assert factory != null;
					assert factory.getName() != null;
					assert factory.getUI() != null;
					int tabIndex = getConfigTabPane().indexOfTab( factory.getName() );
                	// The hosted JPanel must implement IConfigurationUI. Otherwise the cast fails,
                	// the error is logged and the next factory is tried.
                	IConfigurationUI configPanel = (IConfigurationUI) getConfigTabPane().getComponentAt( tabIndex );
					// When apply returns false, nothing is sent to the service for that factory.
					if ( configPanel.apply() )
					{
						// we only update if the apply succeeds
						MarshalledObject mo = new MarshalledObject( factory );
						ConfigurationServiceUI.getInstance().updateConfigurationObject( mo );
					}
				} 
				catch (Throwable e)
				{
                    s_logger.warning("Could not host Configuration panel.  Details: " + e);
				}
			}
		}
	}

	/**
	 * This method initialises resetButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getResetButton()
	{
		if (resetButton == null)
		{
			resetButton = new JButton();
			resetButton.setText("Reset");
			resetButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					s_logger.fine("resetButton.actionPerformed, event=" + evt);
					onReset();
				}
			});
		}
		return resetButton;
	}

	/**
     * This helper method performs the reset action on all of the hosted panels.
	 */
	protected void onReset()
	{
		s_logger.info("Processing Reset...");
		// Iterates the original marshalled list and unmarshals fresh factories only to learn their
		// names. The reset goes to the hosted panel found by that name.
		if ( m_configFactories != null )
		{
			// reset all the configuration uis from the modules
			for ( Iterator iter = m_configFactories.iterator(); iter != null && iter.hasNext(); )
			{
				try
				{
					MarshalledObject cp_marshalled = (MarshalledObject)iter.next();
					assert cp_marshalled != null;
                	IConfigurationFactory factory = ConfigurationService.getInstance().unmarshallConfigurationFactory( ClassLoader.getSystemClassLoader(), cp_marshalled );
                	assert factory != null;
                	assert factory.getName() != null;
                	assert factory.getUI() != null;
                	int tabIndex = getConfigTabPane().indexOfTab( factory.getName() );
                	IConfigurationUI configPanel = (IConfigurationUI) getConfigTabPane().getComponentAt( tabIndex );
                	configPanel.reset();
				} 
				catch (Throwable e)
				{
                    s_logger.warning("Could not host Configuration panel.  Details: " + e);
				}
			}
		} 
	}

	/**
	 * This method initialises closeButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getCloseButton()
	{
		if (closeButton == null)
		{
			closeButton = new JButton();
			closeButton.setText("Close");
			closeButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					s_logger.fine("closeButton.actionPerformed, event=" + evt);
					onClose();
				}
			});
		}
		return closeButton;
	}

	/**
     * This helper method performs the close action on the main frame.
	 */
	protected void onClose()
	{
		s_logger.info("Processing Close...");
		// Releases the frame's native resources. The dialog cannot be reused after this.
		dispose();		
	}
}
