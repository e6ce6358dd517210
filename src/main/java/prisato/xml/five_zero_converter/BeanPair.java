package prisato.xml.five_zero_converter;

import java.beans.PropertyDescriptor;

/**
 * Bean property rules of the 5.0 converter.
 */
public class BeanPair {

	/**
	 * A property marked transient in its descriptor (java.beans.Transient) is not written.
	 */
	public static boolean isTransientProperty(PropertyDescriptor property) {
		// A missing value is null, so such a property counts as not transient.
		return Boolean.TRUE.equals(property.getValue("transient"));
	}

	private BeanPair() {}
}
