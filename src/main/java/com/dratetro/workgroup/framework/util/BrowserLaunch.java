package com.dratetro.workgroup.framework.util;

import java.awt.Desktop;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens a URL in the default browser of the desktop.
 */
public class BrowserLaunch {

    private static final Logger s_logger = Logger.getLogger(BrowserLaunch.class.getPackage().getName());

    /**
     * Opens the URL with the desktop's browser, or with xdg-open where the desktop offers no
     * browse action. A failure is logged, never thrown.
     */
    public static void openURL(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                // Malformed URL text fails here with URISyntaxException, which is logged below.
                Desktop.getDesktop().browse(new URI(url));
            } else {
                // start returns without waiting; a missing xdg-open throws IOException, which is
                // also logged.
                new ProcessBuilder("xdg-open", url).start();
            }
        } catch (Exception e) {
            s_logger.log(Level.WARNING, "Could not open a browser on " + url, e);
        }
    }
}
