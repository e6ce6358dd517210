/*
 * Turns the text of a URL back into a java.net.URL, wrapping a MalformedURLException in an
 * EngineException.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlTranslator extends AbstractTranslator
{
  public Object stringToObject(String value) throws EngineException
  {
    try
    {
      return new URL(value);
    } catch (MalformedURLException ex)
    {
      throw new EngineException(ex);
    }
  }
}
