/*
 * Stands in for a flow context in the agent, where there is no engine, database or variable store.
 * It keeps only a chart carrying the given name, an action name, an interrupt flag and a set of
 * raised signals. Variable and database methods are empty or return null, false or zero, and the
 * logger wraps an OffLogger. Signals are added with raiseSignals or raiseTimeoutSignal and read
 * back through isSignalRaised, isTimedOut and getRaisedSignals.
 */
package prisato;

import flux.Engine;
import flux.EngineException;
import flux.ErrorResult;
import flux.FlowChart;
import flux.FlowContext;
import flux.logging.Logger;

import prisato.core.CaseInsensitiveSet;
import prisato.logging.Loggers;
import prisato.logging.off.OffLogger;

import java.sql.Connection;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

// for agent only
public class FlowContextImplForAgent 
	implements FlowContext
{

    public String getActionName() { return this.actionName; }
    public boolean isInterrupted() {return this.interrupted;}
    public void clear() {}
    public boolean contains(String key) {   return false; }
    public Object get(String obj)  { return null;  }
    public Connection getDatabaseConnection() {return null;}
    public Engine getEngine() { return null;  }
    public ErrorResult getErrorResult() { return null;  }
    public FlowChart getFlowChart() { return this.fc;}
    public long getId() {return 0;}
    public Object getLastResult() { return null;  }
    /**
     * Builds a new logger on each call instead of holding one.
     */
    public Logger getLogger() {  return new Loggers(new OffLogger()); }
    public Set getNames() {  return null; }
    /**
     * Returns a copy, so callers can change the result without changing the stored signals.
     */
    public SortedSet getRaisedSignals() throws EngineException {
        SortedSet retVal = new CaseInsensitiveSet();
        retVal.addAll(this.signals);
        return retVal;
    }//end getRaisedSignals
    public Connection getRawDatabaseConnection() { return null; }
    public String getStatus() throws EngineException { return null;}
    public String getUsername() {return null;}
    /**
     * The only way to set the interrupt flag; isInterrupted just reads it.
     */
    public void interrupt() {this.interrupted = true;}
    /**
     * True only after raiseTimeoutSignal or a raiseSignals call has added the timeout signal built
     * from the same action name.
     */
    public boolean isTimedOut() throws EngineException {
        return this.isSignalRaised(ActionImpl.makeTimeoutSignal(this.actionName));
    }//end isTimedOut

    public boolean isSignalRaised(String name) throws EngineException {
        return this.signals.contains(name);
    }
    public boolean isTransient(String key) {return false;}
    public void put(String key, Object value) {}
    public void put(String s, long cc) {}
    public void put(String s, short cc) {}
    public void put(String s, int cc) {}
    public void put(String s, float cc) {}
    public void put(String s, double cc) {}
    public void put(String s, char cc) {}
    public void put(String s, byte cc) {}
    public void put(String s, boolean cc) {}
    public void putAll(Map map) {}
    public void putTransient(String key, Object value) {}
    public void raiseSignals(Set signals) {this.signals.addAll(signals);}

    public void raiseTimeoutSignal() {
        this.signals.add(ActionImpl.makeTimeoutSignal(this.actionName));
    }//end raiseTimeoutSignal
    public void remove(String key) {}
    public void returnTransient() {}
    public void returnTransient(boolean b) {}
    public void sendToAuditTrail(String msg) {}
    public void setStatus(String s)  {}
    public String substitute(String s) throws EngineException {return null;}
    public int size() {return 0;}
    public boolean willReturnTransient() {return false;}

    /**
     * Sets the chart name without the dollar-sign check that the method name refers to.
     */
    public FlowContextImplForAgent(String fcName, String actionName) {
        this.fc = new FlowChartImpl();
        this.fc.setNameWithoutCheckingForDollarSign(fcName);
        this.actionName = actionName;
    }//end this

    ///////////////////////////////
    // private variables
    ///////////////////////////////
    private boolean interrupted = false;
    private FlowChartImpl     fc = null;
    /**
     * Shared by raiseSignals, raiseTimeoutSignal and isSignalRaised; duplicates collapse because
     * it is a set.
     */
    private SortedSet      signals = new CaseInsensitiveSet();
    private String    actionName;

}//end FlowContextImplForAgent
