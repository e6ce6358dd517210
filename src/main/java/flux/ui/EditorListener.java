package flux.ui;

import java.util.EventListener;

/**
 * Callers register through AbstractEditor.addEditorListener; each method is told how an edit
 * session ended.
 */
public interface EditorListener extends EventListener
{
	/**                                                                    <p>
			Informs callback that editor has been canceled;
			</p>
	 */
	void editorCanceled( EditorEvent e );
	/**                                                                    <p>
			Informs callback that editor has finished by calling
			<code>getResult()</code>
			</p>
	 */
	void editorFinished( EditorEvent e );
}
