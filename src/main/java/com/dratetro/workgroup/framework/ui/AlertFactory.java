package com.dratetro.workgroup.framework.ui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * A factory for returning UI components that will be used to issue alerts to
 * the user (e.g. JOptionPane).
 */
public class AlertFactory
{
    /**
     * Empty private constructor to keep this class non-instantiable
     */
    private AlertFactory()
    {
    }

    /**
     * Convenience method to show a confirmation dialog with the supplied
     * message and, optionally, an exception whose details can be viewed in the
     * support information dialog.
     * <p>
     * All other parameters are as specified in <code>showConfirmDialog</code>.
     * </p>
     * 
     * @param parentComponent
     *            See <code>showConfirmDialog</code>.
     * @param message
     *            The message to display.
     * @param e
     *            The exception (may be null).
     * @param title
     *            See <code>showConfirmDialog</code>.
     * @param optionType
     *            See <code>showConfirmDialog</code>.
     * @param messageType
     *            See <code>showConfirmDialog</code>.
     * 
     * @return See <code>showConfirmDialog</code>.
     * 
     * @see #showConfirmDialog(Component, Object, String, int, int)
     */
    public static int showConfirmDialog(Component parentComponent,
                                        String message,
                                        Throwable e,
                                        String title,
                                        int optionType,
                                        int messageType)
    {
        // The message goes in as ErrorPane.Options, so the Object overload always wraps it in an
        // ErrorPane and the dialog is resizable.
        ErrorPane.Options options = new ErrorPane.Options(message, e);
        return showConfirmDialog(parentComponent, options, title, optionType, messageType);
    }

    /**
     * Brings up a dialog with the specified message (shown in an
     * <code>ErrorPane</code> if the message is a String or
     * <code>ErrorPane.Options</code>, or displayed as-is otherwise) and the
     * specified title.
     * <h5>Note</h5>: This is a wrapper around <code>JOptionPane</code> which
     * enhances the message (if a String or <code>ErrorPane.Options</code>) and
     * makes the dialog resizable if an enhanced message is being displayed.
     * <p>
     * All other parameters are as specified in <code>showConfirmDialog</code>.
     * </p>
     * 
     * @param parentComponent
     *            See <code>showConfirmDialog</code>.
     * @param message
     *            A String, <code>ErrorPane.Options</code>, or any other object.
     * @param title
     *            See <code>showConfirmDialog</code>.
     * @param optionType
     *            See <code>showConfirmDialog</code>.
     * @param messageType
     *            See <code>showConfirmDialog</code>.
     * 
     * @return The selected option, or -1 if none was selected.
     * 
     * @see #showMessageDialog(Component, Object, String, int, Icon)
     * 
     * @see JOptionPane#showConfirmDialog(Component, Object, String, int, int)
     * @see JOptionPane#createDialog(Component, String)
     */
    public static int showConfirmDialog(Component parentComponent,
                                        Object message,
                                        String title,
                                        int optionType,
                                        int messageType)
    {
        // Strings and ErrorPane.Options become an ErrorPane here; any other object, including
        // null, is passed to JOptionPane unchanged.
        Object enhancedMsg = enhanceMessage(message);

        JOptionPane pane = new JOptionPane(enhancedMsg, messageType, optionType);

        // The dialog is built by hand instead of using JOptionPane.showConfirmDialog so that it
        // can be made resizable before it is shown.
        JDialog dlg = pane.createDialog(parentComponent, title);

        // Only an ErrorPane message gets a resizable dialog; other messages keep JOptionPane's
        // default fixed size.
        if (enhancedMsg instanceof ErrorPane)
        {
            dlg.setResizable(true);
        }

        // createDialog returns a modal dialog, so this call blocks until the user closes it and
        // the pane's value is set.
        dlg.setVisible(true);

        // Closing the window without pressing a button leaves a non-Integer value in the pane, so
        // -1 is returned in that case.
        int rv = -1;

        Object selection = pane.getValue();
        if (selection instanceof Integer)
        {
            rv = (Integer) selection;
        }
        return rv;
    }

