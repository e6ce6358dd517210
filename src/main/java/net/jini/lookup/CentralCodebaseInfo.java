package net.jini.lookup;

import net.jini.entry.AbstractEntry;

/**
 * Entry for containing codebase information meant for
 * inclusion on the lookup services.
 */
public class CentralCodebaseInfo extends AbstractEntry
{
	private static final long serialVersionUID = 1L;
	
	/** codebase url, this must be a public field to be matchable by the template */
	public String m_codebaseURL;
	
	/** port to upload jars to */
	public Integer m_jarUploadPort;
	
	/**
	 * Empty CentralCodeBaseInfo constructor
	 */
	public CentralCodebaseInfo()
	{
		
	}
	
	/**
	 * @param codebaseURL Codebase to advertise
	 * @param jarUploadPort Port to upload jars to.
	 */
	public CentralCodebaseInfo(String codebaseURL, int jarUploadPort)
	{
		m_codebaseURL = codebaseURL;
		m_jarUploadPort = new Integer(jarUploadPort);
	}
}
