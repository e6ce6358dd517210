package flux.file;

/**
 * This trigger lets you specify which files must not exist before another part of your flow will
 * run.
 */
public interface FileNotExistTrigger extends FileTrigger {
    /**
     * Unlike the exist and modified triggers, this one has no stable period.
     */
    public void add( FileCriteria targets );

}
