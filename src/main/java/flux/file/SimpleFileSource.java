package flux.file;

import flux.EngineException;

import java.util.Set;

/**
 * In almost all scenarios, FileCriteria can be used as a source. This provides a backwards
 * compatible mechanism for clients using older versions of the file schema.
 */
public interface SimpleFileSource {

    /**
     * Retries hand a saved Set back through setSimpleFileSource, and both directions may throw
     * EngineException.
     */
    public Set getSimpleFileSource() throws EngineException;

    /**
     * This is for retries.
     * 
     * @param fileSource
     */
    public void setSimpleFileSource( Set fileSource ) throws EngineException;

}
