package prisato.util;

import flux.Version;

import prisato.Loaded;
import prisato.Loader;
import prisato.VersionImpl;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class parses a Flux license file and provides accessor access to the
 * properties. It does not check the signature of the file.
 * 
 */
public class LicensePropertiesReader
{
	/**
	 * License type codes passed to getExpiration, getContinuousCount and checkExpired; evaluation
	 * and OEM evaluation get the stricter expiration rules there.
	 */
	public final static int PRODUCTION_LICENSE         = 1;
	public final static int DEVELOPMENT_LICENSE        = 2;
	public final static int GUI_LICENSE                = 3;
	public final static int EVALUATION_LICENSE         = 4;
	public final static int OEM_EVALUATION_LICENSE     = 5;
	public final static int DISASTER_RECOVERY_LICENSE  = 6;

    public final static String EXPIRATION 			   = "expiration";
    public final static String EXPIRATION_NEVER        = "never";
	public final static String GUI 						= "gui";
	public final static String DEVELOPMENT 				= "development";
	public final static String PRODUCTION 				= "production";
    public final static String AGENT_COUNT = "agent-count";
    public final static String CPU_COUNT = "cpu-count";
    public final static String DISASTER_RECOVERY        = "disaster-recovery";
    
    public final static String BPM_MODULE               = "bpm-module";
    public final static String REPLACEMENT_FOR          = "replacement-for";
	public final static String EVALUATION  			   = "evaluation";
	public final static String OEM_EVALUATION  			   = "oem-evaluation";
	public final static String VERSION  			   = "version";
	/**
	 * The Base64 signature that LicenseSignature verifies is read from this key.
	 */
	public final static String KEY  					   = "schedule.1";
	public final static String QUARTER_DAY_RUNS            = "quarter-day-runs";
    public final static String NOTE                        = "note";
    public final static String TERMS = "terms";
    
    // Prefix of the contact information entries, before and from version 6.1
    public final static String CONTACT_INFO_PRE_6_1             = "";
    public final static String CONTACT_INFO_6_1                 = "info";
    
    public final static String GENERATION_DATE          = "generation-date";

    public final static String CUSTOMER_NAME                 = "customer.name";
    public final static String CUSTOMER_ADDRESS              = "customer.address";
    public final static String CUSTOMER_WEBSITE              = "customer.website";
    public final static String CUSTOMER_TELEPHONE            = "customer.telephone";
    public final static String CUSTOMER_CONTACT_NAME         = "customer.contact.name";
    public final static String CUSTOMER_CONTACT_TITLE        = "customer.contact.title";
    public final static String CUSTOMER_CONTACT_TELEPHONE    = "customer.contact.telephone";
    public final static String CUSTOMER_CONTACT_EMAIL        = "customer.contact.email";
    public final static String CUSTOMER_APPLICATION          = "customer.application";
    public final static String CUSTOMER_ADDITIONAL_RESTRICTIONS    =      "customer.additional-restrictions";


	/**
	 * Public and mutable, so entries changed through this field or getProperties() also change
	 * what the accessors and the signature check see.
	 */
	public Properties properties = new Properties();
    private String licenseFileName;

	
    
