package flux.file;

import flux.Action;

import java.util.Set;

/**
 * Redeclares add and get without throws clauses, so callers of this type need not handle
 * EngineException from get.
 */
public interface FileCreateAction extends SingleFileParameter, SimpleFileSource, Action {
    public void add( FileCriteria a );

    public Set get();

    public boolean getTruncate();

    /**
     * 
     * @param truncate
     *            if true, the file will be truncated on creation if it previously existed and the
     *            last modified date will change. If false, the file will only be created if it does
     *            not exist and its last mod date will remain the same.
     */
    public void setTruncate( boolean truncate );
}
