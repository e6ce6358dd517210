package prisato.businessprocessmanagement;

import flux.Factory;
import flux.FlowChart;
import flux.NullAction;
import flux.bpm.BpmFactory;
import flux.bpm.BusinessProcessTrigger;
import flux.bpm.ChoiceFormComponent;
import flux.bpm.DateSelectorFormComponent;
import flux.bpm.FileAttachmentFormComponent;
import flux.bpm.Form;
import flux.bpm.FormResponseStyle;
import flux.bpm.GroupFormComponent;
import flux.bpm.LineItemFormComponent;
import flux.bpm.TextFieldFormComponent;
import flux.ui.UiFactory;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A business process trigger's form, made through the flow chart's factory, rendered as HTML by
 * the UiFactory, and a participant's answer read back from the request parameters.
 */
class BusinessProcessFormTest {

    @Test
    void formRendersAndAParticipantsAnswerIsRead() throws Exception {
        FlowChart flowChart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/bpm/form");
        BpmFactory bpm = flowChart.makeBpmFactory();
        BusinessProcessTrigger approval = bpm.makeBusinessProcessTrigger("approval");

        TextFieldFormComponent amount = bpm.makeTextFieldFormComponent();
        amount.setId("amount");
        amount.setDescription("Amount");
        amount.setRequired(true);
        ChoiceFormComponent priority = bpm.makeChoiceFormComponent();
        priority.setId("priority");
        priority.setDescription("Priority");
        priority.add(bpm.makeChoice("high", "High"));
        priority.add(bpm.makeChoice("low", "Low"));
        DateSelectorFormComponent due = bpm.makeDateSelectorFormComponent();
        due.setId("due");
        due.setDescription("Due");
        FileAttachmentFormComponent invoice = bpm.makeFileFormComponent();
        invoice.setId("invoice");
        invoice.setDescription("Invoice");
        LineItemFormComponent items = bpm.makeLineItemFormComponent();
        items.setId("items");
        TextFieldFormComponent item = bpm.makeTextFieldFormComponent();
        item.setId("item");
        item.setDescription("Item");
        items.add(item);
        GroupFormComponent group = bpm.makeGroupFormComponent();
        group.add(amount);
        group.add(priority);
        group.add(due);
        group.add(invoice);
        group.add(items);
        Form form = bpm.makeForm();
        form.setFormComponent(group);
        // With participant decisions the flows' conditions become buttons; the HTML check below
        // looks for the Approve and Reject values.
        form.setFormResponseStyle(FormResponseStyle.PARTICIPANT_DECISION);
        approval.setForm(form);
        approval.setParticipants(List.of("alice"));
        NullAction approved = flowChart.makeNullAction("approved");
        NullAction rejected = flowChart.makeNullAction("rejected");
        // The value compared with RESULT.result is the button's value and comes back as the
        // answer's result.
        approval.addFlow(approved, "RESULT.result = 'Approve'");
        approval.addFlow(rejected, "RESULT.result = 'Reject'");

        UiFactory ui = (UiFactory) Class.forName("prisato.ui.UiFactoryImpl").getDeclaredConstructor().newInstance();
        String html = ui.renderBusinessProcessForm(flowChart, approval);
        for (String label : new String[] {"Amount", "Priority", "High", "Low", "Due", "Invoice", "Item"}) {
            assertTrue(html.contains(label), label);
        }
        assertTrue(html.contains("value=\"Approve\"") && html.contains("value=\"Reject\""), html);

        // the participant fills in the amount field and presses Approve
        Matcher amountField = Pattern.compile("<label\\s+for=\"(_\\d+)\"\\s*>Amount").matcher(html);
        // Fields are named "_" and digits, not by their ids, so the amount's name is taken from
        // the label that points at it.
        assertTrue(amountField.find(), html);
        // Request parameters as a servlet gives them: each name maps to an array of values.
        Map parameters = new HashMap();
        parameters.put(amountField.group(1), new String[] {"120"});
        // The pressed button arrives as submit and is read back as RESULT.result.
        parameters.put("submit", new String[] {"Approve"});
        Map answer = new XhtmlRendererImpl().translateRequestParameters(approval, parameters);
        // The answer is keyed by component id, not by the generated field name.
        assertEquals("120", answer.get("amount"));
        assertEquals("Approve", answer.get("RESULT.result"));

        // without the required amount the answer is refused
        parameters.remove(amountField.group(1));
        // The same answer without the required amount is refused.
        assertThrows(flux.EngineException.class, () -> new XhtmlRendererImpl().translateRequestParameters(approval, parameters));
    }

    /**
     * The line item's generated name is a prefix of later names, and a field must not be taken as
     * a line item row for that.
     */
    @Test
    void aFieldWhoseIdBeginsWithTheLineItemsIdIsReadBack() throws Exception {
        FlowChart flowChart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/bpm/lines");
        BpmFactory bpm = flowChart.makeBpmFactory();
        BusinessProcessTrigger order = bpm.makeBusinessProcessTrigger("order");
        LineItemFormComponent items = bpm.makeLineItemFormComponent();
        items.setId("items");
        TextFieldFormComponent item = bpm.makeTextFieldFormComponent();
        item.setId("item");
        items.add(item);
        GroupFormComponent group = bpm.makeGroupFormComponent();
        group.add(items);
        // Twenty notes push the generated numbers to two digits, so some begin with the line
        // item's "_2".
        for (int i = 0; i < 20; i++) {
            TextFieldFormComponent note = bpm.makeTextFieldFormComponent();
            note.setId("note" + i);
            note.setDescription("Note " + i);
            group.add(note);
        }
        Form form = bpm.makeForm();
        form.setFormComponent(group);
        form.setFormResponseStyle(FormResponseStyle.PARTICIPANT_DECISION);
        order.setForm(form);
        order.setParticipants(List.of("alice"));
        order.addFlow(flowChart.makeNullAction("approved"), "RESULT.result = 'Approve'");

        UiFactory ui = (UiFactory) Class.forName("prisato.ui.UiFactoryImpl").getDeclaredConstructor().newInstance();
        String html = ui.renderBusinessProcessForm(flowChart, order);
        // the line item is "_2", so the last notes' fields are "_2" followed by more digits
        Matcher lastNote = Pattern.compile("<label\\s+for=\"(_2\\d+)\"\\s*>Note 19").matcher(html);
        assertTrue(lastNote.find(), html);
        Map parameters = new HashMap();
        parameters.put(lastNote.group(1), new String[] {"by noon"});
        parameters.put("submit", new String[] {"Approve"});
        Map answer = new XhtmlRendererImpl().translateRequestParameters(order, parameters);
        // The note comes back under its own id, not as part of the line items.
        assertEquals("by noon", answer.get("note19"));
    }
}
