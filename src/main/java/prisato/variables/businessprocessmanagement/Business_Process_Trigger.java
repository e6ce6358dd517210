/*
 * Holds the state of a business process trigger: participants, external participants, verifiers, a
 * claimant, confirmation flags, the set confirmed so far and a form. clone gives each copy its own
 * collections and form, so later edits to one copy do not show in the other.
 */
package prisato.variables.businessprocessmanagement;

import flux.bpm.Form;

import prisato.util.ObjectCloner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Business_Process_Trigger
implements
    Serializable,
    Cloneable {

    // Take note what's included in clone and handle it appropriately there.
    public List participants = new ArrayList();
    public List externalParticipants = new ArrayList();
    public Map verifiers = new HashMap();
    public String claimant;
    public boolean waitForAll;
    public Set confirmedSoFar = new HashSet();
    public boolean confirmed;
    public Form form = new FormImpl();

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the booleans and the claimant reference. Each collection is then
        // cloned through its concrete class, so a public field reassigned to another List, Set or
        // Map type makes this throw ClassCastException. The collection copies are shallow, while
        // the form goes through ObjectCloner.cloneDeeply.
        Business_Process_Trigger clone = (Business_Process_Trigger)super.clone();
        clone.participants = (List)((ArrayList)this.participants).clone();
        clone.externalParticipants = (List)((ArrayList)this.externalParticipants).clone();
        clone.confirmedSoFar = (Set)((HashSet)this.confirmedSoFar).clone();
        clone.verifiers = (Map)((HashMap)this.verifiers).clone();
        clone.form = (Form)ObjectCloner.cloneDeeply(this.form);

        return clone;
    }
}
