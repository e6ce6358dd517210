package prisato.file;

import java.io.File;
import java.io.Serializable;

/**
 * Private key given either as a file or as a string. The pass phrase belongs to the key.
 */
public class FluxPrivateKey implements Cloneable, Serializable {
	
	private File privateKeyFile;
	private String privateKeyString = "";
	private String passPhrase = ""; // password for the key, not for the file
	
	/**
	 * @return Returns the privateKey.
	 */
	public File getPrivateKeyFile() {
		return privateKeyFile;
	}
	/**
	 * @return Returns the privateKeyString.
	 */
	public String getPrivateKey() {
		return privateKeyString;
	}
	
	public String getPassPhrase() {
		return passPhrase;
	}
	
    public void setPrivateKeyFile(File privateKeyFile) {
		this.privateKeyFile = privateKeyFile;
	}
    
	public void setPrivateKeyString(String privateKeyString) {
		this.privateKeyString = privateKeyString;
	}

	/**
	 * @param passPhrase The passPhrase to set.
	 */
	public void setPassPhrase(String passPhrase) {
		this.passPhrase = passPhrase;
	}

	/**
	 * The string starts as "" and not null, so an empty string counts as no key string
	 * when a file is set.
	 */
	public boolean verify() {
		// only one of key or file needed not both
		boolean invalid = (privateKeyFile == null && privateKeyString.equalsIgnoreCase("")) ||
		(privateKeyFile != null && privateKeyString != null && !privateKeyString.equals(""));
		return !invalid;
	}
	
	public boolean equals(Object object) {
		
		if ( object instanceof FluxPrivateKey ) {
			FluxPrivateKey other = (FluxPrivateKey) object;
			
			// Throws NullPointerException if the key string or pass phrase was set to null.
			if (!this.privateKeyString.equals(other.privateKeyString)) {
				return false;
			} else if ( !this.passPhrase.equals(other.passPhrase) ) {
				return false;
			} else if ( this.privateKeyFile != null && other.privateKeyFile != null ) {
			
				if ( !this.privateKeyFile.getAbsolutePath().equals(other.privateKeyFile.getAbsolutePath())) {
					return false;
				}
			} else if ( (this.privateKeyFile == null && other.privateKeyFile != null) || (this.privateKeyFile != null && other.privateKeyFile == null)) {
				return false;
			}
			return true;
		}
			
		return false;
	}
	
	public int hashCode() {
		// The file path's hash is worked out but not added, so keys that differ only in their file
		// share a hash code.
		int hashcode = this.privateKeyString.hashCode() + this.passPhrase.hashCode();
		if ( this.privateKeyFile != null )
			this.privateKeyFile.getAbsolutePath().hashCode();
		
		return hashcode;
		
	}
	
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public FluxPrivateKey() {
		this.privateKeyFile = null;
	}

}
