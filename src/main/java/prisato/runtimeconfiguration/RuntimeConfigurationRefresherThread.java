/*
 * Reloads the runtime configuration file in a background thread on the schedule given by the
 * configuration's refresh time expression. The constructor checks that expression, loads the file
 * once, records the load time and only then starts the thread. Each pass of run sleeps until the
 * next time the expression yields, then reloads if the loader reports a modification time that is
 * unknown or newer than the last load. An EngineException is logged and ends the thread; other
 * exceptions and errors are logged and the loop continues.
 */
package prisato.runtimeconfiguration;

import flux.Configuration;
import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.logging.Level;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.ErrorMessages;
import prisato.Master;

import java.io.IOException;
import java.util.Date;

public class RuntimeConfigurationRefresherThread extends Thread {

    private Master master;

    /**
     * Set by interrupt and destroy, and checked before each sleep so a stop request ends the loop.
     */
    private boolean isStopped = false;

    private Configuration config;

    private String file;

    private String frequency = "";

    private EngineHelper helper = Factory.makeInstance().makeEngineHelper();

    private RuntimeConfigurationFileLoader loader;

    /**
     * Wall-clock milliseconds of the last successful load, compared against the file's
     * modification time.
     */
    private long lastLoaded = -1L;

    public void interrupt() {
        isStopped = true;
        super.interrupt();
    }

    public void destroy() {
        isStopped = true;
        interrupt();
    }

    public void run() {
        // This starting value is replaced by getNextDelayTime before the first sleep.
        long delay = 54000L;
        for (;;) {
            try {
                if (isStopped) return;
                delay = getNextDelayTime(delay);
                try { if (!isStopped) Thread.sleep(delay); } catch (InterruptedException ie) {
                    master.getFlowChartLogger().info("interrupted.");
                    return;
                }

                long lastModified = loader.getLastModified();
                // A modification time of -1 always forces a reload; otherwise the file is reloaded
                // only when it changed after the last load.
                if (lastModified == -1L || (lastModified > lastLoaded)) {
                    setRuntimeConfigurationFromFile();
                    lastLoaded = System.currentTimeMillis();
                }

                // A null frequency ends the thread after this pass.
                if (frequency == null) {
                    isStopped = true;
                    return;
                }
            } catch (EngineException pe) {
                master.getFlowChartLogger().log(Level.SEVERE,
                    ErrorMessages.makeRuntimeConfigurationLoadingError(file), pe);
                isStopped = true;
                return;
            } catch (Exception e) {
                master.getFlowChartLogger().log(Level.SEVERE,
                    ErrorMessages.makeRuntimeConfigurationLoadingError(file), e);
            } catch (Error err) {
                master.getFlowChartLogger().log(Level.SEVERE,
                    ErrorMessages.makeRuntimeConfigurationLoadingError(file), err);
            }
        }
    }

    private final void setRuntimeConfigurationFromFile()
        throws IOException, EngineException
    {
        RuntimeConfigurationNode loaded = loader.loadRuntimeConfiguration();
        // A loaded throttle whose text is "/ <= 1" is replaced by the throttle of the
        // configuration currently in use before the swap.
        if (loaded.getConcurrencyThrottle().toString().equals("/ <= 1")) {
            loaded.setConcurrencyThrottle(config.getRuntimeConfiguration().getConcurrencyThrottle());
        }
        config.setRuntimeConfiguration(loaded);
    }

    /**
     * Measures from now to the next time the expression yields; a result 60000 ms ahead gives a
     * 60000 ms delay, while zero or less throws, which run treats as fatal.
     */
    private final long getNextDelayTime(long delay) throws EngineException {
        Date current = new Date();
        Date nextRefresh = helper.applyTimeExpression(current, frequency, null, null);
        delay = nextRefresh.getTime() - current.getTime();

        if (delay <= 0) {
            throw new EngineException(
                ErrorMessages.makeTimeExpressionDoesNotEnsureProgress(frequency));
        }

        return delay;
    }

    public RuntimeConfigurationRefresherThread(Master master) throws EngineException {
        this.master = master;
        this.config = master.getConfiguration();
        file = config.getRuntimeConfigurationFile();
        loader = new RuntimeConfigurationFileLoader(
            config.getRuntimeConfigurationFile(), master.getSystemLogger());
        frequency = master.getConfiguration()
            .getRuntimeConfigurationFileRefreshFrequency();
        // Applied once here so a bad expression fails the constructor before any load or thread
        // start.
        helper.applyTimeExpression(frequency, null, null);
        try {
            // An IOException from this first load is wrapped in an EngineException, and the thread
            // is not started.
            setRuntimeConfigurationFromFile();
            lastLoaded = System.currentTimeMillis();
        } catch (IOException ie) {
            throw new EngineException(ie);
        }
        start();
    }

}
