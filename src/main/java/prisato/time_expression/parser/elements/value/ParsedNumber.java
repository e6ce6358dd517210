/*
 * A plain numeric operand whose value is resolved by its unit against the scheduler data and
 * returned as a one-element sorted set. Both constructors hand the number, as an int or as text,
 * to the base class.
 */
package prisato.time_expression.parser.elements.value;

import flux.EngineException;

import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;
import prisato.time_expression.parser.elements.ElementFactory;

import java.util.SortedSet;
import java.util.TreeSet;

public class ParsedNumber extends AbstractParsedNumber {

    /**
     *
     * @param cronData Data from the job scheduler
     * @throws flux.EngineException
     */
    public SortedSet calculateEvalTimeValues(CronEvalData cronData) throws EngineException {

        int actual = getUnit().get(cronData, null, value);

        // A result of -1 from the unit means no value applies, and null is returned rather than an
        // empty set, so callers must test for null.
        if (actual == -1) {
            return null;
        }
        TreeSet result = new TreeSet();
        result.add(IntegerPool.findInteger(actual));
        return result;
    }

    public ParsedNumber(ElementFactory factory, int value) {

        super(factory, value);
    }

    public ParsedNumber(ElementFactory factory, String value) {

        super(factory, value);
    }
}
