package prisato.util;

import flux.EngineException;

/**
 * Checks an action's prescript or postscript before the action is sent to the engine.
 */
public class ScriptValidatorUtil
{
  /**
   * A script must hold more than white space, and a language, when one is named, must not be
   * blank; a missing language means beanshell.
   *
   * @param name "prescript" or "postscript", used in the error message.
   */
  public static void verify(String language, String script, String name) throws EngineException
  {
    // Null, empty and white-space-only scripts are all rejected, and this check runs before the
    // language check. For example, name "prescript" with script "  " gives "The prescript is
    // empty."
    if (script == null || script.trim().length() == 0)
    {
      throw new EngineException("The " + name + " is empty.");
    }
    // A null language passes; only a named but blank one fails.
    if (language != null && language.trim().length() == 0)
    {
      throw new EngineException("The " + name + " language is blank.");
    }
  }

  private ScriptValidatorUtil() {}
}
