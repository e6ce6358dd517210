package flux.file;

import flux.ForEachAction;

import java.util.Set;

/**
 * Like a for loop, this operates on a set of files, returning each file as the child loop runs.
 */
public interface ForEachFileAction extends ForEachAction, SingleFileParameter {
    /**
     * Adds criteria for the files the loop visits. Here get declares no EngineException.
     */
    public void add( FileCriteria action );

    public Set get();

}
