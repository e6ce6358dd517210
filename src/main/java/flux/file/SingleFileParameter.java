package flux.file;

import flux.EngineException;

import java.util.Set;

/** 
 * Provides the standard interface for objects who only access one set of files.
 * Clear is used for retries.
 */
public interface SingleFileParameter {

    /**
     * IllegalArgumentException is unchecked, so callers are not forced to catch it.
     */
    public void add( FileCriteria filesToTest ) throws java.lang.IllegalArgumentException;

    public void clear() throws EngineException;

    /**
     * @return names of files matching fileTest
     */
    public Set get() throws EngineException;

}
