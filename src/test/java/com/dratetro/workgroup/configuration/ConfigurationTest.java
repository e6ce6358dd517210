package com.dratetro.workgroup.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.workgroup.notification.TestWorkgroup;
import com.dratetro.workgroup.prefs.PreferencesSetup;
import com.dratetro.workgroup.remoting.DiscoveryConfiguration;
import com.dratetro.workgroup.remoting.entry.ProductInfo;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.ServiceDiscoveryManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ConfigurationTest
{
    @BeforeAll
    public static void setUpPreferences() throws Exception
    {
        PreferencesSetup prefs = PreferencesSetup.getInstance();
        if (!prefs.isInstalled())
        {
            prefs.setProductInfo(new ProductInfo("Workgroup Test", "Dratetro", "1.0")).install();
        }
    }

    @Test
    public void propertiesAreStoredReadBackAndChanged() throws Exception
    {
        String path = "configurationtest/objects" + System.nanoTime();
        ConfigurationObject stored = new ConfigurationObject(path, ConfigurationStore.USER);
        stored.addProperty("port", 4000);
        stored.addProperty("host", "alpha");
        stored.addProperty("verbose", true);
        stored.addProperty("ratio", 0.5f);
        stored.apply();
        try
        {
            ConfigurationObject read = new ConfigurationObject(path, ConfigurationStore.USER);
            read.autoLoad();
            assertEquals(4, read.getProperties().size());
            assertEquals(4000, read.getProperty("port").intValue());
            assertEquals("alpha", read.getProperty("host").stringValue());
            assertTrue(read.getProperty("verbose").boolValue());
            assertEquals(0.5f, read.getProperty("ratio").floatValue());

            IConfigurationProperty port = read.loadProperty(ConfigurationPropertyType.INT, "port", Integer.valueOf(1));
            assertEquals(4000, port.intValue());
            port.setValue(Integer.valueOf(4001));
            read.apply();
            ConfigurationObject changed = new ConfigurationObject(path, ConfigurationStore.USER);
            assertEquals(4001, changed.loadProperty(ConfigurationPropertyType.INT, "port", Integer.valueOf(1)).intValue());
            assertEquals("default", changed.loadProperty(ConfigurationPropertyType.STRING, "absent", "default").stringValue());

            assertNull(changed.getProperty("missing"));
            assertThrows(ConfigurationPropertyNotFoundException.class, () -> read.getProperty(ConfigurationPropertyType.STRING, "port"));
            assertThrows(ConfigurationPropertyNotFoundException.class, () -> read.getProperty("host").intValue());
            assertThrows(ConfigurationServiceException.class, () -> ConfigurationPropertyType.create("DOUBLE"));
        }
        finally
        {
            stored.clear();
        }
    }

    @Test
    public void aPropertyStoredWithAnotherTypeIsReadAsStored() throws Exception
    {
        String path = "configurationtest/retyped" + System.nanoTime();
        ConfigurationObject stored = new ConfigurationObject(path, ConfigurationStore.USER);
        stored.addProperty("port", 4000);
        stored.apply();
        try
        {
            IConfigurationProperty port = new ConfigurationObject(path, ConfigurationStore.USER)
                    .loadProperty(ConfigurationPropertyType.LONG, "port", Long.valueOf(1));
            assertEquals(ConfigurationPropertyType.INT, port.getType());
            assertEquals(4000, port.intValue());
        }
        finally
        {
            stored.clear();
        }
    }

    @Test
    public void theServiceStartsAndTheLocalDialogSavesAnEdit() throws Exception
    {
        TestWorkgroup.join();
        ConfigurationServiceSetup.getInstance().install();
        ServiceDiscoveryManager sdm = new ServiceDiscoveryManager(DiscoveryConfiguration.getDiscoveryManager(), null);
        ServiceItem item = sdm.lookup(new ServiceTemplate(null, new Class[] { IConfigurationService.class }, null), null, 20000);
        sdm.terminate();
        assertNotNull(item, "configuration service not found in the lookup service");

        String path = "configurationtest/dialog" + System.nanoTime();
        final List<IConfigurationFactory> updates = new ArrayList<IConfigurationFactory>();
        ConfigurationServiceSetup.getInstance().addConfigurationFactory(new PortFactory(path), new IConfigured()
        {
            public IConfigurationFactory update(IConfigurationFactory factory)
            {
                updates.add(factory);
                return factory;
            }
        });
        final List<Object> heard = new ArrayList<Object>();
        final LocalConfigurationDialog[] dialog = new LocalConfigurationDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new LocalConfigurationDialog();
            JTabbedPane tabs = find(dialog[0].getContentPane(), JTabbedPane.class);
            PortPanel panel = (PortPanel) tabs.getComponentAt(tabs.indexOfTab("Test ports"));
            panel.addDirtyListener(o -> heard.add("dirty"));
            panel.addApplyActivationListener(new IApplyActivationListener()
            {
                public void requestApply(Object source) { heard.add("apply"); }
                public void requestReset(Object source) { heard.add("reset"); }
            });
            panel.m_field.setText("4711");
            panel.m_field.postActionEvent();
            for (JButton button : findAll(dialog[0].getContentPane(), JButton.class))
            {
                if (button.getText().equals("Apply"))
                {
                    button.doClick();
                }
            }
            dialog[0].dispose();
        });
        try
        {
            assertEquals(Arrays.asList("dirty", "apply"), heard.subList(heard.size() - 2, heard.size()));
            assertEquals(1, updates.size());
            ConfigurationObject saved = new ConfigurationObject(path, ConfigurationStore.USER);
            assertEquals(4711, saved.loadProperty(ConfigurationPropertyType.INT, "port", Integer.valueOf(0)).intValue());
        }
        finally
        {
            new ConfigurationObject(path, ConfigurationStore.USER).clear();
        }
    }

    private static <T> T find(Container container, Class<T> type)
    {
        return findAll(container, type).get(0);
    }

    private static <T> List<T> findAll(Container container, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents())
        {
            if (type.isInstance(component))
            {
                found.add(type.cast(component));
            }
            if (component instanceof Container)
            {
                found.addAll(findAll((Container) component, type));
            }
        }
        return found;
    }

    /**
     * A configuration factory as a service hands one to the configuration service: a port setting
     * and the panel that edits it.
     */
    static class PortFactory implements IIdentifiableConfigurationFactory
    {
        private static final long serialVersionUID = 1L;
        private final ConfigurationObject m_object;
        private transient PortPanel m_panel;

        PortFactory(String path)
        {
            m_object = new ConfigurationObject(path, ConfigurationStore.USER);
            m_object.addProperty("port", 4000);
        }

        public JPanel getUI()
        {
            if (m_panel == null)
            {
                m_panel = new PortPanel(m_object);
            }
            return m_panel;
        }

        public String getName() { return "Test ports"; }

        public String getID() { return "test-ports"; }

        public IConfigurationObject getConfigurationObject() { return m_object; }
    }

    static class PortPanel extends DirtyNotifierJPanel implements IConfigurationUI
    {
        private final IConfigurationObject m_object;
        final JTextField m_field;

        PortPanel(IConfigurationObject object)
        {
            m_object = object;
            m_field = new JTextField(String.valueOf(object.getProperty("port").getValue()), 6);
            m_field.getDocument().addDocumentListener(new DocumentListener()
            {
                public void insertUpdate(DocumentEvent e) { notifyDirtyListeners(); }
                public void removeUpdate(DocumentEvent e) { notifyDirtyListeners(); }
                public void changedUpdate(DocumentEvent e) { notifyDirtyListeners(); }
            });
            m_field.addActionListener(e -> requestApply());
            add(m_field);
        }

        public boolean apply()
        {
            m_object.getProperty("port").setValue(Integer.valueOf(m_field.getText()));
            return true;
        }

        public void reset()
        {
            m_field.setText(String.valueOf(m_object.getProperty("port").getValue()));
        }
    }
}
