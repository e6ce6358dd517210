package com.dratetro.workgroup.framework.systemconfig.common;

import com.dratetro.workgroup.framework.systemconfig.common.base64.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the digest of a password that the system configuration service keeps instead of the
 * clear text.
 */
public final class PasswordEncryption
{
	private PasswordEncryption()
	{
	}

	/**
	 * @param password the clear text password
	 * @return the Base64 text of the SHA-1 digest of the password's UTF-8 bytes
	 * @throws NoSuchAlgorithmException if no SHA-1 digest is available
	 */
	public static String encrypt(String password) throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// A null password throws NullPointerException here.
		byte[] digest = md.digest(password.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		// SHA-1 gives 20 bytes, which Base64 turns into 28 ASCII characters ending in one '='. The
		// same password always gives the same text.
		return new String(new Base64().convertChunkToBase64Chunk(digest), java.nio.charset.StandardCharsets.US_ASCII);
	}
}
