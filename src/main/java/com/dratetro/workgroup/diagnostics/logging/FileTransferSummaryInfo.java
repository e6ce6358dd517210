package com.dratetro.workgroup.diagnostics.logging;

import java.io.Serializable;

/**
 * Class used to return summary information about the file transfer
 * after it has completed.
 */
public class FileTransferSummaryInfo implements Serializable {
	private int m_nFileCount = 0;
	/**
	 * The UID must stay in step with peers that deserialize this class.
	 */
	private static final long serialVersionUID = 1;

    /**
     * Constructor
     * 
     * @param	nFileCount		Number of files transfered
     */
    public FileTransferSummaryInfo(int nFileCount) {
    	// The count is stored as given, without checks.
    	m_nFileCount = nFileCount;
	}

    /**
     * @return	The number of files transfered
     */
    public int getFileCount() {
    	return m_nFileCount;
    }

}
