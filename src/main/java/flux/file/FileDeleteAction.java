package flux.file;

import flux.Action;

import java.util.Set;

/**
 * Deletes one or more files.
 */
public interface FileDeleteAction extends Action, SingleFileParameter, SimpleFileSource {
    /**
     * Each added FileCriteria selects files for deletion. Here get declares no EngineException.
     */
    public void add( FileCriteria targets );

    public Set get();
}
