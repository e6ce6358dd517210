package com.dratetro.workgroup.diagnostics.remotelogging;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.workgroup.notification.TestWorkgroup;
import com.dratetro.workgroup.remoting.DiscoveryConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.ServiceDiscoveryManager;

import org.junit.jupiter.api.Test;

public class RemoteLoggingTest
{
    @Test
    public void recordsReachAListenerFoundThroughTheLookupService() throws Exception
    {
        TestWorkgroup.join();
        RemoteLoggingSetup.getInstance().install();

        ServiceDiscoveryManager sdm = new ServiceDiscoveryManager(DiscoveryConfiguration.getDiscoveryManager(), null);
        // Waits at most 20000 ms for the service to register.
        ServiceItem item = sdm.lookup(new ServiceTemplate(null, new Class[] { IRemoteLoggingProducer.class }, null), null, 20000);
        sdm.terminate();
        assertNotNull(item, "remote logging service not found in the lookup service");
        IRemoteLoggingProducer producer = (IRemoteLoggingProducer) item.service;

        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            // Adding the listener makes the producer connect to this address, and accept waits for
            // that connection.
            producer.addListener(address);
            try (Socket socket = listener.accept())
            {
                // Logged after accept, so the record reaches the connected listener.
                Logger.getLogger("test.remotelogging").warning("relayed to the remote listener");
                // Removing the listener ends the stream. transferTo then returns, and the log ends
                // with </log>.
                producer.removeListener(address);
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                in.transferTo(received);
                // Decoded with the handler's own encoding.
                String log = received.toString(RemoteLoggingHandler.DEFAULT_ENCODING);
                assertTrue(log.contains("<message>relayed to the remote listener</message>"), log);
                assertTrue(log.contains("<logger>test.remotelogging</logger>"), log);
                assertTrue(log.trim().endsWith("</log>"), log);
            }
        }
    }
}
