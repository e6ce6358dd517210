package flux.ui;

import flux.Cron;
import flux.Relative;
import flux.TimeExpression;

/**                                                                    <p>
	This interface is implemented by objects that allow users to edit
	{@link TimeExpression} objects.	The user of this reference shold be aware that
	there are certain fields that are required.	In other words, if they are empty, then the
	<code>getResult</code> value will be <code>null</code> as well.
	</p>
*/
abstract public class TimeExpressionEditor extends AbstractEditor
{
	/**                                                                    <p>
			This method will be used at runtime to open the editor for modification.
			</p>
			@param expression The object (could be cron or relative) to edit.
	 */
	abstract public void edit(TimeExpression expression);
	/**							<p>
			After the user finishes editing the object, the {@link TimeExpression} representing the object can be obtained.  This
			provides an easy mechanism for getting the value of the object being edited.
			</p>
	 */
	abstract public TimeExpression getResultAsTimeExpression();
	/**                                                                    <p>
			After the user finishes editing the object, the cron value be obtained.
			</p>
	 */
	abstract public Cron getResultAsCron();
	/**							<p>
			After the user finishes editing the object, the string representing the object can be obtained.
			</p>
	 */
	abstract public String getResultAsString();
	/**                                                                    <p>
			After the user finishes editing the object, the relative value can be obtained.
			</p>
	 */
	abstract public Relative getResultAsRelative();
	/**                                                                    <p>
   * Returns true if the result that was edited is a {@link Relative}
   * </p>
   *
   * @return True if the result that was edited is a {@link Relative}, otherwise false (cron)
   */
	abstract public boolean isRelative();
	/**                                                                    <p>
     * Returns true if the result that was edited is a {@link Cron}
     * </p>
     *
     * @return True if the result that was edited is a {@link Cron}, otherwise false (relative)
     */
	abstract public boolean isCron();
}
