package com.dratetro.workgroup.diagnostics.logging;

import java.io.Serializable;

/**
 * Class used with function calls in the remote log file provider
 * interface.
 */
public class FileTransferInfo implements Serializable {
	private String m_strFilename = null;
	private long m_nFileSize = 0;
	private long m_nFileModDate = 0;
	/**
	 * Instances travel through serialization, so field changes must stay compatible with peers
	 * using this UID.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Constructor
	 * 
	 * @param	strFilename			Name of the file on the remote host
	 * @param	nFileSize			Full uncompressed file size in bytes
	 * @param	nFileModDate		Last modified date of the log file.  Milliseconds
	 * 								since the epoch
	 */
	public FileTransferInfo(String strFilename, long nFileSize, long nFileModDate) {
		// Values are stored as given, without checks. The size is uncompressed bytes, and the date
		// is milliseconds since the epoch.
		m_strFilename = strFilename;
		m_nFileSize = nFileSize;
		m_nFileModDate = nFileModDate;
	}

	/**
	 * @return	The name of the log file on the remote host
	 */
	public String getFilename() {
		return m_strFilename;
	}

	/**
	 * @return	The full uncompressed file size
	 */
	public long getFileSize() {
		return m_nFileSize;
	}

	/**
	 * @return	The last modified date of the log file.  Milliseconds
	 *          since the epoch
	 */
	public long getFileModDate() {
		return m_nFileModDate;
	}
}
