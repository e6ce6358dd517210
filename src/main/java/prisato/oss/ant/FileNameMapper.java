package prisato.oss.ant;

/**
 * Maps source file names to target file names.
 */
public interface FileNameMapper {
    /**
     * Set the from (source) value for the given pattern.
     * @param from string representing the source pattern.
     */
    void setFrom(String from);

    /**
     * Set the to (target) value for the given pattern.
     * @param to string representing the target pattern.
     */
    void setTo(String to);

    /**
     * Convert a filename into the target filename.
     * @param fileName the filename to map
     * @return the mapped filename.
     */
    String mapFileName(String fileName);
}
