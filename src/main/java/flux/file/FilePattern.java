/*
 * Pairs a file pattern string with a minimum count, both readable and settable.
 */
package flux.file;

public interface FilePattern {
    public int getMinimumCount();

    public String getPattern();

    public void setMinimumCount( int minCount );

    public void setPattern( String pattern );

}
