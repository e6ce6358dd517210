package flux.file;

/**
 * This trigger guarantees that the last modified date of files criteria does not change between trigger
 * threads.
 */
public interface FileModifiedTrigger extends FileTrigger, FileStableTrigger {
    /**
     * Also a FileStableTrigger, so a stable period applies alongside these criteria.
     */
    public void add( FileCriteria targets );

}
