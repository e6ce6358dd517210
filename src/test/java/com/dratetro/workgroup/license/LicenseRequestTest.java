package com.dratetro.workgroup.license;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.dratetro.workgroup.license.service.common.FeatureID;
import com.dratetro.workgroup.license.service.common.GroupID;
import com.dratetro.workgroup.license.service.common.ILicenseParams;
import com.dratetro.workgroup.license.service.common.ILicenseToken;
import com.dratetro.workgroup.license.service.common.LicenseStatus;
import com.dratetro.workgroup.license.service.common.LockID;
import com.dratetro.workgroup.license.service.common.NodeID;
import com.dratetro.workgroup.license.service.common.ProductID;
import com.dratetro.workgroup.license.service.consumer.LicenseRequestException;
import com.dratetro.workgroup.license.service.consumer.LicenseRequestManager;
import com.dratetro.workgroup.license.service.consumer.remoting.client.LicenseServiceClient;
import com.dratetro.workgroup.license.service.standin.LicenseServiceStandIn;
import com.dratetro.workgroup.notification.TestWorkgroup;

import org.junit.jupiter.api.Test;

class LicenseRequestTest
{
    @Test
    void licenseRequestIsRefusedAndTheCallerSeesTheRefusal() throws Exception
    {
        TestWorkgroup.join();
        LicenseRequestManager manager = new LicenseRequestManager(new NodeID("node-1"), new ProductID(7));
        ILicenseParams params = manager.createLicenseParams(new FeatureID(3), new GroupID("editors"), new LockID("lock-1"));
        BlockingQueue<ILicenseToken> results = new LinkedBlockingQueue<ILicenseToken>();

        // no license service in the workgroup yet
        assertThrows(LicenseRequestException.class, () -> manager.request(params, results::add));
        // Even when request throws, the callback still gets a NOT_REACHABLE token within 5 s.
        assertEquals(LicenseStatus.NOT_REACHABLE, results.poll(5, TimeUnit.SECONDS).getStatus());

        LicenseServiceStandIn licenseService = new LicenseServiceStandIn();
        licenseService.register();
        try
        {
            // Waits up to 20 s for the client to discover the service just registered.
            long deadline = System.currentTimeMillis() + 20000;
            while (!LicenseServiceClient.getInstance().isAvailable() && System.currentTimeMillis() < deadline)
            {
                Thread.sleep(100);
            }
            assertTrue(LicenseServiceClient.getInstance().isAvailable(), "license service not found");

            // With the service reachable, request no longer throws, and the answer arrives through
            // the callback.
            manager.request(params, results::add);
            ILicenseToken token = results.poll(20, TimeUnit.SECONDS);
            assertNotNull(token, "no answer from the license service");
            // The service refuses: no grant, status NOT_AVAILABLE, and the token carries the same
            // params that were sent.
            assertFalse(token.isGranted());
            assertEquals(LicenseStatus.NOT_AVAILABLE, token.getStatus());
            assertEquals(params, token.getLicenseParams());
        }
        finally
        {
            // Unregistered even on failure, so later tests in the workgroup do not find this
            // service.
            licenseService.unregister();
        }
    }
}
