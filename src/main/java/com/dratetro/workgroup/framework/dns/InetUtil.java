package com.dratetro.workgroup.framework.dns;

/**
 * Helpers for raw IP addresses.
 */
public final class InetUtil {

	private InetUtil() {
	}

	/**
	 * Converts a raw IP address to its text form: dotted decimal for the 4 bytes of an IPv4
	 * address, eight colon-separated hex groups for the 16 bytes of an IPv6 address.
	 *
	 * @param address the address bytes, in network order
	 * @return the text form, or null when the address is neither 4 nor 16 bytes long
	 */
	public static String numericToTextFormat(byte[] address) {
		StringBuilder text = new StringBuilder();
		if (address.length == 4) {
			for (int i = 0; i < 4; i++) {
				if (i > 0) text.append('.');
				// Masking undoes Java's signed bytes: 0xC0 would print -64, but masked it prints
				// 192.
				text.append(address[i] & 0xff);
			}
			return text.toString();
		}
		if (address.length == 16) {
			for (int i = 0; i < 16; i += 2) {
				if (i > 0) text.append(':');
				// Groups print without leading zeros or :: shortening, e.g. bytes 0x0d 0xb8 give
				// db8.
				text.append(Integer.toHexString(((address[i] & 0xff) << 8) | (address[i + 1] & 0xff)));
			}
			return text.toString();
		}
		return null;
	}
}
