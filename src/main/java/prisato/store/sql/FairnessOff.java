/*
 * Fairness policy whose bump leaves effective priorities untouched.
 */
package prisato.store.sql;

import flux.logging.Logger;

import prisato.Master;

public class FairnessOff extends Fairness {
    public void bump(Master master, Logger log) {
        // no op
    }
}
