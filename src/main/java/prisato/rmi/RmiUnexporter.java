package prisato.rmi;

import java.rmi.NoSuchObjectException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Starts itself in the constructor; the sleep lets an in-flight reply reach the client before the
 * forced unexport.
 */
public class RmiUnexporter extends Thread {
    private UnicastRemoteObject object;

    public void run() {
        // Give the client time to receive the return value of the
        // current call before the object is unexported.
        try {
            // The delay is fixed at 2000 ms; a call still in progress after that is cut off by the
            // forced unexport.
            Thread.sleep(2000);

            try {
                // force the unexport even if calls are still in progress
                UnicastRemoteObject.unexportObject(object, true);
            } catch(NoSuchObjectException nsoe) {
                // if we get exceptions thrown here then just eat
                // them.
            }
        } catch (Exception e) {
            // ignore any shutting down errors.
         }
    }

    public RmiUnexporter(UnicastRemoteObject object) {
        this.object = object;
        start();
    }

}
