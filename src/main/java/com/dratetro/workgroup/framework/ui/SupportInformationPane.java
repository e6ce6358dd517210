package com.dratetro.workgroup.framework.ui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * Displays support information with exception details and system information.
 */
class SupportInformationPane extends JPanel
{

    /** line separator */
    private static final String NL = System.getProperty("line.separator"); //$NON-NLS-1$
            
    /**
     * Class for assembling the error report content.
     * <p>
     * This class will generate the stack trace and property list lazily: that
     * is, each object will be generated as needed.
     * </p>
     */
    private class Report
    {

        /** The exception stack trace. null if not available. */
        private String m_exceptionStackTrace = null;

        /** The system properties */
        private String m_properties = null;

        /**
         * Generates the stack trace.
         * 
         * @return The stack trace or null if not available.
         */
        private String getExceptionStackTrace()
        {
            // Computed once and cached; stays null when there are no options or no exception, in
            // which case each call checks again.
            if (null == m_exceptionStackTrace && null != m_errorPaneOptions)
            {
                Throwable e = m_errorPaneOptions.getException();
                if (null != e)
                {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    // printStackTrace includes causes and suppressed exceptions, so the text can
                    // be long.
                    e.printStackTrace(pw);
                    // Flush before reading the StringWriter so no buffered text is lost.
                    pw.flush();
                    m_exceptionStackTrace = sw.toString();
                }
            }
            return m_exceptionStackTrace;
        }

