/*
 * Expands a wildcard operand into every value from the unit's first to its maximum for the current
 * scheduler data, optionally thinned by a step. The full range goes through the unit's own
 * getAsStep with step 1 first, then through the step's getAsStep when a step is set. toInteger
 * reuses that path with evaluation data built from a bare position.
 */
package prisato.time_expression.parser.elements.value;

import flux.EngineException;

import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;
import prisato.time_expression.cronposition.CronPosition;
import prisato.time_expression.parser.elements.AbstractKnownRange;
import prisato.time_expression.parser.elements.ElementFactory;
import prisato.time_expression.parser.elements.Range;
import prisato.time_expression.parser.elements.unit.BusinessStrategy;

import java.util.SortedSet;
import java.util.TreeSet;

public class Star extends Operand
        implements Range {

    /**
     * Optional step; null means every value of the range is kept. It is set by the constructor or
     * by setStep.
     */
    private AbstractParsedNumber step;

    public BusinessStrategy getBusinessStrategy() {

        // The unit's strategy takes precedence; the step's strategy is consulted only when the
        // unit yields null.
        BusinessStrategy strat = AbstractKnownRange.getBusinessStrategy(getUnit());
        if (strat != null) {
            return strat;
        }
        return AbstractKnownRange.getBusinessStrategy(step);
    }

    public void setStep(AbstractParsedNumber step) {

        this.step = step;
    }

    protected AbstractParsedNumber getStep() {

        return step;
    }

    /**
     *
     * @param cronData Data from the job scheduler
     * @throws flux.EngineException
     */
    public SortedSet calculateEvalTimeValues(CronEvalData cronData) throws EngineException {

        SortedSet set = new TreeSet();
        int min = getUnit().getFirst(cronData);
        int max = getUnit().getMaximum(cronData);

        // A bound of -1 means the unit cannot give a range here; null, not an empty set, is
        // returned.
        if (min == -1 || max == -1) {
            return null;
        }
        // Both ends are inclusive: min 1 and max 12 add twelve values before any stepping.
        for (int i = min; i <= max; ++i) {
            set.add(IntegerPool.findInteger(i));
        }
        set = getUnit().getAsStep(cronData, 1, set);
        if (step == null) {
            return set;
        } else {
            return step.getAsStep(cronData, set);
        }
    }

    public SortedSet toInteger(CronPosition p) {

        try {
            // An EngineException becomes an empty set, while a null from an unavailable range
            // passes through unchanged.
            return calculateEvalTimeValues(new CronEvalData(p));
        } catch (EngineException e) {
            return new TreeSet();
        }
    }

    public String toString() {

        StringBuffer sb = new StringBuffer();
        // Text is "*" followed by the unit's text, with "/" and the step appended only when a step
        // is set.
        sb.append("*");
        sb.append(getUnit());
        if (step != null) {
            sb.append("/");
            sb.append(step);
        }
        return sb.toString();
    }

    public Star(ElementFactory factory, AbstractParsedNumber step) {

        super(factory);
        this.step = step;
    }
}