    /**
	 * Accessor
	 * 
	 * @return The name of the loaded license file
	 */
	public String getLicenseFileName()
	{
		return licenseFileName;
	}

	
	/**
	 * Loads the properties
	 * 
	 * @param licenseKeyInfo
	 *            The InputStream to read
	 * @throws LicenseException
	 */
	private final void init(InputStream licenseKeyInfo) throws LicenseException
	{
		// Decoded with the platform default charset, the same charset LicenseSignature uses when
		// it turns values back into bytes.
		BufferedReader reader = new BufferedReader(new InputStreamReader(licenseKeyInfo));
		String line;
		String key = null;
		boolean first = true;
		while (true)
		{
			try
			{
				line = reader.readLine();

				// Only a stream with no line at all fails with 4526; a stream of blank lines
				// passes and yields no properties.
				if ((first == true) && (line == null))
				{
					throw new LicenseException("4526");
				}

				if (line == null)
				{
					break;
				}

				// must be done after the above test
				first = false;

				// A property block starts with ### BEGIN-FLUX-INFO ### and ends with
				// ### END-FLUX-INFO ###
				if (line.equals("### BEGIN-FLUX-INFO ###") == true)
				{
					// A begin marker discards everything read so far, so text before the block, or
					// from an earlier block, never reaches the properties.
					properties.clear();
					continue;
				}

				// Reading stops at the end marker and later lines are ignored; without any markers
				// every key=value line in the stream is kept.
				if (line.equals("### END-FLUX-INFO ###") == true)
				{
					break;
				}

				int equalSignIndex = line.indexOf('=');
				if (equalSignIndex != -1)
				{
					// Lines like "a=" or "=b" are skipped. The key is split at the first '=', so a
					// value may itself hold '='. Nothing is trimmed, and a repeated key keeps its
					// last value.
					if ((line.length() < 3)
						|| (equalSignIndex <= 0)
						|| (equalSignIndex >= (line.length() - 1)))
					{
						// malformed, that's ok
					}
					else
					{
						key = line.substring(0, equalSignIndex);
						String value = line.substring(equalSignIndex + 1, line.length());
						properties.put(key, value);
					}
				}
			}
			catch (IOException ioException)
			{
				throw new LicenseException("4518");
			}

			if (line == null)
			{
				break;
			}
		}
	}

    /**
     * @return The customers address
     */
    public String getCustomerAddress() {
        return properties.getProperty(CUSTOMER_ADDRESS);
    }
    /**
     * @return The additional retstrictions
     */
    public String getCustomerAdditionalRestrictions() {
        return properties.getProperty(CUSTOMER_ADDITIONAL_RESTRICTIONS);
    }
    /**
     * @return The customers application
     */
    public String getCustomerApplication() {
        return properties.getProperty(CUSTOMER_APPLICATION);
    }
    /**
     * @return The customers contact e-mail
     */
    public String getCustomerContactEmail() {
        return properties.getProperty(CUSTOMER_CONTACT_EMAIL);
    }
    /**
     * @return The customers contact name
     */
    public String getCustomerContactName() {
        return properties.getProperty(CUSTOMER_CONTACT_NAME);
    }
    /**
     * @return The customers contact telephone
     */
    public String getCustomerContactTelephone() {
        return properties.getProperty(CUSTOMER_CONTACT_TELEPHONE);
    }
    /**
     * @return The customers contact title
     */
    public String getCustomerContactTitle() {
        return properties.getProperty(CUSTOMER_CONTACT_TITLE);
    }
    /**
     * @return The customers name
     */
    public String getCustomerName() {
        return properties.getProperty(CUSTOMER_NAME);
    }
    /**
     * @return The customers telephone
     */
    public String getCustomerTelephone() {
        return properties.getProperty(CUSTOMER_TELEPHONE);
    }
    /**
     * @return The customers website
     */
    public String getCustomerWebsite() {
        return properties.getProperty(CUSTOMER_WEBSITE);
    }
	/**
         * Accessor
         * 
         * @return the expiration date as a String literal
         */
        public String getExpirationAsStringLiteral() {
            return properties.getProperty(EXPIRATION);
        }
        
        /**
         * Accessor
         * 
         * @return whether the business process module is licensed
         */
        public Boolean getBusinessProcessModule() {
            // True only for "true" in any letter case; a missing or other value gives false.
            return new Boolean(properties.getProperty(BPM_MODULE));    
        }
	
