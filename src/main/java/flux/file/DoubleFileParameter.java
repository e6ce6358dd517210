package flux.file;

import flux.EngineException;

import java.util.List;
import java.util.Set;

/** 
 * This is an action parameter that includes source and target directories. It is a requirement for 
 * FileCopy and FileMove actions.
 */
public interface DoubleFileParameter extends SimpleFileSource {

    /**
     * This two-argument add declares no EngineException, unlike the overloads that take mapTarget.
     */
    public void add( FileCriteria source, FileCriteria target );

    public void add( FileCriteria source, FileCriteria target, boolean mapTarget ) throws EngineException;

    /**
     * Add the FileCriteria objects to the pair.
     * 
     * @param source a FileCritera
     * @param target another FileCriteria
     * @param renamer used to rename the target filename.
     * @throws EngineException
     */
    public void add( FileCriteria source, FileCriteria target, boolean mapTarget, Renamer renamer )
        throws EngineException;

    /**
     * Get a list of file criteria pairs.
     * 
     * @return a List of FileCriteriaPair
     */
    public List get();

    /**
     * get just the target for matches.
     */
    public Set getSimpleFileTarget() throws EngineException;

    /**
     * This is used for action retries.
     * 
     * @param fileSource
     * @throws EngineException
     */
    public void setSimpleFileTarget( Set fileSource ) throws EngineException;
}
