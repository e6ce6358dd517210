package prisato.util;

import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up translated strings in a stack of resource bundles for the default locale. The bundle
 * pushed last is searched first; a key found in no bundle is returned as it is.
 */
public class Translator
{
  private final LinkedList bundles = new LinkedList();

  /**
   * Puts the bundle named <var>baseName</var> on top of the stack.
   */
  public void pushBundle(String baseName)
  {
    // ResourceBundle.getBundle throws MissingResourceException for an unknown base name, and then
    // the stack is left unchanged.
    bundles.addFirst(ResourceBundle.getBundle(baseName));
  }

  public String getString(String key)
  {
    // Index 0 is the bundle pushed last, so newer bundles override older ones.
    for (int i = 0; i < bundles.size(); i++)
    {
      try
      {
        return ((ResourceBundle) bundles.get(i)).getString(key);
      }
      catch (MissingResourceException e)
      {
      }
    }
    // With no bundles, or with the key in none of them, the key itself is the text.
    return key;
  }
}
