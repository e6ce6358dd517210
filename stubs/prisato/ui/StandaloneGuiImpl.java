/*
 * Stand-in for the standalone development GUI (a whole program of its own): a plain window that
 * closes on request, so UiFactory.makeStandaloneGui has something
 * to run.
 */
package prisato.ui;

import flux.ui.StandaloneGui;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

class StandaloneGuiImpl implements StandaloneGui {

    JFrame frame;

    public void run() {
        SwingUtilities.invokeLater(() -> {
            frame = new JFrame("Standalone development GUI");
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(new JLabel("Standalone development GUI"));
            frame.pack();
            frame.setVisible(true);
        });
    }
}
