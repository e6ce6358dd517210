package com.dratetro.workgroup.framework.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * An extensible <code>JPanel</code> for displaying an error/exception message.
 */
public class ErrorPane extends JPanel
{

    /**
     * Encapsulates options stored by an <code>ErrorPane</code> object.
     */
    public final static class Options
    {

        /** The formatted, localized exception msg (may be null) */
        private String m_localizedMsg = null;
        /** The exception to display (may be null) */
        private Throwable m_exception = null;
        /** The time */
        private Date m_time = new Date();

        /**
         * Creates an empty message/exception.
         */
        public Options()
        {
        }

        /**
         * Constructor which does not specify an exception.
         * 
         * @see Options#Options(String, Throwable)
         */
        public Options(String localizedMsg)
        {
            // Delegates with a null exception, so the support dialog hides its exception tab.
            this(localizedMsg, null);
        }

        /**
         * Constructor.
         * 
         * @param localizedMsg
         *            The exception message.
         * @param e
         *            The exception.
         */
        public Options(String localizedMsg, Throwable e)
        {
            m_localizedMsg = localizedMsg;
            m_exception = e;
        }

        /**
         * Gets the exception message.
         * 
         * @return The message.
         */
        public String getLocalizedMessage()
        {
            return m_localizedMsg;
        }

        /**
         * Gets the exception.
         * 
         * @return The exception.
         */
        public Throwable getException()
        {
            return m_exception;
        }

        /**
         * Gets the time associated with the error
         * 
         * @return The time.
         */
        public Date getTime()
        {
            return m_time;
        }
    }

    /**
     * The options used to construct this object.
     */
    private Options m_options = null;

    /** Display area for the localized message. */
    private JTextArea m_textAreaLocalizedMsg = null;

    /** The scroll pane is required for the <code>JTextArea</code> */
    private JScrollPane jScrollPane = null;

    /** Button for opening the support information dialog */
    private JButton jButton = null;

    /**
     * Constructor for a default message with no exception.
     */
    public ErrorPane()
    {
        this(new Options());
    }

    /**
     * Constructor.
     * 
     * @param options
     *            The exception message and exception to display.
     */
    public ErrorPane(Options options)
    {
        m_options = options;

        // initialize must run first because it creates the text area that is filled below.
        initialize();

        JTextArea textArea = getM_textAreaLocalizedMsg();
        textArea.setText(options.getLocalizedMessage());
        // Moves the caret to the start so a long message is shown from its first line rather than
        // scrolled to the end.
        textArea.select(0, 0);
    }

    /**
     * Initialize this object.
     */
    private void initialize()
    {
        GridBagConstraints buttonConstraints = new GridBagConstraints();
        GridBagConstraints scrollConstraints = new GridBagConstraints();

        setLayout(new GridBagLayout());
        // Only an initial size; the enclosing layout uses preferred sizes, which come mainly from
        // the 5-row, 40-column text area.
        setSize(539, 121);

        scrollConstraints.gridx = 0;
        scrollConstraints.gridy = 0;
        // Weight 1.0 in both directions gives all spare space to the message area, so it grows
        // when the dialog is resized.
        scrollConstraints.weightx = 1.0;
        scrollConstraints.weighty = 1.0;
        scrollConstraints.fill = GridBagConstraints.BOTH;
        scrollConstraints.ipadx = 0;
        scrollConstraints.ipady = 0;
        scrollConstraints.insets = new Insets(0, 0, 0, 0);

        buttonConstraints.gridx = 1;
        buttonConstraints.gridy = 0;
        buttonConstraints.ipadx = 0; //doesn't matter
        buttonConstraints.ipady = 0; //doesn't matter
        // A 10-pixel left inset separates the button from the message; NORTH keeps it at the top
        // when the pane grows.
        buttonConstraints.insets = new Insets(0, 10, 0, 0);
        buttonConstraints.anchor = GridBagConstraints.NORTH;

        add(getJScrollPane(), scrollConstraints);
        add(getJButton(), buttonConstraints);
    }

    /**
     * This method initializes m_textAreaLocalizedMsg
     * 
     * @return javax.swing.JTextArea
     */
    private JTextArea getM_textAreaLocalizedMsg()
    {
        if (m_textAreaLocalizedMsg == null)
        {
            m_textAreaLocalizedMsg = new JTextArea();
            m_textAreaLocalizedMsg.setEditable(false);
            // Preferred size is 5 rows by 40 columns; longer text wraps at word boundaries and
            // scrolls.
            m_textAreaLocalizedMsg.setRows(5);
            m_textAreaLocalizedMsg.setColumns(40);
            m_textAreaLocalizedMsg.setLineWrap(true);
            m_textAreaLocalizedMsg.setWrapStyleWord(true);
        }
        return m_textAreaLocalizedMsg;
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
            jScrollPane.setViewportView(getM_textAreaLocalizedMsg());
        }
        return jScrollPane;
    }

    /**
     * This method initializes jButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getJButton()
    {
        if (jButton == null)
        {
            jButton = new JButton();
            jButton.setText(Messages.getString("ErrorPane.SupportInformation.Button.Label")); //$NON-NLS-1$
            jButton.setToolTipText(Messages.getString("ErrorPane.SupportInformation.Button.Tooltip")); //$NON-NLS-1$
            jButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // A new support pane is built on every press from the same Options, so its
                    // time stays the time of the error.
                    Object message = new SupportInformationPane(m_options);
                    JOptionPane optionPane = new JOptionPane(message);
                    JDialog dlg = optionPane.createDialog(ErrorPane.this,
                                                          Messages.getString("ErrorPane.SupportInformation.Dialog.Title")); //$NON-NLS-1$
                    // Resizable so that long stack traces and property lists can be viewed in a
                    // larger window.
                    dlg.setResizable(true);
                    dlg.setVisible(true);
                }
            });
        }
        return jButton;
    }

}