        /**
         * Generates the system properties, sorted by key.
         * 
         * @return The properties list.
         */
        private String getProperties()
        {
            if (null == m_properties)
            {
                StringBuffer sBuffer = new StringBuffer();

                Properties properties = System.getProperties();
                // Copied into a list because Properties has no defined iteration order; sorting
                // gives a stable report.
                List propertyList = new ArrayList(properties.entrySet());
                Collections.sort(propertyList, new Comparator()
                {
                    @Override
                    @SuppressWarnings("unchecked")
                    public int compare(Object o1, Object o2)
                    {
                        Map.Entry entry1 = (Map.Entry) o1;
                        Map.Entry entry2 = (Map.Entry) o2;
                        // Assumes every key is Comparable to the others; a non-String key added to
                        // system properties can throw ClassCastException here.
                        return ((Comparable) entry1.getKey()).compareTo(entry2.getKey());
                    }
                });
                Iterator it = propertyList.iterator();
                while (it.hasNext())
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    sBuffer.append(entry.getKey()
                                   + ": " + entry.getValue() + SupportInformationPane.NL); //$NON-NLS-1$
                }
                // Cached, so later changes to system properties are not reflected in this pane.
                m_properties = sBuffer.toString();
            }
            return m_properties;
        }
    }

    /**
     * Null when built with the default constructor; every use below checks for null except the
     * options constructor, which requires it.
     */
    private ErrorPane.Options m_errorPaneOptions; 

    /** system property data */
    private final Report m_report = new Report();

    /** The <code>JTabbedPane</code> for the entire UI */
    private JTabbedPane m_tabs = null;

    /**
     * The <code>JPanel</code> for the additional message/description tab
     */
    private JPanel m_tabMessage = null;

    /**
     * The <code>JPanel</code> for the exception stack trace tab
     */
    private JPanel m_tabException = null;

    /**
     * The <code>JPanel</code> for the summary tab
     */
    private JPanel m_tabSummary = null;

    /** The <code>JScrollPane</code> containing the summary text area */
    private JScrollPane jScrollPane = null;

    /** The <code>JTextArea</code> containing the summary information */
    private JTextArea m_textAreaSummary = null;

    /** The <code>JButton</code> to copy the summary information to clipboard */
    private JButton m_btnSummaryCopy = null;

    /** The <code>JPanel</code> containing the copy message button. */
    private JPanel jPanel3 = null;

    /**
     * The <code>JScrollPane</code> containing the exception stack trace text
     * area.
     */
    private JScrollPane jScrollPane1 = null;

    /** The <code>JTextArea</code> containing the exception stack trace */
    private JTextArea m_textAreaExceptionStackTrace = null;
    
    /** The <code>JScrollPane</code> containing the err message area */
    private JScrollPane jScrollPane2 = null;
    
    /** The <code>JTextArea</code> containing the exception's message */
    private JTextArea m_textAreaMessage = null;
    
    /** The <code>JPanel</code> for the properties tab */
    private JPanel m_tabProperties = null;
    
    /** The <code>JScrollPane</code> containing the properties text area */
    private JScrollPane jScrollPane3 = null;
    
    /** The <code>JTextArea</code> containing the systems' properties */
    private JTextArea m_textAreaProperties = null;


    /**
     * Default constructor.
     */
    SupportInformationPane()
    {
        initialize();
    }

    /**
     * Constructor.
     * 
     * @param errorPaneOptions
     *            For generating the UI.
     */
    SupportInformationPane(ErrorPane.Options errorPaneOptions)
    {
        // Builds all tabs and text areas first, so the fields used below are non-null.
        this();

        m_errorPaneOptions = errorPaneOptions;
        
        // Throws NullPointerException if errorPaneOptions is null.
        String msg = m_errorPaneOptions.getLocalizedMessage();
        if (null != msg)
        {
            m_textAreaMessage.setText(msg);
            m_textAreaMessage.select(0, 0);
        }
        
        Throwable e = m_errorPaneOptions.getException();
        if (null == e)
        {
            // Hides the exception tab's panel, but the tab title stays in the tabbed pane.
            m_tabException.setVisible(false);
        }
        else
        {
            String stackTrace = m_report.getExceptionStackTrace();
            m_textAreaExceptionStackTrace.setText(stackTrace);
            m_textAreaExceptionStackTrace.select(0, 0);
        }

        m_textAreaProperties.setText(m_report.getProperties());
        m_textAreaProperties.select(0, 0);

        // Must run after m_errorPaneOptions is set, since the header time and message section come
        // from it.
        String summary = getFullSummary();
        m_textAreaSummary.setText(summary);
        m_textAreaSummary.select(0, 0);
    }

    /**
     * Returns a full summary of the errorPaneOptions (message and exception)
     * and properties (concatenated into a single string).
     * <p>
     * The summary relies on lazy creation of the stack trace and properties:
     * therefore, m_exceptionStackTrace and m_properties are first created (if
     * necessary), then used to assemble the summary.
     * </p>
     * 
     * @return The full summary.
     * 
     * @see #m_errorPaneOptions
     * @see #m_report
     */
    private String getFullSummary()
    {
        StringBuffer summary = new StringBuffer();

        summary.append(makeSummaryHeader());
        if (null != m_errorPaneOptions)
        {
            // Two separators leave a blank line between the header and the message section.
            summary.append(NL + NL
                           + summarize(m_errorPaneOptions));
        }
        summary.append(NL
                       + NL + "Properties: " + NL + m_report.getProperties()); //$NON-NLS-1$

        return summary.toString();
    }

    /**
     * Generates the summary of the hostname, user, and time.
     * 
     * @return The summary of the hostname, user, and time.
     */
    private String makeSummaryHeader()
    {
        StringBuffer rv = new StringBuffer();

        rv.append("Host: "); //$NON-NLS-1$
        try
        {
            // Host lookup can fail or be slow; any failure is written into the report as text
            // instead of being thrown.
            InetAddress localHost = InetAddress.getLocalHost();
            rv.append(localHost.getHostName() + " " + localHost.getHostAddress()); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            rv.append("<" + e + ">"); //$NON-NLS-1$  //$NON-NLS-2$
        }

        rv.append(NL + "User: " + System.getProperty("user.name")); //$NON-NLS-1$ //$NON-NLS-2$

        // With no options the time shows as "None".
        Date time = null == m_errorPaneOptions ? null : m_errorPaneOptions.getTime();
        rv.append(NL + "Time: "); //$NON-NLS-1$
        if (null == time)
        {
            rv.append("None"); //$NON-NLS-1$
        }
        else
        {
            rv.append(time.toString());
        }

        return rv.toString();
    }

    /**
     * Generates the text to display in the summary panel. In the case of a
     * non-null exception, this method will generate and store the exception
     * stack trace.
     * 
     * @param errorPaneOptions
     *            The options to summarize. Cannot be null.
     * 
     * @return A string containing concatenated message and exception
     *         information.
     */
    private String summarize(ErrorPane.Options errorPaneOptions)
    {
        StringBuffer rv = new StringBuffer();

        rv.append("Message: "); //$NON-NLS-1$

        String msg = errorPaneOptions.getLocalizedMessage();
        if (null == msg)
        {
            rv.append("None"); //$NON-NLS-1$
        }
        else
        {
            rv.append(NL + msg);
        }

        rv.append(NL + NL + "Exception: "); //$NON-NLS-1$
        Throwable e = errorPaneOptions.getException();
        if (null == e)
        {
            rv.append("None"); //$NON-NLS-1$
        }
        else
        {
            // Fills the exception text area again with the cached trace, which the constructor has
            // already set.
            String stackTrace = m_report.getExceptionStackTrace();
            m_textAreaExceptionStackTrace.setText(stackTrace);
            m_textAreaExceptionStackTrace.select(0, 0);
            rv.append(NL + stackTrace);
        }

        return rv.toString();
    }

    /**
     * This method initializes this
     */
    private void initialize()
    {
        setLayout(new BorderLayout());
        setSize(502, 200);
        add(getJTabbedPane(), BorderLayout.CENTER);
    }

    /**
     * This method initializes m_tabs
     * 
     * @return javax.swing.JTabbedPane
     */
    private JTabbedPane getJTabbedPane()
    {
        if (m_tabs == null)
        {
            m_tabs = new JTabbedPane();
            // Tab order is Summary, Message, Exception, Properties; the summary tab comes first
            // and is selected by default.
            m_tabs.addTab(Messages.getString("SupportInformationPane.Summary.Tab.Title"), null, //$NON-NLS-1$
                          getM_tabSummary(), null);
            m_tabs.addTab(Messages.getString("SupportInformationPane.Message.Tab.Title"), null, //$NON-NLS-1$
                          getM_tabMessage(), null);
            m_tabs.addTab(Messages.getString("SupportInformationPane.Exception.Tab.Title"), null, //$NON-NLS-1$
                          getM_tabException(), null);
            m_tabs.addTab(Messages.getString("SupportInformationPane.Properties.Tab.Title"), null, //$NON-NLS-1$
                          getM_tabProperties(), null);
        }
        return m_tabs;
    }

    /**
     * This method initializes m_tabMessage
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getM_tabMessage()
    {
        if (m_tabMessage == null)
        {
            BorderLayout messageLayout = new BorderLayout();
            m_tabMessage = new JPanel();
            m_tabMessage.setLayout(messageLayout);
            messageLayout.setHgap(0);
            m_tabMessage.add(getJScrollPane2(), BorderLayout.CENTER);
        }
        return m_tabMessage;
    }

    /**
     * This method initializes m_tabException
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getM_tabException()
    {
        if (m_tabException == null)
        {
            m_tabException = new JPanel();
            m_tabException.setLayout(new BorderLayout());
            m_tabException.add(getJScrollPane1(), BorderLayout.CENTER);
        }
        return m_tabException;
    }

    /**
     * This method initializes m_tabSummary
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getM_tabSummary()
    {
        if (m_tabSummary == null)
        {
            GridBagConstraints anchorConstraints = new GridBagConstraints();
            GridBagConstraints fillConstraints = new GridBagConstraints();
            m_tabSummary = new JPanel();
            m_tabSummary.setLayout(new GridBagLayout());

            fillConstraints.gridx = 0;
            fillConstraints.gridy = 0;
            fillConstraints.weightx = 1.0;
            fillConstraints.weighty = 1.0;
            fillConstraints.fill = GridBagConstraints.BOTH;
            fillConstraints.ipadx = 0;
            fillConstraints.ipady = 0;
            fillConstraints.insets = new Insets(0, 0, 0, 0);

            anchorConstraints.gridx = 1;
            anchorConstraints.gridy = 0;
            anchorConstraints.ipadx = 0; //doesn't matter
            anchorConstraints.ipady = 0; //doesn't matter
            // Insets keep the copy button 10 pixels from the top and sides; NORTH keeps it at the
            // top while the text area takes all spare space.
            anchorConstraints.insets = new Insets(10, 10, 0, 10);
            anchorConstraints.anchor = GridBagConstraints.NORTH;

            m_tabSummary.add(getJScrollPane(), fillConstraints);
            m_tabSummary.add(getJPanel3(), anchorConstraints);
        }
        return m_tabSummary;
    }

    /**
     * This method initializes jScrollPane
     * 
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getJScrollPane()
    {
        if (jScrollPane == null)
        {
            jScrollPane = new JScrollPane();
            jScrollPane.setViewportView(getM_textAreaSummary());
        }
        return jScrollPane;
    }

    /**
     * This method initializes m_textAreaSummary
     * 
     * @return javax.swing.JTextArea
     */
    private JTextArea getM_textAreaSummary()
    {
        if (m_textAreaSummary == null)
        {
            m_textAreaSummary = new JTextArea();
            m_textAreaSummary.setRows(20);
            m_textAreaSummary.setColumns(60);
            m_textAreaSummary.setEditable(false);
            m_textAreaSummary.setLineWrap(true);
            m_textAreaSummary.setWrapStyleWord(true);
        }
        return m_textAreaSummary;
    }

    /**
     * This method initializes m_btnSummaryCopy
     * 
     * @return javax.swing.JButton
     */
    private JButton getM_btnSummaryCopy()
    {
        if (m_btnSummaryCopy == null)
        {
            m_btnSummaryCopy = new JButton();
            m_btnSummaryCopy.setText(Messages.getString("SupportInformationPane.Summary.Copy.Button.Title")); //$NON-NLS-1$
            m_btnSummaryCopy.setToolTipText(Messages.getString("SupportInformationPane.Summary.Copy.Button.Tooltip")); //$NON-NLS-1$
            m_btnSummaryCopy.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Selects all text so copy() can put it on the system clipboard, then clears
                    // the selection.
                    m_textAreaSummary.selectAll();
                    m_textAreaSummary.copy();
                    m_textAreaSummary.select(0, 0);
                }
            });
        }
        return m_btnSummaryCopy;
    }

    /**
     * This method initializes jPanel3
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel3()
    {
        if (jPanel3 == null)
        {
            jPanel3 = new JPanel();
            // A one-row grid with one button makes the button fill its small panel.
            GridLayout gridLayout = new GridLayout();
            jPanel3.setLayout(gridLayout);
            gridLayout.setRows(1);
            jPanel3.add(getM_btnSummaryCopy(), null);
        }
        return jPanel3;
    }

    /**
     * This method initializes jScrollPane1
     * 
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getJScrollPane1()
    {
        if (jScrollPane1 == null)
        {
            jScrollPane1 = new JScrollPane();
            jScrollPane1.setViewportView(getM_textAreaExceptionStackTrace());
        }
        return jScrollPane1;
    }

    /**
     * This method initializes m_textAreaExceptionStackTrace
     * 
     * @return javax.swing.JTextArea
     */
    private JTextArea getM_textAreaExceptionStackTrace()
    {
        if (m_textAreaExceptionStackTrace == null)
        {
            m_textAreaExceptionStackTrace = new JTextArea();
            m_textAreaExceptionStackTrace.setColumns(60);
            m_textAreaExceptionStackTrace.setRows(5);
            m_textAreaExceptionStackTrace.setWrapStyleWord(true);
            m_textAreaExceptionStackTrace.setEditable(false);
            m_textAreaExceptionStackTrace.setLineWrap(true);
        }
        return m_textAreaExceptionStackTrace;
    }

    /**
     * This method initializes jScrollPane2
     * 
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getJScrollPane2()
    {
        if (jScrollPane2 == null)
        {
            jScrollPane2 = new JScrollPane();
            jScrollPane2.setViewportView(getM_textAreaMessage());
        }
        return jScrollPane2;
    }

    /**
     * This method initializes m_textAreaMessage
     * 
     * @return javax.swing.JTextArea
     */
    private JTextArea getM_textAreaMessage()
    {
        if (m_textAreaMessage == null)
        {
            m_textAreaMessage = new JTextArea();
            m_textAreaMessage.setWrapStyleWord(true);
            m_textAreaMessage.setRows(5);
            m_textAreaMessage.setColumns(60);
            m_textAreaMessage.setEditable(false);
            m_textAreaMessage.setLineWrap(true);
        }
        return m_textAreaMessage;
    }

    /**
     * This method initializes m_tabProperties
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getM_tabProperties()
    {
        if (m_tabProperties == null)
        {
            m_tabProperties = new JPanel();
            m_tabProperties.setLayout(new BorderLayout());
            m_tabProperties.add(getJScrollPane3(), BorderLayout.CENTER);
        }
        return m_tabProperties;
    }

    /**
     * This method initializes jScrollPane3
     * 
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getJScrollPane3()
    {
        if (jScrollPane3 == null)
        {
            jScrollPane3 = new JScrollPane();
            jScrollPane3.setViewportView(getM_textAreaProperties());
        }
        return jScrollPane3;
    }

    /**
     * This method initializes m_textAreaProperties
     * 
     * @return javax.swing.JTextArea
     */
    private JTextArea getM_textAreaProperties()
    {
        if (m_textAreaProperties == null)
        {
            m_textAreaProperties = new JTextArea();
            m_textAreaProperties.setWrapStyleWord(true);
            m_textAreaProperties.setLineWrap(true);
            m_textAreaProperties.setEditable(false);
            m_textAreaProperties.setRows(5);
            m_textAreaProperties.setColumns(60);
        }
        return m_textAreaProperties;
    }

}
