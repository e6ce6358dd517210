/*
 * Adds insert, query and update statements to the database connection settings; a direct field
 * copy is enough for clone because all of them are Strings.
 */
package prisato.variables.database;

import java.io.Serializable;

public class Database_Insert_Action extends Database_Action implements
		Cloneable, Serializable {
	public String insert_statement;
	public String query_statement;
	public String update_statement;

	public Object clone() throws CloneNotSupportedException {
		return (Database_Insert_Action) super.clone();
	}
}
