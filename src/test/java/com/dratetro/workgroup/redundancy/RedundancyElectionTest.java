package com.dratetro.workgroup.redundancy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.dratetro.workgroup.notification.TestWorkgroup;
import com.dratetro.workgroup.redundancy.configuration.RedundancyConfigFactory;
import com.dratetro.workgroup.redundancy.election.RedundantServiceEntry;
import com.dratetro.workgroup.remoting.RedundantAbstractServiceImpl;
import com.dratetro.workgroup.remoting.ServiceConfigurationParameters;

import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two redundant services of one redundancy set register with the lookup service, elect one
 * primary, and the other takes over when the primary goes away or is made primary from the
 * redundancy configuration panel (shown under Xvfb).
 */
public class RedundancyElectionTest
{
    /** A redundant service whose own function always works. */
    public static class First extends RedundantAbstractServiceImpl
    {
        public First(String nation) throws ConfigurationException
        {
            // The redundancy set is named by the RedundantServiceEntry; both services pass the
            // same name.
            super(new ServiceConfigurationParameters(null, new Entry[] { new RedundantServiceEntry(nation) }), null);
        }

        /**
         * Empty, so the service's own check never fails and only the election decides who is
         * primary.
         */
        public void verifyService()
        {
        }
    }

    /** A second one; a class of its own so that it gets a service ID of its own. */
    public static class Second extends First
    {
        public Second(String nation) throws ConfigurationException
        {
            super(nation);
        }
    }

    @BeforeAll
    static void shortElections() throws Exception
    {
        // Set once before any test creates a service, to shorten the election phases well below
        // the one-minute limit of waitFor.
        System.setProperty("com.dratetro.workgroup.remoting.redundancy.election.startupdelay", "2000");
        System.setProperty("com.dratetro.workgroup.remoting.redundancy.election.timeout", "3000");
        System.setProperty("com.dratetro.workgroup.remoting.redundancy.election.duration", "1000");
        TestWorkgroup.join();
    }

    @Test
    void twoServicesElectOnePrimaryAndTheOtherTakesOverWhenItGoesAway() throws Exception
    {
        String nation = "set-" + UUID.randomUUID();
        First first = new First(nation);
        Second second = new Second(nation);
        first.register();
        second.register();
        try
        {
            // Settled means exactly one primary, no election running on either side, and both
            // naming the same primary ID.
            waitFor(() -> first.isPrimary() != second.isPrimary() && !first.isElectionInProgress()
                && !second.isElectionInProgress() && first.getPrimaryServiceID() != null
                && first.getPrimaryServiceID().equals(second.getPrimaryServiceID()));
            RedundantAbstractServiceImpl primary = first.isPrimary() ? first : second;
            RedundantAbstractServiceImpl standby = primary == first ? second : first;
            assertEquals(primary.getServiceConfiguration().getServiceID(), standby.getPrimaryServiceID());
            // The population counts both services, the standby included.
            assertEquals(2, standby.getPopulation());

            // a standby that leaves and registers again takes part in the next election
            standby.unregister();
            // Registering again straight after leaving must bring the population back to two.
            standby.register();
            waitFor(() -> standby.getPopulation() == 2 && !standby.isElectionInProgress());

            // With the primary gone, the standby must become primary and name itself.
            primary.unregister();
            waitFor(() -> standby.isPrimary() && !standby.isElectionInProgress());
            assertEquals(standby.getServiceConfiguration().getServiceID(), standby.getPrimaryServiceID());
        }
        finally
        {
            // One of the two may already be unregistered by the test body.
            first.unregister();
            second.unregister();
        }
    }

    @Test
    void configPanelMakesTheStandbyPrimary() throws Exception
    {
        String nation = "set-" + UUID.randomUUID();
        First first = new First(nation);
        Second second = new Second(nation);
        first.register();
        second.register();
        // Created before the try so the finally block can always dispose it.
        JFrame frame = new JFrame("Redundancy Settings");
        try
        {
            waitFor(() -> first.isPrimary() != second.isPrimary() && !first.isElectionInProgress()
                && !second.isElectionInProgress());
            RedundantAbstractServiceImpl standby = first.isPrimary() ? second : first;
            RedundantAbstractServiceImpl primary = standby == first ? second : first;

            JPanel panel = new RedundancyConfigFactory(standby).getUI();
            // Swing work goes on the event dispatch thread; invokeAndWait returns only after the
            // frame is shown, so isShowing can be checked. Showing a frame needs a display.
            SwingUtilities.invokeAndWait(() -> {
                frame.getContentPane().add(panel);
                frame.pack();
                frame.setVisible(true);
            });
            assertTrue(panel.isShowing());
            // The panel's first text field holds the redundancy set name.
            assertEquals(nation, find(panel, JTextField.class, null).getText());
            AbstractButton makePrimary = find(panel, AbstractButton.class, "Make Primary");
            // The click also runs on the event dispatch thread.
            SwingUtilities.invokeAndWait(makePrimary::doClick);

            waitFor(() -> standby.isPrimary() && !primary.isPrimary() && !standby.isElectionInProgress());
            // Taking over from the panel leaves the new primary with the higher redundancy weight.
            assertTrue(standby.getRedundancyWeight() > primary.getRedundancyWeight());
        }
        finally
        {
            SwingUtilities.invokeAndWait(frame::dispose);
            first.unregister();
            second.unregister();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // At most 600 checks 100 ms apart, about 60 s; the condition is checked once more
        // afterwards so the failure reflects its last state.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition reached within a minute");
    }

    /**
     * Searches only the direct children of the container and returns the first match. A non-null
     * text casts the match to AbstractButton, so text may only be given for button types; nothing
     * found raises AssertionError.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text)
    {
        for (Component component : container.getComponents())
        {
            if (type.isInstance(component)
                && (text == null || text.equals(((AbstractButton) component).getText())))
            {
                return type.cast(component);
            }
        }
        throw new AssertionError(type.getSimpleName() + " " + text + " not found");
    }
}