    /**
     * Convenience method to show a message dialog with the supplied message
     * and, optionally, an exception whose details can be viewed in the support
     * information dialog.
     * <p>
     * All other parameters are as specified in <code>showMessageDialog</code>.
     * </p>
     * 
     * @param parentComponent
     *            See <code>showMessageDialog</code>.
     * @param message
     *            The message to display.
     * @param e
     *            The exception (may be null).
     * @param title
     *            See <code>showMessageDialog</code>.
     * @param messageType
     *            See <code>showMessageDialog</code>.
     * 
     * @see #showMessageDialog(Component, Object, String, int, Icon)
     */
    public static void showMessageDialog(Component parentComponent,
                                         String message,
                                         Throwable e,
                                         String title,
                                         int messageType)
    {
        // The null icon lets JOptionPane choose the default icon for messageType.
        ErrorPane.Options options = new ErrorPane.Options(message, e);
        showMessageDialog(parentComponent, options, title, messageType, null);
    }

    /**
     * Brings up a message dialog titled with the specified title and
     * containing an icon and a message (shown in an <code>ErrorPane</code> if
     * the message is a String or <code>ErrorPane.Options</code>, or displayed
     * as-is otherwise).
     * <h5>Note</h5>: This is a wrapper around <code>JOptionPane</code> which
     * enhances the message (if a String or <code>ErrorPane.Options</code>) and
     * makes the dialog resizable if an enhanced message is being displayed.
     * <p>
     * All other parameters are as specified in <code>showMessageDialog</code>.
     * </p>
     * 
     * @param parentComponent
     *            See <code>showMessageDialog</code>.
     * @param message
     *            A String, <code>ErrorPane.Options</code>, or any other object.
     * @param title
     *            See <code>showMessageDialog</code>.
     * @param messageType
     *            See <code>showMessageDialog</code>.
     * @param icon
     *            See <code>showMessageDialog</code>.
     * 
     * @see #showConfirmDialog(Component, String, Throwable, String, int, int)
     * @see #showConfirmDialog(Component, Object, String, int, int)
     * 
     * @see JOptionPane#showConfirmDialog(Component, Object, String, int, int)
     * @see JOptionPane#showMessageDialog(Component, Object, String, int)
     * @see JOptionPane#showMessageDialog(Component, Object, String, int, Icon)
     * @see JOptionPane#createDialog(Component, String)
     */
    public static void showMessageDialog(Component parentComponent,
                                         Object message,
                                         String title,
                                         int messageType,
                                         Icon icon)
    {
        Object enhancedMsg = enhanceMessage(message);
        // DEFAULT_OPTION gives the usual single OK button; the chosen value is not read, so this
        // method returns nothing.
        JOptionPane pane = new JOptionPane(enhancedMsg, messageType,
                                           JOptionPane.DEFAULT_OPTION, icon);
        JDialog dlg = pane.createDialog(parentComponent, title);
        if (enhancedMsg instanceof ErrorPane)
        {
            dlg.setResizable(true);
        }
        // Blocks until the modal dialog is closed.
        dlg.setVisible(true);
    }

    /**
     * Returns an <code>ErrorPane</code> for <code>message</code> if
     * <code>message</code> is a String or an <code>ErrorPane.Options</code>.
     * For all other messages, <code>message</code> is returned as-is.
     * 
     * @param message
     *            A String, <code>ErrorPane.Options</code>, or any other object.
     * 
     * @return Either <code>message</code> or an enhanced version thereof.
     */
    private static Object enhanceMessage(Object message)
    {
        // A null message matches neither instanceof test and is returned as null.
        Object rv = message;

        if (message instanceof String)
        {
            // A plain String becomes Options with no exception; its time is the moment this
            // wrapper is built.
            ErrorPane.Options options = new ErrorPane.Options((String) message);
            rv = new ErrorPane(options);
        }
        else if (message instanceof ErrorPane.Options)
        {
            rv = new ErrorPane((ErrorPane.Options) message);
        }
        else
        {
            // Redundant with the initial value of rv, but keeps every branch explicit.
            rv = message;
        }
        return rv;
    }
}