	/**
	 * Accessor
	 * 
	 * @return the expiration date or null if one does NOT exist
	 */
	public Date getExpiration(int licenseType)
	{
		String expiration = properties.getProperty(EXPIRATION);
		if (null == expiration)
		{
			return null;
		}
		
		if (expiration.equals("") == true)
		{
			return null;
		}


		if (expiration.equals(EXPIRATION_NEVER) == true)
		{
			return null;
		}

		// Parses dates like "30 May 2002" with US month names. The result is midnight in the
		// default time zone, and parse returns null here instead of throwing on text it cannot
		// read.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyyy", Locale.US);

		Date date = dateFormatter.parse(expiration, new ParsePosition(0));
		if (null == date)
		{
			return null;
		}
		
		// For non-evaluation types, "30 May 2002" gives 29 July 2002, 60 days later. Evaluation
		// types keep the stated date.
		if ((licenseType != EVALUATION_LICENSE) && (licenseType != OEM_EVALUATION_LICENSE))
		{
			// Non-evaluation licenses get 60 extra days past the stated expiration
			final long DAY = 1000L * 60L * 60L * 24L;   // ms * sec * min * 24
			// 60 is widened to long before multiplying by DAY, so the product cannot overflow int.
			date = new Date(date.getTime() + 60 * DAY);
		}
		return date;
	}

	/**
	 * @return all development hosts in this license file
	 */
	public List getDevelopmentHosts()
	{
		return getHosts(DEVELOPMENT);
	}

	/**
	 * @return all GUI hosts in this license file
	 */
	public List getGuiHosts()
	{
		return getHosts(GUI);
	}

	/**
	 * @return all evaluation hosts in this license file
	 */
	public List getEvaluationHosts()
	{
		return getHosts(EVALUATION);
	}

	/**
	 * @return all OEM evaluation hosts in this license file
	 */
	public List getOemEvaluationHosts()
	{
		return getHosts(OEM_EVALUATION);
	}
	
	/**
	 * @return all hosts in this license file given the category
	 */
	private final List getHosts(String propertyPrefix)
	{
		// Entries are numbered from 1 and read until the first missing number, so development.1
		// and development.3 without development.2 yield one host. The list holds LicensedHost
		// objects; cpu-count is 0 when missing or not a number, and replacement-for may be null.
		List result = new LinkedList();
		
		// The license file will say
		// development.1=*.*.*.*
		// development.2=localhost
		int i=1;
		while (true)
		{
			String host = properties.getProperty(propertyPrefix + "." + i);
			if (host == null)
			{
				break;
			}
			
			String cpuCountAsString = properties.getProperty(propertyPrefix +
                                                             "." + i +
                                                             "." + CPU_COUNT);
            int cpuCount = 0;
            if (cpuCountAsString != null) {
                try {
                    cpuCount = (Integer.valueOf(cpuCountAsString)).intValue();
                } catch (NumberFormatException nfe) {
                    // license is mis-formatted, keep 0
                }
            }
            
            String replacementHostName = properties.getProperty(propertyPrefix +
                                                                "." + i +
                                                                "." + REPLACEMENT_FOR);
            LicensedHost licensedHost = new LicensedHost(host, cpuCount, replacementHostName);
			result.add(licensedHost);
			i++;
		}
		
		return result;
	}

	/**
	 * @return all production hosts in this license file
	 */
	public List getProductionHosts()
	{
		return getHosts(PRODUCTION);
	}
	
	/**
	 * @return all disaster recovery hosts in this license file
	 */
	public List getDisasterRecoveryHosts()
	{
		return getHosts(DISASTER_RECOVERY);
	}

	/**
	 * Accessor
	 * 
	 * @return the version or null if one does NOT exist
	 */
	public String getVersion()
	{
		return properties.getProperty(VERSION);
	}

	public String getQuarterDayRunsAsStringLiteral()
	{
		// Always asks as an evaluation license, so this gives quarter-day-runs, "1" when it is
		// missing or not a number, and "" only when it is -1.
		int result = getContinuousCount(EVALUATION_LICENSE);
		if (result == -1)
		{
			return "";
		}
		
		return result + "";
	}
	
