package prisato.database;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Database Trigger" type, DatabaseTriggerImpl: its display name, the icons
 * chosen from this class's name and its properties, after ActionImpl's.
 */
public class DatabaseTriggerImplBeanInfo extends ActionImplBeanInfo {

	/**
	 * The bean described is DatabaseTriggerImpl, listed under the display name "Database Trigger".
	 */
	public DatabaseTriggerImplBeanInfo() {
		bd = new BeanDescriptor(DatabaseTriggerImpl.class);
		bd.setDisplayName("Database Trigger");
	}

	/**
	 * Returns the superclass's properties first, then DatabaseTriggerImpl's in the order they are
	 * added here.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
			// anything is added.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// Property, class and getter names are plain strings, so renaming one in
			// DatabaseTriggerImpl needs the same change here.
			descriptors.add(makePropertyDescriptor
				("argumentCount", "argumentCount", "prisato.database.DatabaseTriggerImpl",
					"getArgumentCount", false));

			descriptors.add(makeIndexedPropertyDescriptor
				("arguments", "arguments", "prisato.database.DatabaseTriggerImpl",
					"getArguments", false, null));

			descriptors.add(makePropertyDescriptor
				("builtinDatabaseConnection", "builtinDatabaseConnection", "prisato.database.DatabaseTriggerImpl",
					"getBuiltinDatabaseConnection", false));

			descriptors.add(makePropertyDescriptor
				("dataSource", "dataSource", "prisato.database.DatabaseTriggerImpl",
					"getDataSource", false));

			descriptors.add(makePropertyDescriptor
				("dataSourceInitialContextFactory", "dataSourceInitialContextFactory", "prisato.database.DatabaseTriggerImpl",
					"getDataSourceInitialContextFactory", false));

			descriptors.add(makePropertyDescriptor
				("dataSourceInitialContextPassword", "dataSourceInitialContextPassword", "prisato.database.DatabaseTriggerImpl",
					"getDataSourceInitialContextPassword", false));

			descriptors.add(makePropertyDescriptor
				("dataSourceInitialContextProviderUrl", "dataSourceInitialContextProviderUrl", "prisato.database.DatabaseTriggerImpl",
					"getDataSourceInitialContextProviderUrl", false));

			descriptors.add(makePropertyDescriptor
				("dataSourceInitialContextUsername", "dataSourceInitialContextUsername", "prisato.database.DatabaseTriggerImpl",
					"getDataSourceInitialContextUsername", false));

			descriptors.add(makePropertyDescriptor
				("dataSourcePassword", "dataSourcePassword", "prisato.database.DatabaseTriggerImpl",
					"getDataSourcePassword", false));

			descriptors.add(makePropertyDescriptor
				("dataSourceUsername", "dataSourceUsername", "prisato.database.DatabaseTriggerImpl",
					"getDataSourceUsername", false));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.database.DatabaseTriggerImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("jdbcDriver", "jdbcDriver", "prisato.database.DatabaseTriggerImpl",
					"getJdbcDriver", false));

			descriptors.add(makePropertyDescriptor
				("jdbcPassword", "jdbcPassword", "prisato.database.DatabaseTriggerImpl",
					"getJdbcPassword", false));

			descriptors.add(makePropertyDescriptor
				("jdbcUrl", "jdbcUrl", "prisato.database.DatabaseTriggerImpl",
					"getJdbcUrl", false));

			descriptors.add(makePropertyDescriptor
				("jdbcUsername", "jdbcUsername", "prisato.database.DatabaseTriggerImpl",
					"getJdbcUsername", false));

			// write-only: it has a setter but no getter
			descriptors.add(makePropertyDescriptor("nullArgument", false, null, 0, false, false,
				new PropertyDescriptor("nullArgument", DatabaseTriggerImpl.class, null, "setNullArgument")));

			descriptors.add(makePropertyDescriptor
				("query", "query", "prisato.database.DatabaseTriggerImpl", "getQuery", false));

			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.database.DatabaseTriggerImpl",
					"getResultInfo", false));

			// A typed array of the exact size, so the result is a PropertyDescriptor[] and not an
			// Object[].
			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure while building a descriptor, such as a setter name DatabaseTriggerImpl
			// lacks, ends here and the method then returns null.
			e.printStackTrace();
		}
		return null;
	}
}
