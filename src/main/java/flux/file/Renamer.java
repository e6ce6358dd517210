package flux.file;

/**
 * A Renamer is responsible for changing from one pattern to another pattern; it is used for remapping
 * the source file names to the target.
 * <p>
 * Existing implementations of the Renamer: 1. GlobRenamer: use is a glob to specify the mapping 2.
 * RegexRenamer: use regular expression to specify the mapping
 */
public interface Renamer {
    /**
     * @return the pattern that is the source of the renaming
     */
    public String getFromPattern();

    /**
     * @return the pattern that the 'from' will be mapped to.
     */
    public String getToPattern();

    /**
     * Map the input string by the from and to patterns of this renamer.
     *
     * @param input
     *            the input string to map
     * @return the mapped string
     */
    public String map( String input ) throws FileActionException;

    /**
     * @param fromPattern
     *            the source pattern.
     */
    public void setFromPattern( String fromPattern );

    /**
     * @param toPattern
     *            the target pattern.
     */
    public void setToPattern( String toPattern );
}
