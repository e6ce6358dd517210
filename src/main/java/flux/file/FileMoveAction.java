package flux.file;

import flux.Action;

/**
 * Moves files from a source location to a target location.
 */
public interface FileMoveAction extends Action, DoubleFileParameter {
}
