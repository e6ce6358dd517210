/*
 * Declares the statements of an insert action, an insert statement plus an optional query and
 * update statement, and a cloneable, serializable result type with two int fields.
 */
package prisato.database;

import java.io.Serializable;

public interface DatabaseInsertAction extends DatabaseAction
{
	public String getInsertStatement ();

	public String getQueryStatement ();

	public String getUpdateStatement ();

	public void setInsertStatement (String statement);

	public void setQueryStatement (String statement);

	public void setUpdateStatement (String statement);

	public class DatabaseInsertActionResult implements Cloneable, Serializable
	{
		public int result;
		public int existing_rows;

		public String toString ()
		{
			return super.toString();
		}

		public Object clone ()
			throws CloneNotSupportedException
		{
			return super.clone();
		}
	}
}
