package flux.transform;

/**   <p>
 *     Handles converting text files between Unix and Dos formatting.
 * </p>
 *
 *
 */

public interface Transform
{
}
