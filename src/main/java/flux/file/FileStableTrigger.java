/*
 * Gives a trigger a stable period, held as a String; its setter can throw EngineException.
 */
package flux.file;

import flux.EngineException;

public interface FileStableTrigger {

    public String getStablePeriod();

    public void setStablePeriod( String stablePeriod ) throws EngineException;

}
