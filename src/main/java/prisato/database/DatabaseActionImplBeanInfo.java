package prisato.database;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Database Action" type, DatabaseActionImpl: its display name, the icons chosen
 * from this class's name and its properties, after ActionImpl's.
 */
public class DatabaseActionImplBeanInfo extends ActionImplBeanInfo {

	/**
	 * This points the bean descriptor at DatabaseActionImpl and sets the name shown for the type.
	 */
	public DatabaseActionImplBeanInfo() {
		bd = new BeanDescriptor(DatabaseActionImpl.class);
		bd.setDisplayName("Database Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The list is copied into an ArrayList because Arrays.asList is fixed-size and add
			// would throw.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// The class and the getter are named as text, so a misspelling lands in the catch
			// below at run time.
			descriptors.add(makePropertyDescriptor
				("builtinDatabaseConnection", "builtinDatabaseConnection", "prisato.database.DatabaseActionImpl",
					"getBuiltinDatabaseConnection", false));

			descriptors.add(makePropertyDescriptor
				("dataSource", "dataSource", "prisato.database.DatabaseActionImpl",
					"getDataSource", false));

			descriptors.add(makePropertyDescriptor
				("dataSourceInitialContextFactory", "dataSourceInitialContextFactory", "prisato.database.DatabaseActionImpl",
					"getDataSourceInitialContextFactory", false));

			descriptors.add(makePropertyDescriptor
				("dataSourceInitialContextPassword", "dataSourceInitialContextPassword", "prisato.database.DatabaseActionImpl",
					"getDataSourceInitialContextPassword", false));

			descriptors.add(makePropertyDescriptor
				("dataSourceInitialContextProviderUrl", "dataSourceInitialContextProviderUrl", "prisato.database.DatabaseActionImpl",
					"getDataSourceInitialContextProviderUrl", false));

			descriptors.add(makePropertyDescriptor
				("dataSourceInitialContextUsername", "dataSourceInitialContextUsername", "prisato.database.DatabaseActionImpl",
					"getDataSourceInitialContextUsername", false));

			descriptors.add(makePropertyDescriptor
				("dataSourcePassword", "dataSourcePassword", "prisato.database.DatabaseActionImpl",
					"getDataSourcePassword", false));

			descriptors.add(makePropertyDescriptor
				("dataSourceUsername", "dataSourceUsername", "prisato.database.DatabaseActionImpl",
					"getDataSourceUsername", false));

			descriptors.add(makePropertyDescriptor
				("jdbcDriver", "jdbcDriver", "prisato.database.DatabaseActionImpl",
					"getJdbcDriver", false));

			descriptors.add(makePropertyDescriptor
				("jdbcPassword", "jdbcPassword", "prisato.database.DatabaseActionImpl",
					"getJdbcPassword", false));

			descriptors.add(makePropertyDescriptor
				("jdbcUrl", "jdbcUrl", "prisato.database.DatabaseActionImpl", "getJdbcUrl", false));

			descriptors.add(makePropertyDescriptor
				("jdbcUsername", "jdbcUsername", "prisato.database.DatabaseActionImpl",
					"getJdbcUsername", false));

			// This type's own properties are added in alphabetical order after the inherited ones.
			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// On failure this returns null; the subclasses then fail in Arrays.asList and return
			// null too, so every database type loses all its descriptors.
			e.printStackTrace();
		}
		return null;
	}
}
