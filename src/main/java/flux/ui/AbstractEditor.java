package flux.ui;

import javax.swing.JPanel;

/**   <p>
 * This interface is implemented by objects that allow users to edit various
 * objects.  The user of this reference shold be aware that there are certain fields that
 * are required.  In other words, if they are empty, then the <code>getResult</code> value
 * will be <code>null</code> as well.
 * </p>
 *
 *
 */
abstract public class AbstractEditor extends javax.swing.JPanel
{
	/**    <p>
 * 	Adds a listener to the editor
 * </p>
 *
 * @param listener The object that is notified when the editor is finished.  Typically used by the GUI that wants to open this editor.
 */
	abstract public void addEditorListener( EditorListener listener );
	/**							<p>
			Removes a listener to the editor
			</p>
	 */
	abstract public void removeEditorListener( EditorListener listener );
	/**    <p>
     * Reset the editor the the state it was prior to a call to {@link TimeExpressionEditor#edit(flux.TimeExpression)}.
     * If {@link BusinessIntervalEditor} was used, then the state is such that no information has been
     * placed in the GUI.  In other words, we allow the default state of the GUI to be used (which will
     * more than likely be select everything.)
     * </p>
     *
     */
	abstract public void reset();
	/**    <p>
     *  If there is a possibility of Cancelling the current operation, then sets the availability of this button.
     *  Controls whether a Cancel button is viewable.  Only usefull if GUI is used in the context of an wizard.
     * </p>
     *
     * @param isEnabled True if the cancel button is enabled otherwise false
     */
	abstract public void setCancelButtonEnabled( boolean isEnabled );
	/**
	 * Hides or shows the Cancel button, while setCancelButtonEnabled only greys it out.
	 */
	abstract public void setCancelButtonVisible( boolean isVisible );
}
