package com.dratetro.workgroup.framework.systemconfig.common.base64;

/**
 * Base64 encoding of binary data.
 */
public class Base64
{
	/**
	 * @param chunk the bytes to encode
	 * @return the bytes of the Base64 text of the chunk
	 */
	public byte[] convertChunkToBase64Chunk(byte[] chunk)
	{
		// Standard alphabet, '=' padding, no line breaks; 20 bytes give 28.
		return java.util.Base64.getEncoder().encode(chunk);
	}
}
