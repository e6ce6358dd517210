/*
 * Acts as a flow chart trigger that waits for people to respond to a form instead of firing on its
 * own. All of its state lives in one Business_Process_Trigger object kept in the trigger's
 * variable manager under a fixed key. Each getter fetches that object through getVariable, which
 * creates it on first use. Each setter fetches it, changes a field and writes it back with
 * setVariable. execute only stores the state and declines to fire. expedite builds the result and
 * resets the claim and confirmation state for the next round. verify checks the participants, the
 * form and the outgoing flow conditions.
 */
package prisato.businessprocessmanagement;

import flux.Condition;
import flux.EngineException;
import flux.Flow;
import flux.FlowContext;
import flux.VariableManager;
import flux.bpm.BusinessProcessTrigger;
import flux.bpm.Form;
import flux.bpm.FormResponseStyle;
import flux.dev.NotTriggeredException;

import prisato.ActionError;
import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.StringUtil;
import prisato.TriggerImpl;
import prisato.messaging.selector.SelectorBuilder;
import prisato.variables.businessprocessmanagement.Business_Process_Trigger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BusinessProcessTriggerImpl extends TriggerImpl implements BusinessProcessTrigger {
    /**
     * Key of the stored state object. getHiddenVariableNames also reports it so that it stays
     * hidden.
     */
    private static final String VARIABLE = "BUSINESS_PROCESS";
    /**
     * Used in error messages. Dropping the last character gives the singular label "participant"
     * for per-element checks.
     */
    private final String participantsString = "participants";
    private final String externalParticipantsString = "external participants";
    /**
     * Read from the flow chart's variable manager in expedite, not from this trigger's own
     * variables.
     */
    private String RESULT = "RESULT.result";

    /**
     * Saving the state creates it if it is absent. The exception is then always thrown, so
     * execution alone never fires this trigger.
     */
    public Object execute(FlowContext flowContext) throws Exception {
        Business_Process_Trigger businessProcess = getVariable();
        setVariable(businessProcess);
        throw new NotTriggeredException();
    }

    public Object expedite(FlowContext flowContext) throws Exception, NotTriggeredException {
        Business_Process_Trigger businessProcess = getVariable();
        BusinessProcessTriggerResult bptResult = new BusinessProcessTriggerResult();
        // When not waiting for all, the loop leaves the confirmer set to the last name the
        // iteration yields, which is the only one when a single person confirmed. An empty set
        // leaves the confirmer unset.
        if (getWaitForAllToConfirm() == false) {
            for (Iterator it = businessProcess.confirmedSoFar.iterator(); it.hasNext();) {
                bptResult.confirmer = (String) it.next();
            }
        }
        // The result is read before the reset below, so it reflects the round just completed.
        bptResult.result = (String) flowContext.getFlowChart().getVariableManager().get(RESULT);
        // The claim, the confirmations and any verifiers are cleared so the next round starts from
        // nothing. verifiers may be null, hence the check.
        businessProcess.claimant = null;
        businessProcess.confirmedSoFar.clear();
        if (businessProcess.verifiers != null) {
            businessProcess.verifiers.clear();
        }
        setVariable(businessProcess);
        return bptResult;
    }

    /**
     * A copy is returned, so callers cannot change the stored list through it.
     */
    public List getExternalParticipants() {
        List externalParticipants = this.getVariable().externalParticipants;
        List copy = new ArrayList();
        copy.addAll(externalParticipants);
        return copy;
    }

    public Form getForm() {
        return this.getVariable().form;
    }

    public Set getHiddenVariableNames() {
        HashSet set = new HashSet();
        set.add(VARIABLE);
        return set;
    }

    public Date getNextPollingDate() {
        // Null means this trigger has no polling date.
        return null;
    }

    public String getClaimer() {
        return this.getVariable().claimant;
    }

    public List getParticipants() {
        List participants = this.getVariable().participants;
        List copy = new ArrayList();
        copy.addAll(participants);
        return copy;
    }

    public void setForm(Form form) {
        Business_Process_Trigger businessProcess = getVariable();
        businessProcess.form = form;
        setVariable(businessProcess);
    }

    public String[] getIndexedExternalParticipants() {
        List externalParticipants = this.getVariable().externalParticipants;
        return makeArrayFromList(externalParticipants);
    }

    public String getIndexedExternalParticipants(int index) {
        return getFromList(this.getVariable().externalParticipants, index);
    }

    /**
     * The list is cleared before refilling. Each index then lies past the end, so modifyList
     * appends, and ["a","b"] is stored in that order.
     */
    public void setIndexedExternalParticipants(String[] asArray) throws EngineException {
        if (asArray == null) throw new EngineException(ErrorMessages.makeBeanPropertyIsNullError());
        List externalParticipants = this.getVariable().externalParticipants;
        externalParticipants.clear();
        for (int i = 0; i < asArray.length; i++) {
            String participant = asArray[i];
            this.setIndexedExternalParticipants(i, participant);
        }
    }

    /**
     * Replaces the entry at index when it exists and otherwise appends. Example: with two entries,
     * index 5 adds the value at position 2.
     */
    public void setIndexedExternalParticipants(int index, String arg) throws EngineException {
        if (arg == null) throw new EngineException(ErrorMessages.makeBeanPropertyIsNotAStringError());
        Business_Process_Trigger businessProcess = getVariable();
        modifyList(businessProcess.externalParticipants, index, arg);
        setVariable(businessProcess);
    }

    public String[] getIndexedParticipants() {
        List participants = this.getVariable().participants;
        return makeArrayFromList(participants);
    }

    public String getIndexedParticipants(int index) {
        return getFromList(this.getVariable().participants, index);
    }

    public void setIndexedParticipants(String[] asArray) throws EngineException {
        if (asArray == null) throw new EngineException(ErrorMessages.makeBeanPropertyIsNullError());
        List participants = this.getVariable().participants;
        participants.clear();
        for (int i = 0; i < asArray.length; i++) {
            String participant = asArray[i];
            this.setIndexedParticipants(i, participant);
        }
    }

    public void setIndexedParticipants(int index, String arg) throws EngineException {
        if (arg == null) throw new EngineException(ErrorMessages.makeBeanPropertyIsNotAStringError());
        Business_Process_Trigger businessProcess = getVariable();
        modifyList(businessProcess.participants, index, arg);
        setVariable(businessProcess);
    }

    /**
     * Converts an out-of-range index into an IllegalArgumentException whose message carries the
     * index and the list size.
     */
    private final String getFromList(List list, int index) {
        try {
            return (String) list.get(index);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException(ErrorMessages.makeIllegalBeanPropertyIndex(index, list.size()));
        }
    }

    /**
     * A valid index is replaced by removing and then inserting at the same position. When remove
     * throws because the index is out of range, the value is appended instead.
     */
    private final void modifyList(List list, int index, String arg) {
        try {
            list.remove(index);
            list.add(index, arg);
        } catch (IndexOutOfBoundsException e) {
            list.add(arg);
        }
    }

    /**
     * Copies the list into an array in iteration order. Each element is cast to String.
     */
    private final String[] makeArrayFromList(List list) {
        String[] toArray = new String[list.size()];
        int counter = 0;
        for (Iterator it = list.iterator(); it.hasNext(); counter++) {
            toArray[counter] = (String) it.next();
        }
        return toArray;
    }

    public boolean getWaitForAllToConfirm() {
        return this.getVariable().waitForAll;
    }

    /**
     * Validates the new external list against the current internal list, so one of the two may be
     * empty but not both.
     */
    public void setExternalParticipants(List externalParticipants) {
        Business_Process_Trigger businessProcess = getVariable();
        checkParticipants(businessProcess.participants, externalParticipants);
        businessProcess.externalParticipants.clear();
        businessProcess.externalParticipants.addAll(externalParticipants);
        this.setVariable(businessProcess);
    }

    /**
     * Mirrors setExternalParticipants: the new internal list is checked together with the stored
     * external list before it replaces the old contents.
     */
    public void setParticipants(List participants) {
        Business_Process_Trigger businessProcess = getVariable();
        checkParticipants(participants, businessProcess.externalParticipants);
        businessProcess.participants.clear();
        businessProcess.participants.addAll(participants);
        this.setVariable(businessProcess);
    }

    public void setWaitForAllToConfirm(boolean waitForAll) {
        Business_Process_Trigger businessProcess = getVariable();
        businessProcess.waitForAll = waitForAll;
        setVariable(businessProcess);
    }

    public void setClaimer(String nameToClaimAs) {
        Business_Process_Trigger businessProcess = getVariable();
        businessProcess.claimant = nameToClaimAs;
        setVariable(businessProcess);
    }

    public List getConfirmedParticipants() {
        Business_Process_Trigger businessProcess = getVariable();
        List copy = new ArrayList();
        copy.addAll(businessProcess.confirmedSoFar);
        return copy;
    }

    public void setConfirmedParticipants(List confirmedParticipants) {
        Business_Process_Trigger businessProcess = getVariable();
        // Wrapping the list in a HashSet drops duplicates and loses the original order.
        businessProcess.confirmedSoFar = new HashSet(confirmedParticipants);
        this.setVariable(businessProcess);
    }

    /**
     * Participants are always checked. Without a form the checks stop there, and with fewer than
     * two flows the flow checks are skipped. For participant-decision forms, no flow may be an
     * else or error flow. Any condition starting with RESULT must parse, and its constant must not
     * be "cancel".
     */
    public void verify() throws EngineException {
        Business_Process_Trigger businessProcess = getVariable();
        checkParticipants(businessProcess.participants, businessProcess.externalParticipants);
        if (businessProcess.form != null) {
            if (businessProcess.form.getFormComponent() == null)
                throw new EngineException(ActionError.makeFormMustHaveComponents(this.getName()));
            businessProcess.form.getFormComponent().verify();
        } else {
            return;
        }
        if (getFlows().size() < 2) {
            return;
        }
        if (businessProcess.form.getFormResponseStyle() == FormResponseStyle.PARTICIPANT_DECISION) {
            for (Iterator it = this.getFlows().iterator(); it.hasNext();) {
                Flow flow = (Flow) ((it.next()));
                Condition condition = flow.getCondition();
                if (condition.isElse() || condition.isError()) {
                    throw new EngineException(ActionError.makeElseOrErrorFlowsCannotBeUsedWithUserDecision(this.getName()));
                } else {
                    if (StringUtil.isCaseInsensitiveStartsWithMatchFor(condition.getExpression(), "RESULT")) { // may have a bad expression. If so, we'll catch it later
                        try {
                            // A condition that fails to parse and one that names "cancel" both
                            // produce the same illegal-condition error.
                            String constant = SelectorBuilder.parseConditionForParticipantDecision(condition.getExpression());
                            if (constant.equalsIgnoreCase("cancel")) {
                                throw new EngineException(ActionError.makeIllegalConditionOnFlowWhenParticipantMakeDecision(this.getName()));
                            }
                        } catch (IllegalArgumentException e) {
                            throw new EngineException(ActionError.makeIllegalConditionOnFlowWhenParticipantMakeDecision(this.getName()));
                        }
                    }
                }
            }
        }
    }

    private final void setVariable(Business_Process_Trigger businessProcess) {
        this.getVariableManager().put(VARIABLE, businessProcess);
    }

    /**
     * Creates and stores an empty state object on first access, so callers never receive null.
     */
    private final Business_Process_Trigger getVariable() {
        VariableManager variableManager = this.getVariableManager();
        if (variableManager.contains(VARIABLE) == false) {
            variableManager.put(VARIABLE, new Business_Process_Trigger());
        }
        return (Business_Process_Trigger) (variableManager.get(VARIABLE));
    }

    /**
     * Rejects the call only when both lists are null or empty. Otherwise each element of a
     * non-null list is checked, with the singular label used in the message.
     */
    private final void checkParticipants(List participants, List externalParticipants) {
        if ((participants == null || participants.isEmpty()) && (externalParticipants == null || externalParticipants.isEmpty())) {
            throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError(participantsString + " or " + externalParticipantsString));
        } else {
            if (participants != null) {
                Iterator allParticipants = participants.iterator();
                while (allParticipants.hasNext()) {
                    Object next = allParticipants.next();
                    verifyOneParticipant(next, participantsString.substring(0, participantsString.length() - 1));
                }
            }

            if (externalParticipants != null) {
                Iterator allExternalParticipants = externalParticipants.iterator();
                while (allExternalParticipants.hasNext()) {
                    Object next = allExternalParticipants.next();
                    verifyOneParticipant(next, externalParticipantsString.substring(0, externalParticipantsString.length() - 1));
                }
            }
        }
    }

    /**
     * Strings are passed on to StringUtil.verifyString. For any other element, the first nine
     * characters of the external label, "external ", are put into the error message when the type
     * is external, and an empty string otherwise.
     */
    private final void verifyOneParticipant(Object next, String type) {
        if (next instanceof String) {
            StringUtil.verifyString((String) next, type);
        } else {
            String external = "";
            if (type.startsWith(externalParticipantsString.substring(0, 9))) {
                external = externalParticipantsString.substring(0, 9);
            }
            throw new IllegalArgumentException(ErrorMessages.makeParticipantIsNotAString(this.getName(), external));
        }
    }

    /**
     * The result class that expedite returns.
     */
    public Class getResultInfo() {
        return BusinessProcessTrigger.BusinessProcessTriggerResult.class;
    }

    public BusinessProcessTriggerImpl() {
        super();
    }

    public BusinessProcessTriggerImpl(FlowChartImpl fc, String name) {
        super(fc, name);
    }
}
