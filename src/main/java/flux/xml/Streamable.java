package flux.xml;

import flux.EngineException;
import flux.SubState;
import flux.SuperState;

import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.List;

/**    <p>
		Used to make and get XML streams of specific engine data.
		</p>
	*/
public interface Streamable {
	/**                                                                    <p>
	  * Returns the {@link flux.Engine} object specific data in an XML format.
	  * </p>
	  *
	  * @param os   The stream containing the XML data.
	  */
	public void get(OutputStream os) throws EngineException,
			java.rmi.RemoteException;
	/**                                                                    <p>
	  * Returns the {@link flux.Engine} object specific data in an XML format.
	  * </p>
	  *
	  * @param os   The stream containing the XML data.
	  */
	public void getByState(String xml, SuperState superState,
			SubState subState, OutputStream os) throws EngineException,
			java.rmi.RemoteException;
	/**                                                                    <p>
			Returns the {@link flux.Engine} object specific data in an XML format.
			</p>
			@param os   The stream containing the XML data.
	*/
	public void getFlowCharts(String xml, OutputStream os) throws EngineException,
			java.rmi.RemoteException;
	/**                                                                    <p>
			Stores the {@link flux.Engine} object specific data into the space.
			</p>
			@param is   The stream containing an XML document representing a number of flowCharts.
			@return   String	The flowchart names that were added to the {@link flux.Engine} object.
	*/
	public List/*String*/ put(InputStream is) throws EngineException,
			java.rmi.RemoteException;
}
