/*
 * Base class for trigger actions: subclasses supply verify, execute and the next polling date.
 * expedite refuses to fire early by throwing NotTriggeredException unless a subclass overrides it.
 */
package prisato;

import flux.EngineException;
import flux.FlowContext;
import flux.dev.NotTriggeredException;
import flux.file.FileActionException;

import prisato.dev.TriggerDev;

import java.util.Date;

public abstract class TriggerImpl extends ActionImpl implements TriggerDev {

	public Object expedite(FlowContext flowContext) throws Exception, NotTriggeredException {
		throw new NotTriggeredException();
	}

	/**
	 * verify
	 * @throws EngineException
	 */
	public abstract void verify() throws EngineException, FileActionException;

	/**
	 * execute
	 * @param flowContext FlowContext
	 */
	public abstract Object execute(FlowContext flowContext) throws Exception;

	public abstract Date getNextPollingDate();

	public TriggerImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

	public TriggerImpl() {
	}
}
