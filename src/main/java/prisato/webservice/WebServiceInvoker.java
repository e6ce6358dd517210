package prisato.webservice;

/* This interface is implemented by the class prisato.webservice.WebServiceInvokerImpl.
 */
public interface WebServiceInvoker {

	/** Invoke the method. */
	public Object invokeWebService() throws Exception;
	
}