	/**
	 * @return quarter-day-runs
	 */
	public int getContinuousCount(int licenseType)
	{
		// Production, disaster recovery, GUI and OEM evaluation give -1. Every other type reads
		// quarter-day-runs and falls back to 1 when it is missing or not a number.
		if ((licenseType == PRODUCTION_LICENSE)
			|| (licenseType == DISASTER_RECOVERY_LICENSE))
		{
			return -1;
		}

		if (licenseType == GUI_LICENSE)
		{
			return -1;
		}

		if (licenseType == OEM_EVALUATION_LICENSE)
		{
			return -1;
		}

		String result = properties.getProperty(QUARTER_DAY_RUNS);
		if (result == null)
		{
			return 1;
		}
		
		try
		{
			return Integer.valueOf(result).intValue();
		}
		catch (NumberFormatException numberFormatException)
		{
			return 1;
		}
	}
	
	/**
	 * Accessor
	 * 
	 * @return The key or null if it does not exist
	 */
	public String getKey()
	{
		return properties.getProperty(KEY);
	}
	
	
	/**
         * Accessor
         * 
         * @return the properties
         */
        public Properties getProperties() {
            return properties;
        }
        
	/**
	 * Checks that the license has not expired.
	 * 
	 * @param expectedLicenseType
	 *            Can be PRODUCTION_LICENSE, DEVELOPMENT_LICENSE, etc
	 * @throws LicenseException
	 *             When the license is bad.
	 */
	public void checkExpired(int expectedLicenseType)
		throws LicenseException
	{
		// For non-evaluation types the date already includes the 60 extra days from getExpiration.
		// A missing, empty, "never" or unreadable expiration arrives here as null.
		Date expirationDate = getExpiration(expectedLicenseType);
		
		if (expirationDate == null)
		{
			if (expectedLicenseType != EVALUATION_LICENSE
				&& expectedLicenseType != OEM_EVALUATION_LICENSE)
			{
				// if its NOT evaluation, and no expiration, its all good
				return;
			}
			
			// a NULL expiration for an evaluation license is a bad thing, not a 
			// good thing. don't change this
			throw new LicenseException("4519");
		}
		
		Date date = new Date();
		if (date.after(expirationDate) == true)
		{
			throw new LicenseException("4520");
		}

		// Make sure the evaluation expiration date is not too far in the future,
		// no cheating
		if (expectedLicenseType == EVALUATION_LICENSE)
		{
			// The expiration may lie at most 30 days ahead of now. With now 1 May, an expiration
			// of 15 June gives an earliest start of 16 May, so 4521 is thrown.
			checkDayRange(expirationDate, date, 30);
			return;
		}
		else if (expectedLicenseType == OEM_EVALUATION_LICENSE)
		{
			checkDayRange(expirationDate, date, 361);
			return;
		}
	}

	/**
	 * This is specifically here for evaluations, where the license expirations
	 * must be near the current date.
	 * 
	 * @param expirationDate
	 * @param date
	 * @param numberOfDays
	 * @throws LicenseException
	 */
	private final void checkDayRange(Date expirationDate, Date date, int numberOfDays)
		throws LicenseException
	{
		final long DAY = 1000L * 60L * 60L * 24L;   // ms * sec * min * 24
		// numberOfDays is widened to long before multiplying, so 361 days does not overflow.
		Date fakeActiveDate = new Date(expirationDate.getTime() - (numberOfDays * DAY));
		
		if (date.before(fakeActiveDate) == true)
		{
			throw new LicenseException("4521");
		}
	}

	/**
	 * Checks that the license file was issued for the given version.
	 * 
	 * @param versionToCheck
	 * @throws LicenseException
	 */
	public void checkVersion(String versionToCheck)
		throws LicenseException
	{
		String version = getVersion();
		// A license without a version throws NullPointerException here, not LicenseException.
		if (version.equals(versionToCheck) == false)
		{
			throw new LicenseException("4522");
		}
	}
	
