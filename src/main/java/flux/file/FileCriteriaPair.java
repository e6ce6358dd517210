package flux.file;

/**
 * A target and a source used to represent the target and source in file copy or move operations.
 */
public interface FileCriteriaPair {
    public FileCriteria getSource();

    public FileCriteria getTarget();

    /**
     * @return the Renamer for the target, or null, if none has been set.
     */
    public Renamer getRenamer();

    /**
     * A plain flag on the pair, set and read independently of source, target and renamer.
     */
    public boolean getPreserveDirectoryStructure();

    public void setSource( FileCriteria source );

    public void setTarget( FileCriteria target );

    /**
     * Set the renamer for this pair.
     * 
     * @param renamer
     *            the renamer to set.
     */
    public void setRenamer( Renamer renamer );

    public void setPreserveDirectoryStructure( boolean preserveDirectoryStructure );
}
