package prisato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import flux.Engine;
import flux.xml.XmlEngineHelper;
import flux.xml.XmlFactory;

import java.beans.BeanInfo;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;

import prisato.util.TestEngines;

import org.junit.jupiter.api.Test;

/**
 * The bean infos the built-in catalog names: a started engine describes each display name and
 * gives its icon, and a bean of each type written to XML is read back the same.
 */
public class BuiltInBeanInfoTest {

	@Test
	public void everyBuiltInTypeIsDescribedAndReadBackFromXml() throws Exception {
		// The catalog map is private, so it is read by reflection; get(null) only works because
		// the field is static.
		Field field = BuiltInBeanInfoCatalog.class.getDeclaredField("beanInfoMap");
		field.setAccessible(true);
		Map catalog = (Map) field.get(null);
		XmlEngineHelper xml = XmlFactory.makeInstance().makeXmlEngineHelper();
		Engine engine = TestEngines.start(TestEngines.configuration("beaninfo"));
		InternalEngine designer = (InternalEngine) engine;
		try {
			for (Iterator it = catalog.keySet().iterator(); it.hasNext();) {
				String displayName = (String) it.next();
				// The engine's bean info document carries the display name as its type attribute.
				assertEquals(displayName, designer.getBeanInfo(displayName).getDocumentElement().getAttribute("type"));
				BeanInfo info = BuiltInBeanInfoCatalog.findBeanInfoForDisplayName(displayName);
				if (info instanceof ActionImplBeanInfo)
					assertNotNull(designer.getBeanIcon(displayName, null, BeanInfo.ICON_COLOR_16x16), displayName);

				// The writer finds a bean's info by its class name plus "BeanInfo".
				Class type = info.getBeanDescriptor().getBeanClass();
				// Abstract types can't be made with newInstance, and a type whose info class isn't
				// named that way would not be found when written.
				if (Modifier.isAbstract(type.getModifiers()) || !info.getClass().getName().equals(type.getName() + "BeanInfo"))
					continue;
				ByteArrayOutputStream written = new ByteArrayOutputStream();
				xml.makeXmlFromJavaBean(type.newInstance(), written);
				Object read = xml.makeJavaBeanFromXml(new ByteArrayInputStream(written.toByteArray()));
				// The bean read back is written again so that the two are compared as XML text.
				ByteArrayOutputStream again = new ByteArrayOutputStream();
				xml.makeXmlFromJavaBean(read, again);
				// Triggers' read-only polling dates come from the clock.
				assertEquals(written.toString().replaceAll("\\d\\d:\\d\\d:\\d\\d\\.\\d+", ""),
						again.toString().replaceAll("\\d\\d:\\d\\d:\\d\\d\\.\\d+", ""), displayName);
			}
		} finally {
			// Disposed in finally so that a failed assertion doesn't leave the engine running.
			engine.dispose();
		}
	}
}
