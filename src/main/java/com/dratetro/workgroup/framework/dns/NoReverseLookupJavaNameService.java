/*
 * Resolves an address to a host name only when it is one of this machine's own adapter addresses,
 * read through the native-backed NetworkUtil. getHostByAddr runs initialize() first, which fills
 * the address list and names once, then isLocalAddr scans that list. Any other address raises
 * UnknownHostException, so no reverse lookup is made for it here. main sets the JDK name-service
 * provider property and resolves each argument, printing any failure.
 */
package com.dratetro.workgroup.framework.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class NoReverseLookupJavaNameService {
	
	static NetworkUtil s_networkUtil = null;
	
	final static boolean s_showDebugging = true;
	
	boolean m_initialized = false;
	
	String m_localHostname = null;
	String m_localFQDN = null;
	Collection m_localIPAddresses = new Vector();
	String m_localIPAddress = null;
	
	static Collection s_localHostAddresses = new Vector();
	
	/**
	 * If any native call throws, including UnsatisfiedLinkError when the library cannot load, the
	 * error is dropped and m_initialized stays false, so the next call repeats the work.
	 */
	public void initialize() {
		
		// Don't do anything if initialized
		if (m_initialized) return;
		
		try {
			System.out.println("NoReverseLookupJavaNameService initialized.");
			s_networkUtil = new NetworkUtil();
			
	        s_localHostAddresses.add(new String("127.0.0.1"));
	        
			try {
				for (int adapter=0; adapter<s_networkUtil.getNumAdapters(); adapter++) {
						for (int ipAddr=0; ipAddr<s_networkUtil.getNumIpAddrs(adapter); ipAddr++) {
							String addr = s_networkUtil.getIpAddr(adapter, ipAddr);
							if (!addr.equals("0.0.0.0")) {
								if ((m_localIPAddress==null) || (m_localIPAddress.length()==0)) {
									m_localIPAddress = addr;
								}
								m_localIPAddresses.add(addr);
							}
						}
				}
				
				m_localHostname = s_networkUtil.getHostName();
				m_localFQDN = s_networkUtil.getFQDN();
				m_initialized = true;
			}
			catch(Exception e1) { } 

		}
		catch(UnsatisfiedLinkError ule) { }
		catch(Exception e2) { }
		
	}
	
	public String getHostByAddr(byte[] address) throws java.net.UnknownHostException {
		
		System.out.println("Trying to resolve hostname of ["+InetUtil.numericToTextFormat(address)+"].  Returning original address.");
		initialize();
		
		if (isLocalAddr(InetUtil.numericToTextFormat(address)))
			return m_localHostname;
		
		// Non-local addresses fail here instead of returning null.
		throw new java.net.UnknownHostException();
	}
	
	private boolean isLocalAddr(String addr) {
		Iterator it = m_localIPAddresses.iterator();
		while(it.hasNext()) {
			String localAddr = (String) it.next();
			if (localAddr.equals(addr)) return true;
		}
		
		return false;
	}
    
	 public static void main(String args[]) throws Exception {
	        System.setProperty("sun.net.spi.nameservice.provider.1","dns,dnsavid");
	        for(String name : args) {
	            try {	            	
	                InetAddress.getAllByName(name);
	            } catch (Throwable e) {
	                System.err.println("Error:  "+e);
	            }
	        }
	    }
}
