package com.dratetro.workgroup.remoting;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationException;
import net.jini.export.Exporter;
import net.jini.jeri.BasicILFactory;
import net.jini.jeri.BasicJeriExporter;
import net.jini.jeri.tcp.TcpServerEndpoint;

/**
 * Factory class to provide facility to create an Exporter with application-wide settings.
 * 
 * <p>
 * The default exporter is a Jeri exporter on an anonymous TCP port, unless the configuration supplies one.
 * 
 */
public class ExporterFactory {

    private Configuration m_config;

    /**
     * Bit mask for makeExporter flags; only this bit is read, so other bits in the flags value
     * have no effect.
     */
    public final static long KEEP_ALIVE = 1L;

    /**
     * Ctor
     * 
     * @throws ConfigurationException
     */
    public ExporterFactory() throws ConfigurationException {
        // Call the other constructor passing in a standard configuration provider
        this(JiniConfigurationProvider.getConfiguration());
    }

    /**
     * Ctor with a caller-supplied configuration.
     * 
     * @param config
     */
    public ExporterFactory(Configuration config) {
        m_config = config;
    }

    /**
     * Make exporter object for export configuration entry.
     * 
     * @param flags Can be 0 or {@link #KEEP_ALIVE}
     * 
     * @return A new exporter.
     * @throws ConfigurationException
     */
    public Exporter makeExporter(long flags) throws ConfigurationException {

        // DGC is not enabled for the default exporter.
        boolean bEnableDGC = false;

        // If bit KEEP_ALIVE is set, set the keep alive flag
        boolean bKeepAlive = (0 != (flags & KEEP_ALIVE));

        // A configured "exporter" entry under the services component replaces the default, and
        // then the flags are ignored. Port 0 means the system picks a free TCP port.
        return (Exporter) m_config.getEntry("com.dratetro.workgroup.remoting.services", "exporter", Exporter.class,
                new BasicJeriExporter(TcpServerEndpoint.getInstance(0), new BasicILFactory(), bEnableDGC, bKeepAlive));
    }
}
