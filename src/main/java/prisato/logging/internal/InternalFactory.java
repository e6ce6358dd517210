/*
 * Base logger factory that fills its logger map lazily: getLogger calls the subclass's init while
 * internalLoggers is null, then looks the name up, returning null for unknown names.
 */
package prisato.logging.internal;

import prisato.Master;
import prisato.logging.AbstractLogger;
import prisato.logging.LoggerFactory;

import java.util.Map;

public abstract class InternalFactory extends LoggerFactory {
	
	protected Map internalLoggers;
	protected Master master;

	/** Makes all internal loggers and initializes internalLoggers */
	protected abstract void init();
	
	/* ------ Interface Methods ----- */
	
	public AbstractLogger getLogger(String logger) {
		
		if (internalLoggers == null)
			init();
		
		return (AbstractLogger) internalLoggers.get(logger);
	}
	
	public void setMaster(Master master) {
		
		this.master = master;
	}
}
