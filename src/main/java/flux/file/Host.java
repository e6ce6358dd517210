package flux.file;

/**
 * This represents a host that the file component will work with.
 *
 * @see FileFactory
 */
public interface Host {
}
