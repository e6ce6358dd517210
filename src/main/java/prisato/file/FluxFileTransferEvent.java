package prisato.file;

import java.io.Serializable;

/**
 * Progress data for a single file transfer; it must stay serializable.
 */
public interface FluxFileTransferEvent extends Serializable{

	/**
	 * Returns the absolute path/name of the file being transfered 
	 */
	public String getAbsoluteFilePath();

	/**
	 * Returns the current file size 
	 */
	public long getFileSize();
	
	/**
	 * Returns the total number of bytes transfered
	 */
	public long getTotalBytesTransfered();
	
	/**
	 * Returns the number of bytes transfered during last transfer 
	 */
	public int getBytesRead();
	
	/**
	 * Returns the source host name. If host name is not set, this 
	 * method will return an empty string
	 */
	public String getSrcHostName();
	
	/**
	 * Returns the destination host name. If host name is not set, this 
	 * method will return an empty string
	 */
	public String getDestHostName();
}
