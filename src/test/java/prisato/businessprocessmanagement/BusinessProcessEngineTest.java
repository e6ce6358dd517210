package prisato.businessprocessmanagement;

import flux.Engine;
import flux.Factory;
import flux.FlowChart;
import flux.bpm.BpmFactory;
import flux.bpm.BusinessProcessTrigger;
import flux.bpm.Form;
import flux.bpm.FormResponseStyle;
import flux.bpm.GroupFormComponent;
import flux.bpm.TextFieldFormComponent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prisato.util.TestEngines;

import java.io.File;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A flow chart with a business process trigger put into a running engine: the BPM module check
 * stays in force and refuses it, so no business process waits. The license check disposes the
 * first engine of the JVM, so a first engine is started and left to it.
 */
public class BusinessProcessEngineTest {

    @TempDir
    File directory;

    private Engine startEngine(String name) throws Exception {
        Properties properties = new Properties();
        // Each name gets its own in-memory database, so the two engines of this test share no
        // store.
        properties.setProperty("URL", "jdbc:hsqldb:mem:bpm" + name);
        properties.setProperty("SYSTEM_DELAY", "+1s");
        return TestEngines.startMain(directory, name, properties);
    }

    @Test
    void withoutTheBpmModuleTheEngineRefusesTheProcess() throws Exception {
        // Per the class comment the license check disposes the first engine of the JVM; when no
        // engine has been watched yet, a throwaway engine takes that place.
        if (prisato.util.LicenseChecker.one == null) {
            startEngine("watched").stop();
        }
        // Only this second engine is used for the assertions.
        Engine engine = startEngine("bpm");
        try {
            FlowChart flowChart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/bpm/approval");
            BpmFactory bpm = flowChart.makeBpmFactory();
            BusinessProcessTrigger approval = bpm.makeBusinessProcessTrigger("approval");
            approval.setStartAction(true);
            TextFieldFormComponent amount = bpm.makeTextFieldFormComponent();
            amount.setId("amount");
            amount.setRequired(true);
            GroupFormComponent group = bpm.makeGroupFormComponent();
            group.add(amount);
            Form form = bpm.makeForm();
            form.setFormComponent(group);
            form.setFormResponseStyle(FormResponseStyle.NO_DECISION);
            approval.setForm(form);
            approval.setParticipants(List.of("alice"));
            approval.addFlow(flowChart.makeNullAction("approved"));
            // the BPM module is a purchase: without it the engine refuses business process triggers
            flux.EngineException refused = assertThrows(flux.EngineException.class, () -> engine.put(flowChart));
            assertTrue(refused.getMessage().contains("BPM Module is not enabled"));
            // The refusal leaves nothing stored under /bpm/.
            assertEquals(0, engine.size("/bpm/"));
        } finally {
            // Disposed in finally, so a failed assertion still releases the engine.
            engine.dispose();
        }
    }
}
