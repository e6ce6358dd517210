package prisato.variables.file;

/**
 * Flux variable of the file copy action: its source and target criteria pairs.
 */
public class File_Copy extends AbstractFilePair {
}
