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
        FlowChart flowChart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/f5/bpm");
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
        form.setFormResponseStyle(FormResponseStyle.PARTICIPANT_DECISION);
        approval.setForm(form);
        approval.setParticipants(List.of("alice"));
        NullAction approved = flowChart.makeNullAction("approved");
        NullAction rejected = flowChart.makeNullAction("rejected");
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
        assertTrue(amountField.find(), html);
        Map parameters = new HashMap();
        parameters.put(amountField.group(1), new String[] {"120"});
        parameters.put("submit", new String[] {"Approve"});
        Map answer = new XhtmlRendererImpl().translateRequestParameters(approval, parameters);
        assertEquals("120", answer.get("amount"));
        assertEquals("Approve", answer.get("RESULT.result"));

        // without the required amount the answer is refused
        parameters.remove(amountField.group(1));
        assertThrows(flux.EngineException.class, () -> new XhtmlRendererImpl().translateRequestParameters(approval, parameters));
    }
}
