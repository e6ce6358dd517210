package com.dratetro.workgroup.timesync.common;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

/**
 * The public interface for accessing the Avid Time Synchronization Service.
 *
 */
public interface IAvidTimeSynchronizationService extends Remote {
   
	   /**
	    * Request that the Time Synchronization Service perform a latency check.
	    * Latency information will be published back to the requestor using a notification
	    * of type {@link AvidTimeSynchronizationLatencyCheckNotification}.
	     *
	    * @param requestID A serializable object that can be used by the caller to uniquely
	    * 				identify the request.  It gets passed directly, uninspected, to
	    * 				the response.
	    * @throws RemoteException
	    */
	   void requestLatencyCheck(Serializable requestID) throws RemoteException;
	   
	   /**
	    * Remote call, so a RemoteException covers transport failures as well as service errors.
	    */
	   public Date getCurrentTime() throws RemoteException;

}
