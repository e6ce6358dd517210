/*
 * Supplies the XML translators for the type-to-translator map that TranslatorUtil builds through
 * makeMap. addCustom puts entries for Class, URL and several application types into the given map,
 * with each key loaded by name and cached in a static field. Each make...Handler override returns
 * a new translator for one standard type, such as Integer, String or one of the date and time
 * classes.
 */
package prisato.xml.five_zero_converter.translator;

import prisato.store.sql.persist.AbstractTypeMapFactory;

import java.util.Map;

public class XmlTypeMapFactory extends AbstractTypeMapFactory
{
  @Override
protected void addCustom(Map map)
  {
    // Each key is loaded on its first use and then cached, so a repeated addCustom reuses the same
    // Class objects. A class missing from the classpath stops map construction with
    // NoClassDefFoundError.
    map.put(classType!=null?classType:(classType=loadClass("java.lang.Class")), new ClassTranslator());
    // The name uses the binary form with $, which Class.forName needs for a nested type.
    map.put(returnTypeType!=null?returnTypeType:(returnTypeType=loadClass("flux.file.ForEachDelimitedTextFileAction$ReturnType")), new ReturnTypeTranslator());
    map.put(urlType!=null?urlType:(urlType=loadClass("java.net.URL")), new UrlTranslator());
    map.put(mailContentTypeType!=null?mailContentTypeType:(mailContentTypeType=loadClass("flux.notification.MailContentType")), new ContentTypeTranslator());
    map.put(mailProtocolType!=null?mailProtocolType:(mailProtocolType=loadClass("flux.notification.MailProtocol")), new MailProtocolTranslator());
    map.put(formResponseStyleType!=null?formResponseStyleType:(formResponseStyleType=loadClass("flux.bpm.FormResponseStyle")), new FormResponseStyleTranslator());
    map.put(jmsMessageTypeType!=null?jmsMessageTypeType:(jmsMessageTypeType=loadClass("flux.j2ee.JmsMessageType")), new JmsMessageTypeTranslator());
  }

  @Override
protected Object makeBigIntegerHandler()
  {
    return new BigIntegerTranslator();
  }

  @Override
protected Object makeByteArrayHandler()
  {
    return new ByteArrayTranslator();
  }

  @Override
protected Object makeShortHandler()
  {
    return new ShortTranslator();
  }

  @Override
protected Object makeUtilDateHandler()
  {
    return new DateTranslator();
  }

  @Override
protected Object makeSqlDateHandler()
  {
    return new SqlDateTranslator();
  }

  @Override
protected Object makeTimeHandler()
  {
    return new TimeTranslator();
  }

  @Override
protected Object makeTimeStampHandler()
  {
    return new TimestampTranslator();
  }

  @Override
protected Object makeBigDecimalHandler()
  {
    return new BigDecimalTranslator();
  }

  @Override
protected Object makeByteHandler()
  {
    return new ByteTranslator();
  }

  @Override
protected Object makeDoubleHandler()
  {
    return new DoubleTranslator();
  }

  @Override
protected Object makeFloatHandler()
  {
    return new FloatTranslator();
  }

  @Override
protected Object makeIntegerHandler()
  {
    return new IntegerTranslator();
  }

  @Override
protected Object makeLongHandler()
  {
    return new LongTranslator();
  }

  @Override
protected Object makeBooleanHandler()
  {
    return new BooleanTranslator();
  }

  @Override
protected Object makeCharacterHandler()
  {
    return new CharacterTranslator();
  }

  @Override
protected Object makeStringHandler()
  {
    return new StringTranslator();
  }


  /**
   * These hold the Class objects used as addCustom keys and stay null until first loaded.
   */
  private static Class
                  classType,
                  returnTypeType,
                  urlType,
                  mailContentTypeType,
                  mailProtocolType,
                  formResponseStyleType,
                  jmsMessageTypeType;


  /**
   * Works like TranslatorUtil.loadClass: a ClassNotFoundException becomes an unchecked
   * NoClassDefFoundError that carries its message.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
