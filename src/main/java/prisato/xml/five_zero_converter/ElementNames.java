package prisato.xml.five_zero_converter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;

/**
 * Builds element markup as text and finds the bean info that names a bean's properties.
 */
public class ElementNames {

	/**
	 * Returns the start tag of the element, such as &lt;detail&gt;.
	 */
	public static String open(String name) {
		// The name is inserted as given, with no escaping.
		return "<" + name + ">";
	}

	/**
	 * Returns the start tag of the element with one attribute, such as
	 * &lt;properties type="x"&gt;.
	 */
	public static String open(String name, String attribute, String value) {
		return "<" + name + " " + attribute + "=\"" + value + "\">";
	}

	/**
	 * Returns the end tag of the element, such as &lt;/detail&gt;.
	 */
	public static String close(String name) {
		return "</" + name + ">";
	}

	/**
	 * Wraps the text in a CDATA section, so markup characters in it stay text.
	 */
	public static String wrapWithCDATA(String text) {
		// The text must not hold "]]>", which would close the section early.
		return "<![CDATA[" + text + "]]>";
	}

	/**
	 * Returns the bean info of the bean's class; a BeanInfo class beside it, such as
	 * ProcessActionImplBeanInfo, supplies the properties.
	 */
	public static BeanInfo getBeanInfo(Object bean) throws IntrospectionException {
		// Introspector caches the result per class, so repeated calls for one class are cheap.
		return Introspector.getBeanInfo(bean.getClass());
	}

	private ElementNames() {}
}
