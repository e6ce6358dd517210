package prisato.file;

import java.io.Serializable;

/**
 * JavaBean
 */
public class FluxFileTransferEventImpl implements FluxFileTransferEvent, Serializable {
	
	/**
	 * Strings start empty, not null, as the interface comments promise for host names.
	 */
	private String absoluteFilePath = "";
	/**
	 * All counts start at zero until a setter is called.
	 */
	private int bytesRead = 0;
	private long fileSize = 0L;
	private long totalBytesTransfered = 0L;
	private String srcHostName = "";
	private String destHostName = "";
	
	/**
	 * @return Returns the absoluteFilePath.
	 */
	public String getAbsoluteFilePath() {
		return absoluteFilePath;
	}
	/**
	 * @param absoluteFilePath The absoluteFilePath to set.
	 */
	public void setAbsoluteFilePath(String absoluteFilePath) {
		this.absoluteFilePath = absoluteFilePath;
	}
	/**
	 * @return Returns the bytesRead.
	 */
	public int getBytesRead() {
		return bytesRead;
	}
	/**
	 * @param bytesRead The bytesRead to set.
	 */
	public void setBytesRead(int bytesRead) {
		this.bytesRead = bytesRead;
	}
	/**
	 * @return Returns the fileSize.
	 */
	public long getFileSize() {
		return fileSize;
	}
	/**
	 * @param fileSize The fileSize to set.
	 */
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	/**
	 * @return Returns the totalBytesTransfered.
	 */
	public long getTotalBytesTransfered() {
		return totalBytesTransfered;
	}
	/**
	 * @param totalBytesTransfered The totalBytesTransfered to set.
	 */
	public void setTotalBytesTransfered(long totalBytesTransfered) {
		this.totalBytesTransfered = totalBytesTransfered;
	}
	
	/**
	 * @return Returns the srcHostName.
	 */
	public String getSrcHostName() {
		return srcHostName;
	}
	/**
	 * @param srcHostName The srcHostName to set.
	 */
	public void setSrcHostName(String srcHostName) {
		this.srcHostName = srcHostName;
	}
	/**
	 * @return Returns the destHostName.
	 */
	public String getDestHostName() {
		return destHostName;
	}
	/**
	 * @param destHostName The destHostName to set.
	 */
	public void setDestHostName(String destHostName) {
		this.destHostName = destHostName;
	}
	
	
}
