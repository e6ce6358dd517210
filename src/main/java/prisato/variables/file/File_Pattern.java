package prisato.variables.file;

import flux.file.FilePattern;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Persistent variable for one include pattern of a file criteria, with the minimum number of files it
 * must match and the files it matched in the last scan.
 */
public class File_Pattern implements FilePattern, Serializable, Cloneable {

    public String pattern;
    public int minimum_count;
    /**
     * The set starts empty, so before any scan only a minimum of zero or less is met.
     */
    public Set matching_files = new HashSet();

    public File_Pattern() {
    }

    public File_Pattern(String pattern, int minimumCount) {
        this.pattern = pattern;
        this.minimum_count = minimumCount;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public int getMinimumCount() {
        return minimum_count;
    }

    public void setMinimumCount(int minimumCount) {
        this.minimum_count = minimumCount;
    }

    public Set getMatchingFiles() {
        return matching_files;
    }

    /**
     * @return whether the last scan matched at least the minimum number of files
     */
    public boolean hasMetMinimumLimit() {
        // Example: 3 matched files against a minimum of 5 gives false. A minimum of 0 is always
        // met.
        return matching_files.size() >= minimum_count;
    }

    public void addMatchingFile(String file) {
        matching_files.add(file);
    }

    /**
     * Drops the files an exclude pattern matched from the files this pattern matched.
     */
    public void removeExcludedFiles(Set excludedFiles) {
        // Removes only the files found in both sets; the given set is not changed.
        matching_files.removeAll(excludedFiles);
    }

    public void setMatchingFiles(Set matchingFiles) {
        // Keeps the given set itself, not a copy. A null set makes the next size, add or removeAll
        // throw NullPointerException.
        this.matching_files = matchingFiles;
    }

    /**
     * Two patterns are equal when their pattern strings and minimum counts are; the matches of the
     * last scan don't count.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof File_Pattern)) {
            return false;
        }
        final File_Pattern other = (File_Pattern) o;
        return minimum_count == other.minimum_count
                && (pattern != null ? pattern.equals(other.pattern) : other.pattern == null);
    }

    public int hashCode() {
        // Uses the same fields as equals. Example: a null pattern with minimum 2 hashes to 2.
        return 29 * (pattern != null ? pattern.hashCode() : 0) + minimum_count;
    }

    public String toString() {
        // Null when no pattern has been set.
        return pattern;
    }

    public Object clone() throws CloneNotSupportedException {
        File_Pattern clone = (File_Pattern) super.clone();
        // A fresh set, so matches added to the clone don't reach the original.
        clone.matching_files = new HashSet(matching_files);
        return clone;
    }
}