	/**
	 * Checks if the given host name or IP address from the license file matches this machine.
	 * @param nameOrIpFromLicenseFile a host name or IP address, possibly with wildcards.
	 * @return true if nameOrIpFromLicenseFile matches one of the local hosts, or if it
	 * is the wildcard *.*.*.*, false otherwise
	 */
	public boolean lookForMatchingHostNameOrIpAddress(String nameOrIpFromLicenseFile) throws LicenseException
	{
		// Only this exact string skips the host lookup; other wildcard forms must match a local
		// address or name.
		if  (nameOrIpFromLicenseFile.equals("*.*.*.*") == true)
		{
			return true;
		}
	
		InetAddress[] localhosts = findLocalHosts();
		
		// findLocalHosts drops loopback entries, so a machine that only knows itself as localhost
		// fails here.
		if (localhosts.length == 0)
		{
			// If you see this message, you probably have no networking available.
			// Enable Netwing in order to run Flux
			throw new LicenseException("4523");
		}
		
		return checkAgainstLocalhosts(localhosts, nameOrIpFromLicenseFile);
	}
	
	/**
	 * Returns the addresses of this machine except localhost and 127.0.0.1.
	 * 
	 * @return an empty array if no localhosts found except localhost and 127.0.0.1.
	 */
	public static InetAddress[] findLocalHosts()
	{
		List result = new LinkedList();
		try
		{
			// Each lookup fails on its own without stopping the others, so any subset may
			// contribute, and duplicates are harmless for matching.
			InetAddress[] localhosts = InetAddress.getAllByName(InetAddress.getLocalHost().getHostAddress());
			result.addAll(Arrays.asList(localhosts));
		}
		catch (Exception exception)
		{
		}
		
		try
		{
			InetAddress[] localhosts = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			result.addAll(Arrays.asList(localhosts));
		}
		catch (Exception exception)
		{
		}
		
		try
		{
			result.add(InetAddress.getLocalHost());
		}
		catch (Exception exception)
		{
		}
		
		//see if the list contains localhost or 127.0.0.1
		Iterator iterator = result.iterator();
		while(iterator.hasNext())
		{
			InetAddress inetAddress = (InetAddress) iterator.next();
			if (inetAddress.getHostName().equalsIgnoreCase("localhost") == false)
			{
				if (inetAddress.getHostAddress().equalsIgnoreCase("127.0.0.1") == false)
				{
					continue;
				}
			}
			
			// remove localhost
			iterator.remove();
		}
		
		
		return (InetAddress[]) result.toArray(new InetAddress[0]);
	}
	
