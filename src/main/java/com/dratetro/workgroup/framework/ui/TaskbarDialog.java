package com.dratetro.workgroup.framework.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * A modal <code>JDialog</code> that gets an entry in the task bar.
 * <p>
 * The owner frame is made undecorated and not resizable. When the dialog is
 * opened, the owner frame is shown with a size of 0 x 0, placed off screen
 * and titled with the dialog's title, so that its task bar entry represents
 * the dialog. When the dialog is closed, the owner frame is hidden again.
 * </p>
 */
public class TaskbarDialog extends JDialog
{
    private Frame m_ownerFrame = null;

    /**
     * Constructor for a modal dialog.
     * 
     * @param parent
     *            The parent frame.
     */
    public TaskbarDialog(JFrame parent)
    {
        // The dialog is modal; a null parent makes Swing supply a shared hidden frame as owner,
        // which this class then alters.
        super(parent, true);

        // getOwner returns the frame given to super, or the shared frame when parent was null.
        m_ownerFrame = (Frame) getOwner();

        // Owner frame is not resizable and has no decorations
        m_ownerFrame.setResizable(false);
        // setUndecorated throws IllegalComponentStateException if the frame is already
        // displayable, so the parent must not have been shown yet.
        m_ownerFrame.setUndecorated(true);

        // Disposed rather than hidden on close, so windowClosed fires and hides the owner frame, and
        // windowOpened fires again when the dialog is reopened.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent e)
            {
                hideTaskbarWindow();
                super.windowClosed(e);
            }
            
            @Override
            public void windowOpened(WindowEvent e)
            {
                // The owner frame is shown when the dialog opens so the task bar entry exists
                // while it is up; toFront keeps the dialog above it.
                showTaskbarWindow();
                super.windowOpened(e);
                toFront();
            }
        });
    }

    /**
     * Sets the caption in the task bar and shows the owner frame.
     */
    public void showTaskbarWindow()
    {
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

        // Placed past the bottom-right corner of the primary screen so the frame is never visible;
        // for a 1920 x 1080 screen it goes to 2020, 2080.
        m_ownerFrame.setLocation(dim.width + 100, dim.height + 1000);

        // Zero size and off-screen location, so only the task bar entry shows
        m_ownerFrame.setSize(0, 0);
        // The task bar entry shows the dialog's title as read at the time the dialog opens.
        m_ownerFrame.setTitle(getTitle());
        m_ownerFrame.setVisible(true);
    }

    /**
     * Hides the owner frame shown by <code>showTaskbarWindow()</code>.
     */
    public void hideTaskbarWindow()
    {
        m_ownerFrame.setVisible(false);
    }
}
