/*
 * Rename action with no behavior of its own; execute and everything else come from
 * FileMoveActionImpl.
 */
package prisato.file;

import flux.file.FileRenameAction;

import prisato.FlowChartImpl;

public class FileRenameActionImpl extends FileMoveActionImpl implements	FileRenameAction {
	public FileRenameActionImpl() {
		// empty construction for reflection and
	}

	public FileRenameActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

}