	/**
	 * Matches a host name or IP address from the license file against the local hosts.
	 * 
	 * @param nameOrIpFromLicenseFile
	 *            A host name or ip address to match, possibly with wildcards
	 * @return <code>true</code> if the host (or parts of the host) given as argument matched with the
	 *         name of one of the local hosts or its IP parts.
	 */
	private final boolean checkAgainstLocalhosts(InetAddress[] localhosts, String nameOrIpFromLicenseFile)
	{
		for (int i=0; i<localhosts.length; ++i)
		{
			InetAddress localhost = localhosts[i];
			
			// Without a star the entry must equal a local name or textual address, ignoring case.
			if (nameOrIpFromLicenseFile.indexOf("*") == -1)
			{
				String hostname = localhost.getHostName();
				String hostaddress = localhost.getHostAddress();
				
				if ((nameOrIpFromLicenseFile.equalsIgnoreCase(hostname) == true)
					|| (nameOrIpFromLicenseFile.equalsIgnoreCase(hostaddress) == true))
				{
					return true;
				}
				
				continue;
			}
			
			// If we came here, then it contains a star, so it must be a wildcard.
			// Now we check to see if this host name that is coming in is a name, or
			// an IP address. If it is a name, then we check it with just the name.
			// If it's an IP address, it goes in another direction.
			if (isCharacter(nameOrIpFromLicenseFile) == true)
			{	
				// Both checks return false for the whole call, not just this host. Only one
				// leading star is accepted, as in "*.example.com".
				if (containsTwoStarts(nameOrIpFromLicenseFile)) {
					//we do not support *foo.com*
					return false;
				}
				
				//for now we do only support *name only.
				if (nameOrIpFromLicenseFile.startsWith("*")==false) {
					return false;
				}
				
				String[] tokenizedNameOrIpFromLicense = tokenize(nameOrIpFromLicenseFile);
				String[] tokenizedHostName = tokenize(localhost.getHostName());
				String[] tokenizedHostAddress = tokenize(localhost.getHostAddress());
				
				// The name pattern is tried against the textual address as well as the host name.
				if (matchStringWithStar(tokenizedNameOrIpFromLicense,tokenizedHostAddress) ||
						matchStringWithStar(tokenizedNameOrIpFromLicense,tokenizedHostName)) {
					return true;
				}
			}
			else //it is an ip address.
			{
				byte[] host = new byte[4];
				for (int j=0; j< host.length; j++)
				{
					host[j] = (byte) 0xff;
					// initialize, -1 will not ever be matched
				}
			
				
				StringTokenizer st = new StringTokenizer(nameOrIpFromLicenseFile, ".");
				boolean matched = true;
				// Exactly four dot-separated parts are read. Fewer tokens make nextToken throw
				// NoSuchElementException, and extra tokens are ignored.
				for (int j=0; j< host.length; j++)
				{
					String tok = st.nextToken();
					if (tok.equals("*") == true)
					{
						// 192.168.1.1 and 192.168.1.* will match
						continue;  
					}
		
					byte part;
					try
					{
						// byteValue keeps the low 8 bits, so 192 becomes the signed byte -64 and
						// compares equal to the signed bytes from getAddress().
						part = Short.valueOf(tok).byteValue();
					}
					catch (NumberFormatException numberFormatException)
					{
						return false;
					}
					
					if (part != getPart(localhost, j))
					{
						//if we see any part that is not equal to the part in the ip address and it is not *, we will not compare further.
						matched = false;
						// A mismatch moves on to the next local host; only a full four-part match
						// returns true.
						break;
					}
				}
				
				if (matched == true)
				{
					return true;
				}
			}
		}
		
		// cannot find
		return false;
	}
	
