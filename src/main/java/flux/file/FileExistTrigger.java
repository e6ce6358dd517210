package flux.file;

/**
 * This trigger allows you to specify which files need to exist before another part of your flow will
 * run.
 */
public interface FileExistTrigger extends FileTrigger, FileStableTrigger {
    /**
     * Also a FileStableTrigger, so a stable period applies alongside these criteria.
     */
    public void add( FileCriteria targets );

}
