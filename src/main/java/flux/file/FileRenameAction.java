package flux.file;

/**
 * This Rename action is identical to a move action.
 */
public interface FileRenameAction extends FileMoveAction {
}
