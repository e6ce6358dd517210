package prisato.ui;

import flux.ui.EditorEvent;
import flux.ui.EditorListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The OK and Cancel buttons of an editor and the listeners they inform.
 */
class EditorSupport {

    final JButton okButton = new JButton("OK");
    final JButton cancelButton = new JButton("Cancel");
    final JPanel buttons = new JPanel();
    /**
     * Guarded by this object's lock. A listener added twice is told twice, and one removal drops
     * one of the two.
     */
    private final List listeners = new ArrayList();

    EditorSupport(final Object editor) {
        buttons.add(okButton);
        buttons.add(cancelButton);
        // The editor, not the button, is the source of both events.
        okButton.addActionListener(e -> fire(new EditorEvent(editor, EditorEvent.EDITOR_FINISHED_EVENT)));
        cancelButton.addActionListener(e -> fire(new EditorEvent(editor, EditorEvent.EDITOR_CANCELED_EVENT)));
    }

    synchronized void addEditorListener(EditorListener listener) {
        listeners.add(listener);
    }

    synchronized void removeEditorListener(EditorListener listener) {
        listeners.remove(listener);
    }

    private void fire(EditorEvent event) {
        List copy;
        synchronized (this) {
            // Listeners are told from a copy made under the lock, outside the lock. A listener can
            // therefore add or remove listeners while being told, and that change takes effect
            // from the next event.
            copy = new ArrayList(listeners);
        }
        for (Iterator it = copy.iterator(); it.hasNext();) {
            EditorListener listener = (EditorListener) it.next();
            if (event.getID() == EditorEvent.EDITOR_FINISHED_EVENT) {
                listener.editorFinished(event);
            } else {
                listener.editorCanceled(event);
            }
        }
    }
}
