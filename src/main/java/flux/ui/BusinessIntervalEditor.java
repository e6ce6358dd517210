package flux.ui;

import flux.BusinessInterval;

/**    <p>
 *     This interface is implemented by objects that allow users to edit {@link BusinessInterval} objects.
 *     The user of this reference shold be aware that there are certain fields that
 *     are required.  In other words, if they are empty, then the <code>getResult</code> value
 *     will be <code>null</code> as well.
 * </p>
 *
 *
 * @see BusinessInterval
 */

abstract public class BusinessIntervalEditor extends AbstractEditor
{
	/**							<p>
			After the user finishes editing the object, the {@link BusinessInterval} value can be obtained.  This
			provides an easy mechanism for getting the {@link BusinessInterval} value of the object being edited.
			</p>
	 */
	abstract public BusinessInterval getResult();
}
