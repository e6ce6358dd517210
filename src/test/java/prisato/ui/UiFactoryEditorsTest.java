package prisato.ui;

import flux.ui.EditorEvent;
import flux.ui.EditorListener;
import flux.ui.UiFactory;
import org.junit.jupiter.api.Test;

import javax.swing.JButton;
import javax.swing.JFrame;
import java.awt.Component;
import java.awt.Container;
import javax.swing.SwingUtilities;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class UiFactoryEditorsTest {

    private static JButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton && text.equals(((JButton) child).getText())) return (JButton) child;
            if (child instanceof Container) {
                JButton b = button((Container) child, text);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    void editorsOpenAndReportFinishAndCancel() throws Exception {
        // loaded by name, the way Factory.makeUiFactory does it
        UiFactory factory = (UiFactory) Class.forName("prisato.ui.UiFactoryImpl").getDeclaredConstructor().newInstance();
        TimeExpressionEditorImpl timeEditor = (TimeExpressionEditorImpl) factory.makeTimeExpressionEditor();
        BusinessIntervalEditorImpl intervalEditor = (BusinessIntervalEditorImpl) factory.makeBusinessIntervalEditor();
        List events = new ArrayList();
        EditorListener listener = new EditorListener() {
            public void editorCanceled(EditorEvent e) { events.add("canceled"); }
            public void editorFinished(EditorEvent e) { events.add("finished"); }
        };
        timeEditor.addEditorListener(listener);
        intervalEditor.addEditorListener(listener);
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new JFrame("editors");
            frame[0].getContentPane().setLayout(new java.awt.FlowLayout());
            frame[0].getContentPane().add(timeEditor);
            frame[0].getContentPane().add(intervalEditor);
            frame[0].pack();
            frame[0].setVisible(true);
        });
        try {
            SwingUtilities.invokeAndWait(() -> {
                assertTrue(timeEditor.isShowing() && intervalEditor.isShowing());
                timeEditor.expressionField.setText(" +1H ");
                button(timeEditor, "OK").doClick();
                button(intervalEditor, "Cancel").doClick();
            });
            assertEquals(List.of("finished", "canceled"), events);
            assertEquals("+1H", timeEditor.getResultAsString());
            timeEditor.reset();
            assertNull(timeEditor.getResultAsString());
            assertNull(intervalEditor.getResult());
        } finally {
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }
}
