/*
 * Adds a query, an exception condition and an argument list to the database connection settings,
 * and gives each clone its own argument list.
 */
package prisato.variables.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Database_Exception_Action extends Database_Action implements
		Cloneable, Serializable {
	public List arguments;
	public String exception_condition;
	public String query;

	public Database_Exception_Action() {
		arguments = new ArrayList();
	}

	public Object clone() throws CloneNotSupportedException {
		Database_Exception_Action x = (Database_Exception_Action) super.clone();
		// super.clone leaves both objects pointing at one list, so a new list keeps later changes
		// to either object's arguments apart; the elements are still shared.
		x.arguments = new ArrayList();

		// avoid NULL Pointer Exception
		if (arguments == null) {
			// If the original list is null, the clone gets an empty list rather than null.
			return x;
		} else {

		for (Iterator it = arguments.iterator(); it.hasNext();)
			x.arguments.add(it.next());
		}
		return x;
	}

}
