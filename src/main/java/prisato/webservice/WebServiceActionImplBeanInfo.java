package prisato.webservice;

import prisato.AbstractDynamicActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Web Service Action" type, WebServiceActionImpl: its display name, the icons
 * chosen from this class's name and its properties, after those of AbstractDynamicActionImpl.
 */
public class WebServiceActionImplBeanInfo extends AbstractDynamicActionImplBeanInfo {

	public WebServiceActionImplBeanInfo() {
		bd = new BeanDescriptor(WebServiceActionImpl.class);
		bd.setDisplayName("Web Service Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Starts from the inherited properties. The ArrayList copy is needed because the list
			// from Arrays.asList is fixed-size.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// getWsdl gives the URL that WebServiceInvokerImpl fetches the WSDL from on each call.
			descriptors.add(makePropertyDescriptor
				("wsdl", "wsdl", "prisato.webservice.WebServiceActionImpl", "getWsdl", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
