package prisato.database;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Database Insert Action" type, DatabaseInsertActionImpl: its display name, the
 * icons chosen from this class's name and its properties, after those of DatabaseActionImpl.
 */
public class DatabaseInsertActionImplBeanInfo extends DatabaseActionImplBeanInfo {

	/**
	 * This points the bean descriptor at DatabaseInsertActionImpl and sets the name shown for the
	 * type.
	 */
	public DatabaseInsertActionImplBeanInfo() {
		bd = new BeanDescriptor(DatabaseInsertActionImpl.class);
		bd.setDisplayName("Database Insert Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The list starts from DatabaseActionImpl's properties; if that call returns null,
			// Arrays.asList throws and this returns null too.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.database.DatabaseInsertActionImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("insertStatement", "insertStatement", "prisato.database.DatabaseInsertActionImpl",
					"getInsertStatement", false));

			descriptors.add(makePropertyDescriptor
				("queryStatement", "queryStatement", "prisato.database.DatabaseInsertActionImpl",
					"getQueryStatement", false));

			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.database.DatabaseInsertActionImpl",
					"getResultInfo", false));

			descriptors.add(makePropertyDescriptor
				("updateStatement", "updateStatement", "prisato.database.DatabaseInsertActionImpl",
					"getUpdateStatement", false));

			// This type's own properties are added in alphabetical order after the inherited ones.
			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure yields null rather than a partial list.
			e.printStackTrace();
		}
		return null;
	}
}
