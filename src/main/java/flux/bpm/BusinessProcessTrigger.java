/*
 * A trigger that presents a Form to its participants and tracks who claimed it and which
 * participants have confirmed. It also holds external participants and a flag saying whether it
 * waits for all of them to confirm.
 */
package flux.bpm;

import flux.Trigger;

import java.util.List;

public interface BusinessProcessTrigger extends Trigger {
    String PROCESS_STARTER = "${process-starter}";

    String getClaimer();

    List getConfirmedParticipants();

    List getExternalParticipants();

    Form getForm();

    List getParticipants();

    boolean getWaitForAllToConfirm();

    void setExternalParticipants(List externalParticipants);

    void setForm(Form form);

    void setParticipants(List participants);

    void setWaitForAllToConfirm(boolean waitForAllToConfirm);



    /**
     * The result of a <code>BusinessProcessTrigger</code> together with the
     * participant who confirmed it.
     */
    class BusinessProcessTriggerResult implements Cloneable {
        /**
         * Both fields are public and mutable; clone uses Object.clone, so the copy shares the same
         * two String references.
         */
        public String result;
        public String confirmer;

        /**
         * Only result is returned, so confirmer never shows in string output, and a null result
         * gives null.
         */
        public String toString() {
            return result;
        }

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}
