package flux.xml;

import flux.Control;
import flux.Engine;
import flux.Transactable;
import flux.TransactionalSessionFactory;

import java.rmi.Remote;

/**                                                                    <p>
		Contains all engine methods in an XML API
		</p>
		@see Streamable
		@see flux.xml.XmlEngineHelper
*/
public interface XmlEngine extends Control, TransactionalSessionFactory,
  Streamable, Transactable, java.rmi.Remote
{
  /**
   * Gives access to the engine behind this XML facade.
   */
  public Engine getEngine();
}
