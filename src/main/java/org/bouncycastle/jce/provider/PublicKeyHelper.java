package org.bouncycastle.jce.provider;

import java.security.PublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * The project's own helper in the provider's package: makes a public key from a
 * SubjectPublicKeyInfo through the provider's key factory, whose method for this is only visible
 * inside the package.
 */
public class PublicKeyHelper
{
  public PublicKey getPublicKey(SubjectPublicKeyInfo info)
  {
    // This call compiles only because this class sits in the provider's package, where the method
    // is visible.
    return JDKKeyFactory.createPublicKeyFromPublicKeyInfo(info);
  }
}
