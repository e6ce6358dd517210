/*
 * Builds a DatabaseExceptionAction under the given name.
 */
package flux.exceptionhandling;

public interface ExceptionHandlingFactory {

    public DatabaseExceptionAction makeDatabaseExceptionAction( String name );

}
