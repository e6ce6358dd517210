package com.dratetro.workgroup.framework.dns;

import com.dratetro.workgroup.framework.impl.FrameworkNativeLibrary;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Logger;

import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class NetworkUtil {

	// The class logger
	private static final Logger s_logger = Logger.getLogger(NetworkUtil.class.getName());

	// Adapter types, as returned by getAdapterType()
	public static final long  ADAPTERTYPE_OTHER   = 1;
    public static final long  ADAPTERTYPE_ETHERNET = 6;
    public static final long  ADAPTERTYPE_TOKENRING = 9;
    public static final long  ADAPTERTYPE_FDDI   = 15;
    public static final long  ADAPTERTYPE_PPP      = 23;
    public static final long  ADAPTERTYPE_LOOPBACK = 24;
    public static final long  ADAPTERTYPE_SLIP     = 28;
    
    
	/**
	 * public native String getHostName() throws Exception
	 * Returns The host name of the host computer
	 */
	public final native String getHostName() throws Exception;

	/**
	 * public native String getFQDN() throws Exception
	 * Returns The fully qualified domain name of the host computer
	 */
	public final native String getFQDN() throws Exception;

	/**
	 * public native long getNumAdapters() throws Exception
	 * Returns The number of network adapters bound to the host computer
	 */
	public final native long getNumAdapters() throws Exception;


	/**
	 * public native String getAdapterName(long index) throws Exception
	 * @param index The adapter to get the name of (Note: this is the library-specific
	 * index, not the adapter index)
	 * Returns The name of the adapter
	 */
	public final native String getAdapterName(long index) throws Exception;


	/**
	 * public native String getAdapterDescription(long index) throws Exception
	 * @param index The adapter to get the description of (Note: this is the library-specific
	 * index, not the adapter index)
	 * Returns The string description of the adapter
	 */
	public final native String getAdapterDescription(long index) throws Exception;


	/**
	 * public native long getAdapterIndex(long index) throws Exception
	 * @param index The adapter to get the index of (Note: this is the library-specific
	 * index, not the adapter index)
	 * Returns The adapter's index
	 */
	public final native long getAdapterIndex(long index) throws Exception;


	/**
	 * public native long getAdapterType(long index) throws Exception
	 * @param index The adapter to get the type of (Note: this is the library-specific
	 * index, not the adapter index)
	 * Returns The adapter's type (one of the ADAPTERTYPE_* constants)
	 */
	public final native long getAdapterType(long index) throws Exception;


	/**
	 * public native long getNumIpAddrs(long index) throws Exception
	 * @param index The adapter to get the number of addresses for (Note: this is the library-specific
	 * index, not the adapter index)
	 * Returns The number of IP addresses assigned to the adapter
	 */
	public final native long getNumIpAddrs(long index) throws Exception;


	/**
	 * public native String getIpAddr(long index, long ipIndex) throws Exception
	 * @param index The adapter to get the address of (Note: this is the library-specific
	 * index, not the adapter index)
	 * @param ipIndex The ip number to get (0-numIps)
	 * Returns The dotted IP address assigned to the adapter
	 */
	public final native String getIpAddr(long index, long ipIndex) throws Exception;


	/**
	 * public native String getSubnetForIpAddr(long index, long ipIndex) throws Exception
	 * @param index The adapter to get the subnet for (Note: this is the library-specific
	 * index, not the adapter index)
	 * @param ipIndex The ip number to get the subnet for (0-numIps)
	 * Returns The dotted subnet mask assigned to the adapter/IP pair
	 */
	public final native String getSubnetForIpAddr(long index, long ipIndex) throws Exception;


	/**
	 * public native long getNumDnsAddrs(long index) throws Exception
	 * @param index The adapter to get the number of DNS servers for (Note: this is the library-specific
	 * index, not the adapter index)
	 * Returns The number of DNS servers associated with the adapter
	 */
	public final native long getNumDnsAddrs(long index) throws Exception;


	/**
	 * public native String getDnsAddr(long index, long dnsIndex) throws Exception
	 * @param index The adapter to get the DNS server for (Note: this is the library-specific
	 * index, not the adapter index)
	 * @param dnsIndex The DNS server number to get (0-numDnsIps)
	 * Returns The dotted DNS server address of one of the DNS servers
	 */
	public final native String getDnsAddr(long index, long dnsIndex) throws Exception;


	/**
	 * public native boolean isDhcpUsed(long index) throws Exception
	 * @param index The adapter to get the DHCP information for (Note: this is the library-specific
	 * index, not the adapter number)
	 * Returns Whether DHCP is enabled or not
	 */
	public final native boolean isDhcpUsed(long index) throws Exception;


	/**
	 * public native String getDhcpAddr(long index) throws Exception
	 * @param index The adapter to get the DHCP information for (Note: this is the library-specific
	 * index, not the adapter number)
	 * Returns The dotted DHCP server address
	 */
	public final native String getDhcpAddr(long index) throws Exception;


	/**
	 * public native long getNumGatewayAddrs(long index) throws Exception
	 * @param index The adapter to get the gateway for (Note: this is the library-specific
	 * index, not the adapter number)
	 * Returns The number of gateways on this adapter
	 */
	public final native long getNumGatewayAddrs(long index) throws Exception;


	/**
	 * public native String getGatewayAddr(long index, long gatewayIndex) throws Exception
	 * @param index The adapter to get the gateways for (Note: this is the library-specific
	 * index, not the adapter number)
	 * @param gatewayIndex The gateway number to get
	 * Returns The dotted IP address of the gateway on the index adapter
	 */
	public final native String getGatewayAddr(long index, long gatewayIndex) throws Exception;


    public final native String lookup(String IPAddress) throws Exception;

    public final native String reverseLookup(String IPAddress) throws Exception;

	/**
	 *  Constructor
	 */
	public NetworkUtil() throws UnsatisfiedLinkError {
		FrameworkNativeLibrary.load();
	}

	/**
	 * Returns the first PTR name found for any local address, falling back to the native FQDN. An
	 * address whose reverse lookup echoes it back (no PTR record) is skipped.
	 */
	public String getFullyQualifiedDomainName() throws Exception {
		
		long adapterNum = getNumAdapters();
		// Only the first 16 adapters are examined.
		if (adapterNum > 16) 
			adapterNum = 16;
	
		for (long adapter=0; adapter<adapterNum; adapter++) {
			long ipCount = getNumIpAddrs(adapter);
			for (int ipLoop=0; ipLoop<ipCount; ipLoop++) {
				String ipAddrStr = getIpAddr(adapter, ipLoop);

				InetAddress[] ipAddrs = InetAddress.getAllByName(ipAddrStr);
				for (int addrLoop=0; addrLoop<ipAddrs.length; addrLoop++) {
					
					String dnsJavaReverseLookup = reverseDNSLookup(ipAddrs[addrLoop].getHostAddress());
					s_logger.info("DNSJava Reverse Lookup Hostname: " + dnsJavaReverseLookup);
					
					// reverseDNSLookup returns its input when there is no answer, so equality
					// means "no PTR record".
					if (!ipAddrs[addrLoop].getHostAddress().equalsIgnoreCase(dnsJavaReverseLookup)) {
						return dnsJavaReverseLookup;
					}					
				}
			}
		}
		
		return getFQDN();
		
	}
	
	/**
	 * True only if every address on the adapter reverse-resolves to the same name Java reports for
	 * it; any exception also yields false.
	 */
	public boolean checkDnsNaming(long adapter) {
		
		try {
			String ourLocalHostname = java.net.InetAddress.getLocalHost().getCanonicalHostName();
			s_logger.info("Local Hostname: " + ourLocalHostname);
		
			InetAddress[] localAddrs = InetAddress.getAllByName(ourLocalHostname);
			for (int localLoop=0; localLoop<localAddrs.length; localLoop++) {

				String localAddrStr = localAddrs[localLoop].getCanonicalHostName();
				s_logger.info("Local Addr: " + localAddrStr);
			}
			
			long ipCount = getNumIpAddrs(adapter);
			for (int ipLoop=0; ipLoop<ipCount; ipLoop++) {
				String ipAddrStr = getIpAddr(adapter, ipLoop);
				s_logger.info("IP Address: " + ipAddrStr);
				
				InetAddress[] ipAddrs = InetAddress.getAllByName(ipAddrStr);
				for (int addrLoop=0; addrLoop<ipAddrs.length; addrLoop++) {
					
					String remoteHostname = ipAddrs[addrLoop].getCanonicalHostName();
					s_logger.info("Remote Hostname: " + remoteHostname);
					
					// The native lookup is given the address plus the in-addr.arpa suffix and is
					// only logged, never compared.
					String reverseLookupHostname = reverseLookup(ipAddrs[addrLoop].getHostAddress()+".in-addr.arpa");
					s_logger.info("Reverse Lookup Hostname: " + reverseLookupHostname);

					String dnsJavaReverseLookup = reverseDNSLookup(ipAddrs[addrLoop].getHostAddress());
					s_logger.info("DNSJava Reverse Lookup Hostname: " + dnsJavaReverseLookup);
					
					if (dnsJavaReverseLookup.endsWith("."))
						dnsJavaReverseLookup = dnsJavaReverseLookup.substring(0, dnsJavaReverseLookup.length() - 1);
					if (!remoteHostname.equalsIgnoreCase(dnsJavaReverseLookup)) {
						s_logger.warning("Reverse Lookup of local IP address does NOT match locally configured Host name.  " +
								"Local name: " + remoteHostname + "  DNS Registered name: " + dnsJavaReverseLookup);
						return false;
					}
				}
			}
		} catch (Exception e) {
			s_logger.severe("Error checking DNS naming.  Details: " + e);
			return false;
		}

		return true;
	}
	
    public static final String reverseDNSLookup(String ipAddress) throws IOException {
        Resolver res = new ExtendedResolver();
        Name name = ReverseMap.fromAddress(ipAddress);
        int type = Type.PTR;
        int dclass = DClass.IN;
        Record rec = Record.newRecord(name, type, dclass);
        Message query = Message.newQuery(rec);
        Message response = res.send(query);

        Record[] answers = response.getSectionArray(Section.ANSWER);
        if (answers.length == 0)
            return ipAddress;
        else
            return answers[0].rdataToString();
    }	
    
	public static void main(String[] args) {
		

		s_logger.info("Running NetworkUtil...");
		
	    NetworkUtil networkUtil = new NetworkUtil();

		try {
			String localFQDN = networkUtil.getFQDN();
			
			String javaFQDN = java.net.InetAddress.getLocalHost().getCanonicalHostName();
			
			s_logger.finest("localFQDN: " + localFQDN + ", javaFQDN: " + javaFQDN);
			
			long adapterNum = networkUtil.getNumAdapters();
			
			if (adapterNum > 16) 
				adapterNum = 16;
			
			for (long adapterLoop=0; adapterLoop<adapterNum; adapterLoop++) {
				
				networkUtil.checkDnsNaming(adapterLoop);
			}
			
		} catch (Exception e) {
			s_logger.severe(e.toString());
		}
		
	}	
}
