package flux.file;

import flux.Action;

/** 
 * Copies files from a source location to a target location.
 */
public interface FileCopyAction extends Action, DoubleFileParameter {
}
