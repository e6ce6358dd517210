package prisato.variables.file;

/**
 * Persistent variable of the file move and rename actions: their source and target criteria pairs.
 */
public class File_Move extends AbstractFilePair {
}
