/*
 * A checked exception with no members beyond the implicit no-argument constructor.
 */
package flux.dev;

public class NotTriggeredException extends Exception {

}