	/**
	 * True when upper and lower case differ, that is when the entry holds at least one cased
	 * letter.
	 */
	private final boolean isCharacter(String nameOrIpFromLicenseFile){
		String upperCase = nameOrIpFromLicenseFile.toUpperCase();
		String lowerCase = nameOrIpFromLicenseFile.toLowerCase();
		if (upperCase.equals(lowerCase) == true) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * This method compares two string arrays. One is from license, another is from local host, they should be equals to each other.
	 * @param fromLicenseFile
	 * @param fromLocalHost
	 * @return true if the license entry matches the local host up to a wildcard
	 */
	private final boolean matchStringWithStar(String[] fromLicenseFile, String[] fromLocalHost) {
		//if the token got from the license file is larger than the one got from the local host, it will not equal to the string got from local host.
		if (fromLicenseFile.length > fromLocalHost.length) {
			return false;
		}
		
		fromLicenseFile = reverse(fromLicenseFile);
		fromLocalHost = reverse(fromLocalHost);
		for (int i=0; i<fromLicenseFile.length; i++) {
			// a star among the last two labels is not a wildcard, so *.com matches nothing.
			// everything else will match. if the name is *.example.com, then the host name can be anything as far as its suffix matches
			if (fromLicenseFile[i].equals("*") == true && i >= 2) {
				return true;
			}
			if (fromLicenseFile[i].equalsIgnoreCase(fromLocalHost[i]) == false) {
				return false;
			}
		}
		
		// Every label matched but no star was reached at index 2 or later, so the result is no
		// match.
		return false;
	}
	
	
	private final String[] reverse(String[] original) {
		String[] reversed = new String[original.length];
		int maxIndex = original.length - 1;
		for (int i=0; i < original.length; i++) {
			reversed[maxIndex-i] = original[i];
		}
		
		return reversed;
	}
	
	
	private final String[] tokenize(String ipAddpress) {
		// Empty labels are skipped, so "a..b" gives two tokens.
		StringTokenizer st = new StringTokenizer(ipAddpress, ".");
		int size = st.countTokens();

		String[] tokenized = new String[size];
		
		int i=0;
		while(st.hasMoreTokens()) {
			tokenized[i++] = st.nextToken();
		}
		
		return tokenized;
	}
	
	/**
	 * True when the entry holds more than one '*'.
	 */
	private final boolean containsTwoStarts(String nameOrIpFromLicenseFile){
		return (nameOrIpFromLicenseFile.indexOf('*') != nameOrIpFromLicenseFile.lastIndexOf('*'));
	}
	
	
	private final byte getPart(InetAddress localhost, int part)
	{
		return localhost.getAddress()[part];
	}
    
    /**
     * Returns appropriate label for customer contact based on
     * product version
     * @param versionToCheck version of flux to check for
     * @return CONTACT_INFO_PRE_6_1 if version is pre 6.1, 
     *         CONTACT_INFO_6_1 otherwise
     */
    public static String getInformationPrefix(String versionToCheck) {
        String prefix;
        // "6.0" and any "5." version get the empty prefix, so numbered keys are read as ".1",
        // ".2"; "6.1" or "6.0.1" get "info".
        if (versionToCheck.equals("6.0") ||
                versionToCheck.startsWith("5.")) 
            prefix = CONTACT_INFO_PRE_6_1;
        else
            prefix = CONTACT_INFO_6_1;
        
        return prefix;
    }
    
    
	/**
     * Loads the license file
     * 
     * <pre>
     *      fluxkey-MAJOR-MINOR.txt
     *  </pre>
     * 
     * through the Loader.
     *  
     */
	public LicensePropertiesReader() throws LicenseException
	{
        Version version = new VersionImpl();
        // Version 7.2 looks for "fluxkey-7-2.txt" through the Loader.
        String v = version.getMajorVersionNumber() + "-" + version.getMinorVersionNumber();

        Loader loader = new Loader();
        String fileToLoad = "fluxkey-" + v + ".txt";
        Loaded loaded = loader.load(fileToLoad, false);
        if ((loaded == null) || (loaded.getResource() == null))
        {
            throw new LicenseException("4516");
        }

        licenseFileName = loaded.getFileWriteableOrNot();
        try
        {
            // The resource is closed whether parsing succeeds or throws; a failing close is
            // ignored.
            init(loaded.getResource());
        }
        finally
        {
            try
            {
                loaded.getResource().close();
            }
            catch (IOException ioException)
            {}
        }
	}

	/**
	 * Your file is really simple, it will contain something like this
	 * 
	 * <pre>
	 * 
	 *  
	 * 
	 *       expiration=30 May 2002
	 *       production.1=*.*.*.*
	 *       version=3.1415929
	 *   
	 * </pre>
	 *  
	 */
	public LicensePropertiesReader(String filename) throws LicenseException
	{
		FileInputStream fis;
		try
		{
			// Any failure to open the file, including a missing file, becomes 4517.
			fis = new FileInputStream(filename);
		}
		catch (IOException ioException)
		{
			throw new LicenseException("4517");
		}

		try
		{
			init(fis);
		}
		finally
		{
			try
			{
				fis.close();
			}
			catch (IOException ioException)
			{}
		}
	}
	
}
