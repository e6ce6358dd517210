package com.dratetro.workgroup.framework.ui.daemon;

import com.dratetro.workgroup.configuration.IConfigurationFactory;
import com.dratetro.workgroup.configuration.LocalConfigurationDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class DaemonInApplicationModeDialog extends JFrame
{
	private static final Logger s_logger = Logger.getLogger(DaemonInApplicationModeDialog.class.getPackage().getName());

	private javax.swing.JPanel m_jContentPane = null;
	private javax.swing.JTextArea m_messageTextArea = null;

	private String m_serviceName = null;
	private JButton m_quitButton;
	private JButton m_configButton;
	private JComponent m_userComponentPanel;
	private JPanel m_buttonPanel;
	private final Object m_objShowMutex = new Object();
	private boolean m_bQuitRequested = false;
	private volatile boolean m_bShownOnEventThread = false;

	/**
	 * @throws java.awt.HeadlessException
	 */
	public DaemonInApplicationModeDialog(String svcName)
	{
		super();
		m_serviceName = svcName;
		initialize();
	}

	/**
	 * @throws java.awt.HeadlessException
	 */
	public DaemonInApplicationModeDialog(String svcName, IConfigurationFactory[] configFactories)
	{
		super();
		m_serviceName = svcName;
		initialize();
	}

	/**
	 * This method initializes this.
	 */
	private void initialize()
	{
		// Closing the window does not hide it; windowClosing routes to onQuit() so the listeners
		// can still veto the close.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setResizable(false);

		setName("DaemonRunningInApplicationModeDialog");
		setTitle(m_serviceName);
		setContentPane(getJContentPane());
		addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				onQuit();
			}
		});
		pack();
	}

	/**
	 * Adds the button in front of the control buttons.
	 * 
	 * @param button
	 */
	public void addButton(JButton button)
	{
		// Index 0 places the new button before Configure, Quit and any earlier added buttons, so
		// the last button added appears first.
		getButtonPanel().add(button, 0);
	}
	
	/**
	 * Sets the user component.
	 * 
	 * @param userComponent
	 */
	public void setUserComponent( JComponent userComponent )
	{
		// This replaces any previous component in the centre of the BorderLayout, and pack()
		// resizes the frame to fit it.
		m_userComponentPanel.add( userComponent, BorderLayout.CENTER );
		pack();
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane()
	{
		if (m_jContentPane == null)
		{
			m_jContentPane = new javax.swing.JPanel();
			m_jContentPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
			m_jContentPane.setLayout(new GridBagLayout());
			GridBagConstraints gbc;
			gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			m_jContentPane.add(getMessageTextArea(), gbc);
			gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			m_jContentPane.add(getUserComponentPanel(), gbc);
			gbc = new GridBagConstraints();
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.insets = new Insets(5, 0, 0, 0);
			// This has no fill, so the button row keeps its preferred width and is centred below
			// the full-width message area and user panel.
			m_jContentPane.add(getButtonPanel(), gbc);
		}

		return m_jContentPane;
	}

	private boolean showModalConfig = true;

	private void onConfigure()
	{
		if( isShowModalConfig() )
		{

			LocalConfigurationDialog configDlg = new LocalConfigurationDialog();
			configDlg.setVisible(true);
		}
		else
		{
			s_logger.info("Showing non-modal config.");
			showNonModalConfig();
		}
	}

	/**
	 * The dialog is created but never made visible.
	 */
	private void showNonModalConfig()
	{
		LocalConfigurationDialog configDlg = new LocalConfigurationDialog();
	}

	/**
	 * Class responsible for displaying non-modal configuration dialog.
	 */
	class ConfigDialogThread implements Runnable
	{

		public ConfigDialogThread()
		{
			super();
		}

		public void run()
		{
			s_logger.info("Local Configuration dialog being displayed in non-modal mode.");
			LocalConfigurationDialog configDialog = new LocalConfigurationDialog();
			configDialog.setVisible(true);
			
			// Poll once a second until the dialog has been closed.
			while (configDialog.isVisible())
			{
				Thread.yield();
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			configDialog = null;
			s_logger.info("Local Configuration Dialog has been closed.");
		}
	}

	/**
	 * This method initializes messageTextArea
	 * 
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getMessageTextArea()
	{
		if (m_messageTextArea == null)
		{
			m_messageTextArea = new javax.swing.JTextArea();
			m_messageTextArea.setText("The " + m_serviceName + " is running.  Press [QUIT] to shut down the service.  "
					+ "Press [CONFIGURE] to change the " + m_serviceName + " settings.");
			m_messageTextArea.setBackground(java.awt.SystemColor.window);
			m_messageTextArea.setEditable(false);
			m_messageTextArea.setLineWrap(true);
			m_messageTextArea.setWrapStyleWord(true);
			// The fixed preferred width of 542 sets the frame width, because the frame is not
			// resizable and pack() uses the preferred sizes.
			m_messageTextArea.setPreferredSize(new Dimension(542, 90));
		}
		return m_messageTextArea;
	}

	/**
	 * Calls the registered shutdown listeners and, if none of them objects, quits the application.
	 */
	private void onQuit()
	{
		// Any listener returning false cancels the quit, and the window stays open.
		if (callApplicationModeShutdownListeners())
		{
			dispose();
			// Wake up the thread blocked in show() so it can shut the application down.
			synchronized (m_objShowMutex)
			{
				m_bQuitRequested = true;
				m_objShowMutex.notifyAll();
			}
			if (m_bShownOnEventThread)
			{
				s_logger.info("The " + m_serviceName + " daemon is stopping (Application Mode)");
				System.exit(0);
			}
		}
	}

	/**
	 * Collection of the registered IApplicationModeShutdownListener objects.
	 */
	private Vector m_applicationModeShutdownListeners = new Vector();

	/**
	 * Adds an IApplicationModeShutdownListener object to be called when the user closes this window.
	 * <P>
	 * Repeated calls to add() with the same listener will only add the listener once
	 * 
	 * @param listener
	 *            The IApplicationModeShutdownListener object to be added.
	 */
	public void addApplicationModeShutdownListener(IApplicationModeShutdownListener listener)
	{
		// Make sure we don't add twice:
		m_applicationModeShutdownListeners.remove(listener);
		m_applicationModeShutdownListeners.add(listener);
	}

	/**
	 * Removes an IApplicationModeShutdownListener that was to be called when the user closes this window.
	 * 
	 * @param listener
	 *            The IApplicationModeShutdownListener object to be removed.
	 */
	public void removeApplicationModeShutdownListener(IApplicationModeShutdownListener listener)
	{
		m_applicationModeShutdownListeners.remove(listener);
	}

	/**
	 * Calls all registered IApplicationModeShutdownListener objects
	 * 
	 * @return Returns false if any registered listener returns false, true otherwise.
	 */
	private boolean callApplicationModeShutdownListeners()
	{
		// Listeners are called in the order they were added, and the first one to return false
		// stops the rest from being called.
		Enumeration listeners = m_applicationModeShutdownListeners.elements();
		while (listeners.hasMoreElements())
		{
			IApplicationModeShutdownListener listener = (IApplicationModeShutdownListener) listeners.nextElement();
			boolean ret = listener.onApplicationModeShutdown();
			if (ret == false)
			{
				return false;
			}
		}
		return true;
	}

	private JComponent getUserComponentPanel()
	{
		if (m_userComponentPanel == null)
		{
			m_userComponentPanel = new JPanel();
			m_userComponentPanel.setLayout( new BorderLayout() );
		}
		return m_userComponentPanel;
	}
	
	/**
	 * Lazily creates and returns the button panel.
	 * 
	 * @return the created button panel.
	 */
	private JPanel getButtonPanel()
	{
		if (m_buttonPanel == null)
		{
			m_buttonPanel = new JPanel();
			// With zero columns and one row, GridLayout places every button in a single row of
			// equal-width cells, 5 pixels apart.
			m_buttonPanel.setLayout(new GridLayout(1, 0, 5, 0));
			m_buttonPanel.add(getConfigureButton());
			m_buttonPanel.add(getQuitButton());
		}
		return m_buttonPanel;
	}

	private JButton getConfigureButton()
	{
		if (m_configButton == null)
		{
			m_configButton = new javax.swing.JButton();
			m_configButton.setText("Configure");

			m_configButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					s_logger.info("actionPerformed()");
					DaemonInApplicationModeDialog.this.onConfigure();
				}
			});

		}
		return m_configButton;
	}

	private JButton getQuitButton()
	{
		if (m_quitButton == null)
		{
			m_quitButton = new javax.swing.JButton();
			m_quitButton.setText("QUIT");

			m_quitButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					onQuit();
				}
			});
		}
		return m_quitButton;
	}

	/**
	 * @return Returns the showModalConfig.
	 */
	public boolean isShowModalConfig()
	{
		return showModalConfig;
	}

	/**
	 * @param showModalConfig
	 *            The showModalConfig to set.
	 */
	public void setShowModalConfig(boolean showModalConfig)
	{
		this.showModalConfig = showModalConfig;
	}

	/**
	 * Shows the window, blocks until the user quits and then exits the application.
	 * 
	 * @see java.awt.Window#show()
	 */
	public void show()
	{
		// Window.show() is deprecated but is overridden so that both setVisible(true) and show()
		// callers block here until the user quits.
		super.show();
		if (SwingUtilities.isEventDispatchThread())
		{
			// Blocking the event thread would stop the window from working; onQuit() exits instead.
			m_bShownOnEventThread = true;
			return;
		}
		try
		{
			synchronized(m_objShowMutex)
			{
				// The flag is checked so a notifyAll() from onQuit() that happens before this
				// thread reaches wait() is not missed.
				while (!m_bQuitRequested)
				{
					m_objShowMutex.wait();
				}
			}
		}
		catch (InterruptedException e)
		{
			s_logger.log(Level.WARNING, "An unexpected exception occurred", e);

		}
		s_logger.info("The " + m_serviceName + " daemon is stopping (Application Mode)");
		// The process ends here, whether the wait finished normally or was interrupted.
		System.exit(0);
	}

	/**
	 * Demo entry point; the call to show() blocks, and the JVM exits once the window is quit.
	 */
	public static void main(String[] astrArgs)
	{
		final DaemonInApplicationModeDialog dlg = new DaemonInApplicationModeDialog("Test DaemonInApplicationModeDialog");
		JButton button = new JButton("Test1");
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JOptionPane.showMessageDialog(dlg, "Test1");
			}
		});
		dlg.addButton(button);
		
		button = new JButton("Test2");
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JOptionPane.showMessageDialog(dlg, "Test2");
			}
		});
		dlg.addButton(button);
		
		JPanel userPanel = new JPanel(new GridBagLayout());
		userPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		GridBagConstraints gbc = new GridBagConstraints();
		userPanel.add(new JRadioButton("Radio button"), gbc);
		gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		userPanel.add(new JCheckBox("Check box"), gbc);
		gbc = new GridBagConstraints();
		userPanel.add(new JButton("Button"), gbc);
		gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		userPanel.add(new JComboBox( new Object[] { "Item 1", "Item 2", "Item 3" } ), gbc);
		dlg.setUserComponent(userPanel);
		
		dlg.show();
	}

}
