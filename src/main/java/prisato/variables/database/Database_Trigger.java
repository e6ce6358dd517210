/*
 * Describes a database trigger as a query and an argument list on top of the connection settings,
 * and gives each clone its own argument list.
 */
package prisato.variables.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Database_Trigger extends Database_Action implements Cloneable,
		Serializable {
	public List arguments;
	public String query; // Trigger query
	
	public Database_Trigger() {
		arguments = new ArrayList();
	}

	public Object clone() throws CloneNotSupportedException {
		Database_Trigger x = (Database_Trigger) super.clone();
		// A new list is needed because super.clone would leave both objects sharing one list; the
		// argument elements themselves stay shared.
		x.arguments = new ArrayList();

		if (arguments == null) {
			// A null list in the original becomes an empty list in the clone.
			return x;
		} else {

			for (Iterator i = arguments.iterator(); i.hasNext();)
				x.arguments.add(i.next());
		}
		return x;
	}

}
