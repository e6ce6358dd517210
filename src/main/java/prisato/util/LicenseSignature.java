/*
 * Verifies a DSA signature over selected license properties, using a public key embedded as a
 * Base64 string. verifySignature gets the signed bytes from getDataStream, which joins property
 * values in a fixed order through the two writer helpers. It then checks those bytes against the
 * Base64 signature held under the schedule.1 property. The methods are static and share no state,
 * so any change to which properties are written, their order or their encoding changes the bytes
 * and makes existing signatures fail to verify.
 */
package prisato.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.JDKDSASigner;
import org.bouncycastle.jce.provider.PublicKeyHelper;

public class LicenseSignature
{
	/**
	 * Returns normally only when the signature verifies and throws a LicenseException otherwise;
	 * the properties are only read, never changed.
	 */
	public static void verifySignature(Properties licenseProperties)
		throws LicenseException
	{
        //This is the production signer public key
        String encodedPublicKey = "MIIBtzCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYQAAoGAQtzusFPnioXg/a3zA6mkoNOSeJyYL3CCzImVFnWY0zH/Q+oL5WklrjbQe4RiDC4ig2mLv+E4+irGor6fTQAL7xUvgxCFETEFf3pLhlsUfIzrn5UbpynkPUCdXk9ewjufISRtWGDEfNk36zaPChEJ2LMr7CYDGEY0zIYDRe9A4f0=";
	    try
		{
                        // The embedded string decodes to an X.509 SubjectPublicKeyInfo encoding,
                        // which is re-read through the BouncyCastle ASN.1 parser so the key helper
                        // can build the PublicKey.
                        byte[] publicKeyBytes = Base64.decode(encodedPublicKey);
                        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
                        
                        // Create public key object to be able to verify signature
                        ByteArrayInputStream in = new ByteArrayInputStream(publicKeySpec.getEncoded());
                        SubjectPublicKeyInfo info = new SubjectPublicKeyInfo((ASN1Sequence) new DERInputStream(
                                in).readObject());
                        PublicKeyHelper keyHelper = new PublicKeyHelper();
                        PublicKey publicKey = keyHelper.getPublicKey(info);
                        
                        // Create signature checker
                        Signature sig = new JDKDSASigner.stdDSA();
                        sig.initVerify(publicKey);
                        
                        // Create input data stream
                        byte[] dataBytes = getDataStream(licenseProperties);
                        // The signature is checked over exactly the bytes getDataStream returns,
                        // so verification depends on the same properties that were present when
                        // the license was signed.
                        sig.update(dataBytes);
                        
                        // Read the signature from the license
                        String licenseSig = licenseProperties.getProperty(LicensePropertiesReader.KEY);
                        // The signature lives in the same properties under schedule.1, and
                        // getDataStream never writes that key, so it is not part of the signed
                        // data.
                        byte[] sigBytes = Base64.decode(licenseSig);
                        
                        // Verify signature
                        boolean verify = sig.verify(sigBytes);
			// Throw exception if signature does not match
			if (verify == false)
			{
				throw new LicenseException("4550");
			}
			
		}
		catch (Exception exception)
		{
			// Key parsing, Base64 decoding and verification errors are all reported as this code.
			throw new LicenseException("4551");
		}
	}


