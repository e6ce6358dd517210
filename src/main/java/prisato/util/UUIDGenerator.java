package prisato.util;

import java.net.InetAddress;
import java.security.SecureRandom;

/**
 * Generates unique ids.
 * 
 * Uses the ip address, current time, object identity hashcode, and
 * SecureRandom. It is really a unique-enough designation.
 */
public class UUIDGenerator {
  
  private SecureRandom seeder;
  
  public UUIDGenerator() {
    seeder = new SecureRandom();
  }
  
  public String getUUID() {
    // The pieces are concatenated with no separators and have variable length, so the result has
    // no fixed width.
    return new StringBuffer().append(getIpAddress()).append(getTime()).append(
        getJvmHashCode()).append(getRandomNumber()).toString();
  }
  
  /**
   * Gets the local ip address as hex, or an empty string if unavailable
   */
  private final String getIpAddress() {
    String retVal = "";
    try {
      InetAddress inet = java.net.InetAddress.getLocalHost();
      byte[] bytes = inet.getAddress();
      // toHexString of a negative byte gives eight digits, e.g. byte -64 yields "ffffffc0", not
      // "c0"; a missing address leaves this part empty.
      for (int i = 0; i < bytes.length; i++) {
        retVal = new StringBuffer().append(retVal).append(
            java.lang.Integer.toHexString(bytes[i])).toString();
      }
    } catch (Exception e) {
    }
    return retVal;
  }
  
  /**
   * Adds to uniqueness
   */
  private final String getTime() {
    long timeNow = System.currentTimeMillis();
    // Only the low 32 bits of the millisecond clock are kept, so this part repeats about every
    // 49.7 days.
    int timeLow = (int)timeNow & 0xffffffff;
    return java.lang.Integer.toHexString(timeLow);
  }
  
  /**
   * Adds to uniqueness
   */
  private final String getJvmHashCode() {
    return java.lang.Integer.toHexString(System.identityHashCode(this));
  }
  
  /**
   * Adds to uniqueness
   */
  private final String getRandomNumber() {
    return java.lang.Integer.toHexString(seeder.nextInt());
  }
  
}
