package flux.file;

/**
 * Represents a local filesystem.
 */
public interface LocalHost extends Host {
}
