package prisato.ui;

import flux.BusinessInterval;
import flux.EngineException;
import flux.Factory;
import flux.ui.BusinessIntervalEditor;
import flux.ui.EditorListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;
import java.awt.GridLayout;

/**
 * Swing editor of a business interval: its name, and one included range given by a start time
 * expression, a duration and a repeating time expression (for example "0 0 9 * * mon-fri" lasting
 * "+8H" every day). An empty name gives a null result.
 */
public class BusinessIntervalEditorImpl extends BusinessIntervalEditor {

    /**
     * Each text field is read and trimmed only when getResult runs; nothing is checked as it is
     * typed.
     */
    final JTextField nameField = new JTextField(20);
    final JTextField startField = new JTextField(20);
    final JTextField durationField = new JTextField(20);
    final JTextField repeatField = new JTextField(20);
    private final EditorSupport support = new EditorSupport(this);

    public BusinessIntervalEditorImpl() {
        setLayout(new BorderLayout());
        // Four rows of label and field, in the order name, start, duration, repeat.
        JPanel fields = new JPanel(new GridLayout(4, 2));
        fields.add(new JLabel("Name:"));
        fields.add(nameField);
        fields.add(new JLabel("Start:"));
        fields.add(startField);
        fields.add(new JLabel("Duration:"));
        fields.add(durationField);
        fields.add(new JLabel("Repeat:"));
        fields.add(repeatField);
        add(fields, BorderLayout.CENTER);
        add(support.buttons, BorderLayout.SOUTH);
    }

    public BusinessInterval getResult() {
        String name = nameField.getText().trim();
        // A blank name gives null before anything is asked of the engine.
        if (name.length() == 0) {
            return null;
        }
        BusinessInterval interval = Factory.makeInstance().makeEngineHelper().makeBusinessInterval(name);
        String start = startField.getText().trim();
        // With no start the interval is returned with no included range, and the duration and
        // repeat fields are ignored.
        if (start.length() > 0) {
            try {
                // The name serves both as the interval's name and as the included range's name.
                // Blank duration or repeat text is passed as null.
                interval.include(name, start, null, emptyToNull(durationField.getText()),
                    emptyToNull(repeatField.getText()), -1);
            } catch (EngineException e) {
                // A range the engine rejects gives null rather than an interval without that
                // range.
                return null;
            }
        }
        return interval;
    }

    /**
     * Trims the text, so text of white space only also counts as empty.
     */
    private static final String emptyToNull(String text) {
        text = text.trim();
        return text.length() == 0 ? null : text;
    }

    public void addEditorListener(EditorListener listener) {
        support.addEditorListener(listener);
    }

    public void removeEditorListener(EditorListener listener) {
        support.removeEditorListener(listener);
    }

    /**
     * Only clears the fields; no listener is told.
     */
    public void reset() {
        nameField.setText("");
        startField.setText("");
        durationField.setText("");
        repeatField.setText("");
    }

    public void setCancelButtonEnabled(boolean isEnabled) {
        support.cancelButton.setEnabled(isEnabled);
    }

    public void setCancelButtonVisible(boolean isVisible) {
        support.cancelButton.setVisible(isVisible);
    }
}
