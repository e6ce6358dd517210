package flux.xml;

import flux.Configuration;
import flux.Engine;
import flux.EngineException;

import prisato.ClassForName;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**   <p>
 *     Factory used to create several implmentations of the Flux API that supports sending data as XML.  These methods are very large-grained
 *     and less likely to cause adverse effects on the network connection when size is a node.
 *     Warning: To use this interface, {prisato}/xml/*.jar must be included in your CLASSPATH
 * </p>
 *
 *
 *  @see Streamable
 *  @see XmlEngine
 *  @see XmlEngineHelper
 */
public abstract class XmlFactory
{
  /**    <p>
 * 	Constant used sometimes when the user wants to pass "infinite" as a value.
 * </p>
 *
 */
  public final static int INFINITY = -1;

  /**
   * 	<p>
   *     Creates a configuration that can be used to create or lookup an RMI engine.
   * </p>
   *
   */
  abstract public flux.Configuration makeConfiguration() throws EngineException;

  /**
   * 	<p>
   *     Creates a configuration object from the text supplied in xml format.
   * </p>
   *
   */
  abstract public flux.Configuration makeConfigurationFromXml( String xml ) throws EngineException;

  /**
   * 	 Constructs an instance of the default implementation.
   * 	<code>
   * 		flux.xml.XmlEngine e = flux.xml.XmlFactory.makeInstance().makeXmlEngine();
   * 	</code>
   */
  public static XmlFactory makeInstance()
  {
    // The implementation is loaded by name, so this API compiles without the xml jar and fails
    // only when the factory is made.
    try
    {
      // The implementation class must have a public no-arg constructor for newInstance to succeed.
      return ( XmlFactory )ClassForName.forName( "prisato.xml.XmlFactoryImpl" ).newInstance();
    }
    catch( ClassNotFoundException e )
    {
      // Unchecked, so callers need no throws clause; the message names the class to put on the
      // class path.
      throw new IllegalStateException( "Could not find prisato.xml.XmlFactoryImpl on the class path." );
    }
    catch( IllegalAccessException e )
    {
      // Thrown when the implementation constructor is not accessible.
      throw new IllegalStateException( "Please report this error to support@vendor.example: " + e.getMessage() );
    }
    catch( InstantiationException e )
    {
      // Thrown when the class is abstract or an interface, or cannot be made by newInstance.
      throw new IllegalStateException( "Please report this error to support@vendor.example: " + e.getMessage() );
    }
  }

  /**
   * 	Constructs an instance of the default implementation.
   *    <code>
   *        flux.xml.XmlEngine e = flux.xml.XmlFactory.makeInstance().makeXmlEngine();
   *    </code>
   */
  abstract public XmlEngine makeXmlEngine() throws EngineException;

  /**                                                                    <p>
     * Creates an XmlEngine object using values from the supplied property file
     * that can be accessed over the network via rmi.  This method should be used
     * rather than {@link #makeXmlEngine} when you want your engine accessible
     * via rmi.
     * </p>
     *
     * @param configuration Used to configure the cluster name and the flux database.
     * @return The newly cerated {@link XmlEngine} object.
     */
  abstract public XmlEngine makeXmlEngine( flux.Configuration configuration ) throws EngineException, java.rmi.RemoteException;

  /**                                                                    <p>
			Returns an {@link flux.xml.XmlEngine} instance that works with the supplied password
			and username.  By default, all {@link flux.xml.XmlEngine} instances allow the user access
			to methods that do not require a username or password.
			</p>
			@param e An <code>flux.xml.XmlEngine</code> object supplied by {@link #makeXmlEngine} or {@link #makeXmlEngine}.
			@param username The user of the actor
			@param password  The user's password
	*/
  abstract public XmlEngine wrapXmlEngine( XmlEngine e, int connectionTimeout, String username, String password );

  /**                                                                    <p>
			Lookup an Engine object by the cluster name using values from the supplied
			configuration, which can be accessed over the network via rmi.
			</p>
			@param configuration contains properties needed to connect to a flux cluster
  */
  abstract public XmlEngine lookupRmiXmlEngine( flux.Configuration configuration ) throws EngineException, java.rmi.RemoteException, java.rmi.NotBoundException;

  /**                                                                    <p>
			Wraps the Engine object by coversing the input parameters from the interface.
			This method is typically used by external classes to overide the XmlEngine's API for purposes
			of capturing more API calls or converting data from POJO to String.
			</p>
	*/
  abstract public XmlEngine wrapEngine( final Engine e );

  /**                                                                    <p>
			Returns an engine helper object.
			</p>
	*/
  public abstract XmlEngineHelper makeXmlEngineHelper();
}
