/*
 * Holds the connection settings for a database action: either a JDBC driver, URL and credentials,
 * or a DataSource name looked up through an initial context with its own credentials.
 */
package prisato.variables.database;

import java.io.Serializable;

public class Database_Action implements Cloneable, Serializable {
	public boolean builtin_database_connection; // true - JDBC, false - JDBC
												// with DataSource
	public String data_source;
	public String data_source_initial_context_factory;
	public String data_source_initial_context_password;
	public String data_source_initial_context_provider_url;
	public String data_source_initial_context_username;
	public String data_source_password;
	public String data_source_username;
	public String jdbc_driver;
	public String jdbc_password;
	public String jdbc_url;
	public String jdbc_username;

	/**
	 * Object.clone copies each field directly, which is enough here because every field is a
	 * boolean or an immutable String.
	 */
	public Object clone() throws CloneNotSupportedException {
		return (Database_Action) super.clone();
	}

}
