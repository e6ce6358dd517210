package prisato.xml;

import flux.Engine;
import flux.EngineException;
import flux.FlowChart;
import flux.SubState;
import flux.SuperState;
import flux.TransactionalSession;
import flux.xml.XmlEngine;

import prisato.xml.five_zero_converter.FlowChartToXml5_0;

import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An engine whose flow charts go in and out as 5.0 XML; every other call goes to the engine it
 * wraps.
 */
public class XmlEngineImpl implements XmlEngine {

	/**
	 * Set once by the constructor; every call below uses it.
	 */
	private final Engine engine;

	/**
	 * wrapXmlEngine logs in against this wrapped engine.
	 */
	public Engine getEngine() {
		return engine;
	}

	public void get(OutputStream os) throws EngineException, RemoteException {
		// Output is written without validation.
		new FlowChartToXml5_0().convert(engine.get(), os, false);
	}

	public void getByState(String xml, SuperState superState, SubState subState, OutputStream os) throws EngineException, RemoteException {
		// The xml argument goes to the engine unchanged; only the result is converted.
		new FlowChartToXml5_0().convert(engine.getByState(xml, superState, subState), os, false);
	}

	public void getFlowCharts(String xml, OutputStream os) throws EngineException, RemoteException {
		new FlowChartToXml5_0().convert(engine.getFlowCharts(xml), os, false);
	}

	/**
	 * Adds every flow chart in the document to the engine and returns the names they were added
	 * under.
	 */
	public List put(InputStream is) throws EngineException, RemoteException {
		// Names are kept in document order, one per chart put.
		List names = new ArrayList();
		// The whole document is parsed before any put, so a parse error adds nothing. A failing
		// put stops the loop, and charts added before it stay in the engine.
		for (Iterator it = new XmlEngineHelperImpl().makeFlowChartsFromXml(is, false).iterator(); it.hasNext();) {
			names.add(engine.put((FlowChart) it.next()));
		}
		return names;
	}

	/**
	 * From here on, each call and its exceptions go unchanged to the wrapped engine.
	 */
	public void dispose() throws EngineException, RemoteException {
		engine.dispose();
	}

	public String getAuditTrailExpiration() throws EngineException, RemoteException {
		return engine.getAuditTrailExpiration();
	}

	public int getConcurrencyLevel() throws EngineException, RemoteException {
		return engine.getConcurrencyLevel();
	}

	public String getLogExpiration() throws EngineException, RemoteException {
		return engine.getLogExpiration();
	}

	public boolean isDisposed() throws EngineException, RemoteException {
		return engine.isDisposed();
	}

	public boolean isRunning() throws EngineException, RemoteException {
		return engine.isRunning();
	}

	public boolean join(String namespace, String maximumWaitTimeExpression) throws EngineException, RemoteException {
		return engine.join(namespace, maximumWaitTimeExpression);
	}

	public boolean join(String namespace, String maximumWaitTimeExpression, String pollingDelayTimeExpression) throws EngineException, RemoteException {
		return engine.join(namespace, maximumWaitTimeExpression, pollingDelayTimeExpression);
	}

	public void ping() throws EngineException, RemoteException {
		engine.ping();
	}

	public void setAuditTrailExpiration(String auditTrailExpiration) throws EngineException, RemoteException {
		engine.setAuditTrailExpiration(auditTrailExpiration);
	}

	public void setConcurrencyLevel(int level) throws EngineException, RemoteException {
		engine.setConcurrencyLevel(level);
	}

	public void setLogExpiration(String logExpiration) throws EngineException, RemoteException {
		engine.setLogExpiration(logExpiration);
	}

	public void start() throws EngineException, RemoteException {
		engine.start();
	}

	public void stop() throws EngineException, RemoteException {
		engine.stop();
	}

	public TransactionalSession makeJ2seSession() throws EngineException, RemoteException {
		return engine.makeJ2seSession();
	}

	public long clear() throws EngineException, RemoteException {
		return engine.clear();
	}

	public void clearAuditTrail() throws EngineException, RemoteException {
		engine.clearAuditTrail();
	}

	public void clearLogs() throws EngineException, RemoteException {
		engine.clearLogs();
	}

	public void clearRunHistory() throws EngineException, RemoteException {
		engine.clearRunHistory();
	}

	public void clearRunHistory(String namespace) throws EngineException, RemoteException {
		engine.clearRunHistory(namespace);
	}

	public long clearSignal(String namespace, String signal) throws EngineException, RemoteException {
		return engine.clearSignal(namespace, signal);
	}

	public long clearSignals(String namespace) throws EngineException, RemoteException {
		return engine.clearSignals(namespace);
	}

	public long expedite(String namespace) throws EngineException, RemoteException {
		return engine.expedite(namespace);
	}

	public long interrupt(String namespace) throws EngineException, RemoteException {
		return engine.interrupt(namespace);
	}

	public long pause(String namespace) throws EngineException, RemoteException {
		return engine.pause(namespace);
	}

	public long raiseSignal(String namespace, String signal) throws EngineException, RemoteException {
		return engine.raiseSignal(namespace, signal);
	}

	public long recover(String namespace) throws EngineException, RemoteException {
		return engine.recover(namespace);
	}

	public long recover(String namespace, boolean skipOffendingAction) throws EngineException, RemoteException {
		return engine.recover(namespace, skipOffendingAction);
	}

	public long remove(String namespace) throws EngineException, RemoteException {
		return engine.remove(namespace);
	}

	public long rename(String oldNamespace, String newNamespace) throws EngineException, RemoteException {
		return engine.rename(oldNamespace, newNamespace);
	}

	public long resume(String namespace) throws EngineException, RemoteException {
		return engine.resume(namespace);
	}

	public long size() throws EngineException, RemoteException {
		return engine.size();
	}

	public long size(String namespace) throws EngineException, RemoteException {
		return engine.size(namespace);
	}

	public long sizeByState(String namespace, SuperState superState, SubState subState) throws EngineException, RemoteException {
		return engine.sizeByState(namespace, superState, subState);
	}

	/**
	 * The engine is not checked; a null one fails at its first use.
	 */
	public XmlEngineImpl(Engine engine) {
		this.engine = engine;
	}
}
