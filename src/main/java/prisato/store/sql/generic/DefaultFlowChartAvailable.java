/*
 * Job selection strategy for the generic SQL store: it leaves queries unchanged and reports a
 * count as unreached below 25.
 */
package prisato.store.sql.generic;

import prisato.Master;
import prisato.store.sql.JobSelectionStrategy;
import prisato.store.sql.NoAdditionConditionOnSeal;

class DefaultFlowChartAvailable
        extends JobSelectionStrategy {
    protected
    String makeDatabaseSpecificQuery(String baseQuery){
        return baseQuery;
    }
    protected
    boolean countNotReached(int count) {
        // True for counts 0 through 24 and false from 25 upward.
        return count < 25;
    }

    DefaultFlowChartAvailable(Master manager) {
        super(manager, new NoAdditionConditionOnSeal());
    }
}
