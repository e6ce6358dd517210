/*
 * Carries an editor's cancel or finish notice as an AWT event; the two id constants tell which
 * happened.
 */
package flux.ui;

import java.awt.AWTEvent;
import java.awt.Event;

public class EditorEvent extends AWTEvent
{
	public static final int EDITOR_CANCELED_EVENT = 2000;
	public static final int EDITOR_FINISHED_EVENT = 2001;
	public EditorEvent( Event e )
	{
		super( e );
	}
	public EditorEvent( Object source, int id )
	{
		super( source, id );
	}
}
