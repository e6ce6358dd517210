package flux.file;

import java.util.Set;

/**
 * Criteria used in file actions and triggers to select a collection of files
 */
public interface FileCriteria {
    /**
     * Regex filters are kept apart from includes and excludes and are read back through
     * getRegexFilters.
     */
    public void addRegexFilter( String regEx );

    public void exclude( String exclude );

    public String getBaseDirectory();

    public Set getExcludes();

    public Host getHost();

    public Set getIncludePatterns();

    public Set getIncludes();

    public Set getRegexFilters();

    public void include( String include );

    public void include( String include, int minCount );

    public void setBaseDirectory( String newBaseDir );

    public void setHost( Host host );
}
