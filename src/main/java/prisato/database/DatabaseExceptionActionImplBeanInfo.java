package prisato.database;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Database Exception Action" type, DatabaseExceptionActionImpl: its display
 * name, the icons chosen from this class's name and its properties, after those of
 * DatabaseActionImpl.
 */
public class DatabaseExceptionActionImplBeanInfo extends DatabaseActionImplBeanInfo {

	/**
	 * This points the bean descriptor at DatabaseExceptionActionImpl and sets the name shown for
	 * the type.
	 */
	public DatabaseExceptionActionImplBeanInfo() {
		bd = new BeanDescriptor(DatabaseExceptionActionImpl.class);
		bd.setDisplayName("Database Exception Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The list starts from DatabaseActionImpl's properties; if that call returns null,
			// Arrays.asList throws and this returns null too.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("argumentCount", "argumentCount", "prisato.database.DatabaseExceptionActionImpl",
					"getArgumentCount", false));

			descriptors.add(makeIndexedPropertyDescriptor
				("arguments", "arguments", "prisato.database.DatabaseExceptionActionImpl",
					"getArguments", false, null));

			descriptors.add(makePropertyDescriptor
				("exceptionCondition", "exceptionCondition", "prisato.database.DatabaseExceptionActionImpl",
					"getExceptionCondition", false));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.database.DatabaseExceptionActionImpl",
					"getHiddenVariableNames", false));

			// write-only: it has a setter but no getter
			descriptors.add(makePropertyDescriptor("nullArgument", false, null, 0, false, false,
				new PropertyDescriptor("nullArgument", DatabaseExceptionActionImpl.class, null, "setNullArgument")));

			descriptors.add(makePropertyDescriptor
				("query", "query", "prisato.database.DatabaseExceptionActionImpl",
					"getQuery", false));

			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.database.DatabaseExceptionActionImpl",
					"getResultInfo", false));

			// This type's own properties, nullArgument included, are added in alphabetical order
			// after the inherited ones.
			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure yields null rather than a partial list.
			e.printStackTrace();
		}
		return null;
	}
}
