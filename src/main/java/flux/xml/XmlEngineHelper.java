package flux.xml;

import flux.EngineException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**                                                                    <p>
			Helper methods to convert XML data to {@link flux.FlowChart} and
			<code>java.lang.Object</code> objects
			</p>
			@see Streamable
			@see flux.xml.XmlEngine
*/
public interface XmlEngineHelper {
	/**                                                                    <p>
		 * Returns a list of {@link flux.FlowChart} objects contained within the
		 * <code>is</code> stream.
		 * </p>
		 *
		 * @param is  The source stream.
		 * @return  The list of {@link flux.FlowChart}
		 *   objects.
		 */
	public List makeFlowChartsFromXml(InputStream is) throws EngineException;
	/**                                                                    <p>
			 * Returns a list of {@link flux.FlowChart} objects contained within the
			 * <code>is</code> stream.
			 * </p>
			 *
			 * @param is  The source stream.
			 * @param validate True for xml validation.
			 * @return  The list of {@link flux.FlowChart}
			 *   objects.
			 */
	public List makeFlowChartsFromXml(InputStream is, boolean validate)
			throws EngineException;
	/**                                                                    <p>
		 * Returns the Java bean <code>java.lang.Object</code> contained in this
		 * package.
		 * </p>
		 *
		 * @param is  The source stream.
		 * @return Object   The Java bean (JavaBean) <code>java.lang.Object</code>
		 *   object.
		 */
	public Object makeJavaBeanFromXml(InputStream is) throws EngineException;
	/**                                                                    <p>
			  * Writes a list of {@link flux.FlowChart} objects to the <code>os</code>
			  * stream.
			  * </p>
			  *
			  * @param charts   The list of {@link flux.FlowChart}
			  *                 objects.
			  * @param os  The target stream.
			  * @param validate  Validate the document based on the DTD.
			  */
	public void makeXmlFromFlowCharts(List charts, OutputStream os, boolean validate)
			throws EngineException;
	/**                                                                    <p>
		 * Writes the Java bean <code>java.lang.Object</code> to the
		 * <code>os</code> stream.  This does not use a DTD to validate this document
		 * </p>
		 *
		 * @param o   The Java bean (JavaBean) <code>java.lang.Object</code>
		 *   object.
		 * @param os  The target stream.
		 */
	public void makeXmlFromJavaBean(Object o, OutputStream os)
			throws EngineException;
}
