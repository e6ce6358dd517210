/*
 * Makes a component act as a hyperlink: a left-button click passes the stored URL to
 * BrowserLaunch.openURL. While the pointer is over the component, the parent panel, if one was
 * given, shows the hand cursor, and it gets the default cursor back on exit. The URL can be
 * replaced later through setURL.
 */
package com.dratetro.workgroup.framework.util;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

public class HTMLMouseListener implements MouseListener {

    private String htmlURL = null;

    private JPanel parent = null;

    /**
     * The panel given here is the one whose cursor changes on enter and exit.
     */
    public HTMLMouseListener(JPanel parent, String url) {

        this.parent = parent;
        this.htmlURL = url;

    }

    /**
     * With no parent the cursor helpers do nothing, so only the click behaviour remains.
     */
    public HTMLMouseListener(String url) {

        this.htmlURL = url;

    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {

        changeToWaitCursor();
    }

    @Override
    public void mouseClicked(MouseEvent e) {

        mouseClick(e);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        changeToDefaultCursor();
    }

    private void changeToWaitCursor() {
        if (parent != null) {
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
    }

    private void changeToDefaultCursor() {
        if (parent != null) {
            parent.setCursor(Cursor.getDefaultCursor());
        }
    }
    
    /**
     * Clicks with any button other than BUTTON1 are ignored.
     */
    private void mouseClick(MouseEvent e) {

        // handle just the 1st button
        if (e.getButton() == MouseEvent.BUTTON1) {

            BrowserLaunch.openURL(htmlURL);

        }

    }

    public String getURL() {

        return htmlURL;
    }

    public void setURL(String htmlURL) {

        this.htmlURL = htmlURL;
    }

}
