package prisato.xml;

import flux.Configuration;
import flux.Engine;
import flux.EngineException;
import flux.Factory;
import flux.xml.XmlEngine;
import flux.xml.XmlEngineHelper;
import flux.xml.XmlFactory;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Default XML factory, loaded by name from XmlFactory.makeInstance. Engines are made and looked
 * up through flux.Factory and wrapped in an XmlEngineImpl.
 */
public class XmlFactoryImpl extends XmlFactory {

	public Configuration makeConfiguration() throws EngineException {
		return Factory.makeInstance().makeConfiguration();
	}

	public Configuration makeConfigurationFromXml(String xml) throws EngineException {
		return Factory.makeInstance().makeConfiguration(xml);
	}

	public XmlEngine makeXmlEngine() throws EngineException {
		return wrapEngine(Factory.makeInstance().makeEngine());
	}

	public XmlEngine makeXmlEngine(Configuration configuration) throws EngineException, RemoteException {
		return wrapEngine(Factory.makeInstance().makeEngine(configuration));
	}

	/**
	 * Logs the user in to the wrapped engine. The connection timeout is not used by a local
	 * engine.
	 */
	public XmlEngine wrapXmlEngine(XmlEngine e, int connectionTimeout, String username, String password) {
		try {
			// The login goes to the engine inside e, and the same e is returned.
			Factory.makeInstance().makeLocalSecurity().login(e.getEngine(), username, password);
		} catch (Exception ex) {
			// Login failures come out unchecked, as an IllegalStateException carrying the
			// failure's message.
			throw new IllegalStateException(ex.getMessage());
		}
		return e;
	}

	public XmlEngine lookupRmiXmlEngine(Configuration configuration) throws EngineException, RemoteException, NotBoundException {
		return wrapEngine(Factory.makeInstance().lookupRmiEngine(configuration));
	}

	/**
	 * A new wrapper on every call; none is cached.
	 */
	public XmlEngine wrapEngine(Engine e) {
		return new XmlEngineImpl(e);
	}

	/**
	 * A new helper on every call.
	 */
	public XmlEngineHelper makeXmlEngineHelper() {
		return new XmlEngineHelperImpl();
	}
}
