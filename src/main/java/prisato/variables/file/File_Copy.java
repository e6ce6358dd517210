package prisato.variables.file;

/**
 * Persistent variable of the file copy action: its source and target criteria pairs.
 */
public class File_Copy extends AbstractFilePair {
}
