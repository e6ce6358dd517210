package prisato.ui;

import flux.EngineException;
import flux.FlowChart;
import flux.bpm.BusinessProcessTrigger;
import flux.ui.BusinessIntervalEditor;
import flux.ui.ImageType;
import flux.ui.StandaloneGui;
import flux.ui.TimeExpressionEditor;
import flux.ui.UiFactory;

import prisato.businessprocessmanagement.XhtmlRendererImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * The UiFactory that Factory.makeUiFactory loads by name.
 */
public class UiFactoryImpl implements UiFactory {

    /**
     * The form as a whole HTML page, without the surrounding web application's header.
     */
    public String renderBusinessProcessForm(FlowChart flowchart, BusinessProcessTrigger bpt) throws EngineException {
        // No header and no parameter values are passed. The last argument, true, marks the
        // whole-page form; the other overload always passes false there.
        return new XhtmlRendererImpl().render(flowchart, bpt, null, null, null, false, true);
    }

    /**
     * The form inside a page headed by title1, "Add" and title2; the parameter values are shown
     * above the form as messages. Without an edit button the form is a preview that can't be
     * submitted.
     */
    public String renderBusinessProcessForm(FlowChart flowchart, BusinessProcessTrigger bpt, String title1,
        String title2, List parameterValues, boolean hasEditButton) throws EngineException {
        // With title1 "New" and title2 "Order" the heading reads "New Add Order". Without titles
        // it reads "Add".
        StringBuffer header = new StringBuffer();
        header.append("<html>\n<body>\n<div>\n<table>\n<tr>\n<td>\n<h3>");
        if (title1 != null) {
            header.append(title1).append(" ");
        }
        header.append("Add");
        if (title2 != null) {
            header.append(" ").append(title2);
        }
        header.append("</h3>\n");
        // The form can be submitted only when hasEditButton is true, so the flag passed is its
        // negation.
        return new XhtmlRendererImpl().render(flowchart, bpt, null, header.toString(), parameterValues,
            !hasEditButton, false);
    }

    public void renderFlowChartAsImage(FlowChart flowchart, ImageType type, OutputStream os) throws EngineException {
        try {
            FlowChartImageRenderer.render(flowchart, type, os);
        } catch (IOException e) {
            // The IOException is wrapped, so callers deal only with EngineException.
            throw new EngineException(e);
        }
    }

    public TimeExpressionEditor makeTimeExpressionEditor() {
        return new TimeExpressionEditorImpl();
    }

    public BusinessIntervalEditor makeBusinessIntervalEditor() {
        return new BusinessIntervalEditorImpl();
    }

    public StandaloneGui makeStandaloneGui() {
        return new StandaloneGuiImpl();
    }
}