        /*
         * Builds the signed data from the license properties. The fields are
         * written in this fixed order, which must match the order used when
         * the license was signed:
         * 
         *      terms.N               [not for 5.0]
         *      info.N (or .N)        [not for 5.0]
         *      generation-date       [not for 5.0]
         *      bpm-module
         *      version
         *      production.N
         *      disaster-recovery.N
         *      note.N
         *      expiration
         *      gui.N
         *      development.N
         *      customer.contact.title ... customer.application
         *      
         *  Missing fields are skipped.
         */
	public static byte[] getDataStream(Properties licenseProperties)
		throws IOException
	{
        final String GENERATION_DATE = "generation-date";

		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

		// all values read in from the property file are written using getBytes().

        String version = licenseProperties.getProperty(LicensePropertiesReader.VERSION);

        // The version property must be present here. For a version starting with 5.0, such as
        // 5.0.2, the terms, info and generation-date fields are left out of the signed data.
        if (false == version.startsWith("5.0"))
        {
            // 5.0 does not have these fields
            
            getManyBytes(dataStream, licenseProperties, LicensePropertiesReader.TERMS);
            // getInformationPrefix returns an empty prefix for 6.0 or any 5.x version, so entries
            // are then read as .1, .2 and so on; for other versions they are read as info.1,
            // info.2.
            getManyBytes(dataStream, licenseProperties,
                         LicensePropertiesReader.getInformationPrefix(version));
            
            // DO NOT MOVE THIS LINE. The order is part of the signature.
            getFewBytes(dataStream,  licenseProperties, GENERATION_DATE);
        }
		
		
		// Values are joined with no keys or separators, so only order and text tell fields apart;
		// bpm-module=true followed by version=6.2 adds the bytes of true6.2.
		getFewBytes(dataStream,  licenseProperties, LicensePropertiesReader.BPM_MODULE);
		getFewBytes(dataStream,  licenseProperties, LicensePropertiesReader.VERSION);
		getManyBytes(dataStream, licenseProperties, LicensePropertiesReader.PRODUCTION);
		getManyBytes(dataStream, licenseProperties, LicensePropertiesReader.DISASTER_RECOVERY);
        getManyBytes(dataStream, licenseProperties, LicensePropertiesReader.NOTE);
		
		getFewBytes(dataStream,  licenseProperties, LicensePropertiesReader.EXPIRATION);
		getManyBytes(dataStream, licenseProperties, LicensePropertiesReader.GUI);
		getManyBytes(dataStream, licenseProperties, LicensePropertiesReader.DEVELOPMENT);

        getFewBytes(dataStream,  licenseProperties, LicensePropertiesReader.CUSTOMER_CONTACT_TITLE);
        getFewBytes(dataStream,  licenseProperties, LicensePropertiesReader.CUSTOMER_CONTACT_EMAIL);
        getFewBytes(dataStream,  licenseProperties, LicensePropertiesReader.CUSTOMER_CONTACT_TELEPHONE);
        getFewBytes(dataStream,  licenseProperties, LicensePropertiesReader.CUSTOMER_CONTACT_NAME);
        getFewBytes(dataStream,  licenseProperties, LicensePropertiesReader.CUSTOMER_WEBSITE);
        getFewBytes(dataStream,  licenseProperties, LicensePropertiesReader.CUSTOMER_NAME);
        getFewBytes(dataStream,  licenseProperties, LicensePropertiesReader.CUSTOMER_ADDRESS);
        getFewBytes(dataStream,  licenseProperties, LicensePropertiesReader.CUSTOMER_TELEPHONE);
        getFewBytes(dataStream,  licenseProperties, LicensePropertiesReader.CUSTOMER_ADDITIONAL_RESTRICTIONS);
        getFewBytes(dataStream,  licenseProperties, LicensePropertiesReader.CUSTOMER_APPLICATION);

		dataStream.close();
		
		return dataStream.toByteArray();
	}


    /**
     * Writes one property's value; an absent property adds nothing, so the field is skipped rather
     * than failing.
     */
    private final static void getFewBytes(OutputStream outputStream,
                                   Properties properties,
                                   String property)
        throws IOException
    {
        String p = properties.getProperty(property);
        if (p != null)
        {
            // String.getBytes() uses the platform default charset, so a value with non-ASCII
            // characters gives the signed bytes only where it encodes the same way as it did at
            // signing.
            outputStream.write(p.getBytes());
        }
    }

    /**
     * Writes numbered entries from property.1 and stops at the first missing index, so with
     * production.1 and production.3 but no production.2 only production.1 is written. Each value
     * is followed by its cpu-count and then its agent-count when present; production.1=hostA with
     * production.1.cpu-count=4 gives hostA4.
     */
    private final static void getManyBytes(OutputStream outputStream,
                                    Properties properties,
                                    String property)
        throws IOException
    {
        int i = 1;
        while (true) 
        {
            String p = properties.getProperty(property + "." + i);
            if (p == null)
            {
            	break;
            }
            
            String cpuCount = properties.getProperty(property + "." + i + "." + LicensePropertiesReader.CPU_COUNT);
            
            String agentCount = properties.getProperty(property + "." + i + "." + LicensePropertiesReader.AGENT_COUNT);

            outputStream.write(p.getBytes());
            if (cpuCount != null)
            {
                outputStream.write(cpuCount.getBytes());
            }
            if (agentCount != null)
            {
                outputStream.write(agentCount.getBytes());
            }
            ++i;
        }
    }
}
