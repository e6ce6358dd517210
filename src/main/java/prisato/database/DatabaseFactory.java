/*
 * Creates named database triggers and database insert actions.
 */
package prisato.database;

public interface DatabaseFactory
{
	public DatabaseTrigger makeDatabaseTrigger (String name);

	public DatabaseInsertAction makeDatabaseInsertAction (String name);
}
