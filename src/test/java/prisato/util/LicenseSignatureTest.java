package prisato.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * A license whose signature was not made with the signer's key is refused: the signature, well
 * formed but forged, does not verify against the signer's public key.
 */
public class LicenseSignatureTest {

	@Test
	public void forgedLicenseIsRefused() {
		Properties license = new Properties();
		license.setProperty(LicensePropertiesReader.VERSION, "5.0");
		license.setProperty(LicensePropertiesReader.PRODUCTION + ".1", "*.*.*.*");
		// A DER encoded DSA signature with r = 1 and s = 1.
		license.setProperty(LicensePropertiesReader.KEY, Base64.encodeBytes(new byte[] {0x30, 0x06, 0x02, 0x01, 0x01, 0x02, 0x01, 0x01}));
		// The forged signature must make verifySignature throw LicenseException; returning
		// normally fails the test.
		LicenseException refused = assertThrows(LicenseException.class, () -> LicenseSignature.verifySignature(license));
		// Every refusal, a signature that does not verify included, is reported as 4551.
		assertEquals("4551", refused.getMessage());
	}
}
