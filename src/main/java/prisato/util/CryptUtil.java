/*
 * Two-way string encoding. encrypt and decrypt run DES with a key built from KEY and carry the
 * ciphertext as Base64 text, while scrambleRot13 and unscrambleRot13 rotate ASCII letters by rot
 * places. If any step of the cipher pair throws, it logs the exception when a Logger is given and
 * falls back to plain Base64 of the raw bytes.
 */
package prisato.util;

import flux.logging.Level;
import flux.logging.Logger;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CryptUtil
{
  /*
   * !!! IMPORTANT !!
   * Do not change the value of KEY as it will
   * render existing scrambled message error.
   */
  private static final String KEY = "";
	private static final String ALGO = "DES";

  /**
   * A shift of 13 on a 26-letter alphabet makes the rotation its own inverse.
   */
  private static final int rot = 13;

	public static String encrypt(String s, Logger log)
  {
    try
    {
      Cipher cipher = Cipher.getInstance(ALGO);
      cipher.init(Cipher.ENCRYPT_MODE, getKey());
      // String.getBytes and new String use the platform default charset, so both ends must share
      // it.
      byte[] cipherText = cipher.doFinal(s.getBytes());
      return Base64.encodeBytes(cipherText);
    }
    catch (Exception e)
    {
      if (log != null)
      {
        log.log(Level.WARNING, e);
      }

      // Fallback: the raw bytes are Base64-encoded so the caller still receives text, and
      // decrypt's catch branch decodes such text back.
      return Base64.encodeBytes(s.getBytes());
    }
	}

	public static String decrypt(String s, Logger log)
  {
    try
    {
      byte[] cipherText = Base64.decode(s);
      Cipher cipher = Cipher.getInstance(ALGO);
      cipher.init(Cipher.DECRYPT_MODE, getKey());
      byte[] clearText = cipher.doFinal(cipherText);
      return new String(clearText);
    }
    catch (Exception e)
    {
      if (log != null)
      {
        log.log(Level.WARNING, e);
      }

      return new String(Base64.decode(s));
    }
	}

  /**
   * Builds a new DES key from KEY's bytes on each call; key or provider errors propagate to the
   * callers' catch blocks.
   */
  private static final Key getKey()
      throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException
  {
    DESKeySpec keyspec = new DESKeySpec ( KEY.getBytes() );
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGO);
    Key key = keyFactory.generateSecret(keyspec);
    return key;
  }

  /**
   * Example: 'A' is below 'N', so it gains 13 and becomes 'N'; 'z' is at or above 'n', so it loses
   * 13 and becomes 'm'. Digits, punctuation and non-ASCII letters pass through unchanged.
   */
  public static String unscrambleRot13(String s)
  {
    char[] chars = s.toCharArray();
    StringBuffer sb = new StringBuffer();

    for (int i=0; i < chars.length; i++)
    {
      char unscramble = chars[i];

      if (chars[i] >= 'A' && chars[i] <= 'Z')
      {
        if (unscramble >= 'N')
        {
          unscramble -= (rot);
        }
        else
        {
          unscramble += (rot);
        }

        sb.append(unscramble);
      }
      else if (chars[i] >= 'a' && chars[i] <= 'z')
      {
        if (unscramble >= 'n')
        {
          unscramble -= (rot);
        }
        else
        {
          unscramble += (rot);
        }

        sb.append(unscramble);
      }
      else
      {
        sb.append(unscramble);
      }
    }

    return sb.toString();
  }

  /**
   * Its branches give the same mapping as unscrambleRot13, so either method undoes the other.
   */
  public static String scrambleRot13(String s)
  {
    char[] chars = s.toCharArray();
    StringBuffer sb = new StringBuffer();

    for (int i=0; i < chars.length; i++)
    {
      char scramble = chars[i];

      if (chars[i] >= 'A' && chars[i] <= 'Z')
      {
        if (scramble < 'N')
        {
          scramble += rot;
        }
        else
        {
          scramble -= rot;
        }

        sb.append(scramble);
      }
      else if (chars[i] >= 'a' && chars[i] <= 'z')
      {
        if (scramble < 'n')
        {
          scramble += rot;
        }
        else
        {
          scramble -= rot;
        }

        sb.append(scramble);
      }
      else
      {
        sb.append(scramble);
      }
    }

    return sb.toString();
  }
}
