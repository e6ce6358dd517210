package prisato.ui;

import flux.Cron;
import flux.EngineException;
import flux.Factory;
import flux.Relative;
import flux.TimeExpression;
import flux.ui.EditorListener;
import flux.ui.TimeExpressionEditor;

import javax.swing.JLabel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

/**
 * Swing editor of a time expression, a cron-style or a relative one, entered as text. The text is
 * turned into a time expression by the engine helper; text it can't read gives null results.
 */
public class TimeExpressionEditorImpl extends TimeExpressionEditor {

    final JTextField expressionField = new JTextField(30);
    private final EditorSupport support = new EditorSupport(this);

    public TimeExpressionEditorImpl() {
        setLayout(new BorderLayout());
        add(new JLabel("Time expression:"), BorderLayout.WEST);
        add(expressionField, BorderLayout.CENTER);
        add(support.buttons, BorderLayout.SOUTH);
    }

    public void edit(TimeExpression expression) {
        // A null expression clears the field. Otherwise the field shows the expression's toString,
        // which getResultAsTimeExpression parses back.
        expressionField.setText(expression == null ? "" : expression.toString());
    }

    public TimeExpression getResultAsTimeExpression() {
        String text = getResultAsString();
        // An empty field gives null before the engine helper is asked.
        if (text == null) {
            return null;
        }
        try {
            // The text is parsed again on every call, so each call returns a new result.
            return Factory.makeInstance().makeEngineHelper().makeTimeExpression(text);
        } catch (EngineException e) {
            // Text the engine can't read gives null, not an exception.
            return null;
        }
    }

    public Cron getResultAsCron() {
        TimeExpression expression = getResultAsTimeExpression();
        // Null both for an unreadable field and for a readable expression that is not a Cron, such
        // as a relative one.
        return expression instanceof Cron ? (Cron) expression : null;
    }

    /**
     * Null when the field is empty.
     */
    public String getResultAsString() {
        String text = expressionField.getText().trim();
        return text.length() == 0 ? null : text;
    }

    public Relative getResultAsRelative() {
        TimeExpression expression = getResultAsTimeExpression();
        return expression instanceof Relative ? (Relative) expression : null;
    }

    /**
     * Each of isRelative and isCron parses the field again; an unreadable or empty field makes
     * both false.
     */
    public boolean isRelative() {
        return getResultAsRelative() != null;
    }

    public boolean isCron() {
        return getResultAsCron() != null;
    }

    public void addEditorListener(EditorListener listener) {
        support.addEditorListener(listener);
    }

    public void removeEditorListener(EditorListener listener) {
        support.removeEditorListener(listener);
    }

    public void reset() {
        expressionField.setText("");
    }

    public void setCancelButtonEnabled(boolean isEnabled) {
        support.cancelButton.setEnabled(isEnabled);
    }

    public void setCancelButtonVisible(boolean isVisible) {
        support.cancelButton.setVisible(isVisible);
    }
}
