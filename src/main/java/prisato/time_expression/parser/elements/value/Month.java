/*
 * Turns a month name in a cron-style time expression into a one-element sorted set holding its
 * month number. calculateEvalTimeValues checks the name and the column, converts the name with
 * monthToInt and verifies the number against the current position. toInteger does the same
 * conversion without any of those checks. The Integer objects come from IntegerPool.
 */
package prisato.time_expression.parser.elements.value;

import flux.CronColumn;
import flux.EngineException;

import prisato.ErrorMessages;
import prisato.time_expression.AbstractTimeExpression;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;
import prisato.time_expression.cronposition.CronPosition;
import prisato.time_expression.parser.elements.AbstractKnownRange;
import prisato.time_expression.parser.elements.ElementFactory;
import prisato.time_expression.parser.elements.unit.BusinessStrategy;

import java.util.SortedSet;
import java.util.TreeSet;

public class Month extends Operand {

    /**
     * Raw month text as parsed; toString returns it unchanged, and each evaluation converts it
     * again through monthToInt.
     */
    private final String month;

    /**
     *
     * @param cronData Data from the job scheduler
     * @throws flux.EngineException
     */
    public SortedSet calculateEvalTimeValues(CronEvalData cronData) throws EngineException {

        // Either failure gives an IllegalArgumentException naming the value and the current
        // column, so a legal month name placed in a non-month column is rejected before any
        // conversion.
        if ((!AbstractTimeExpression.legalMonth(month)) || cronData.getPosition().getCronColumn() != CronColumn.MONTH) {

            throw new IllegalArgumentException(ErrorMessages.makeIllegalValueInCronColumn(month,
                    cronData.getPosition().getCronColumn().getName()));
        }
        int returnValue = AbstractTimeExpression.monthToInt(month);
        // The converted number is checked against the evaluation position under the label "month"
        // before it is returned.
        cronData.getPosition().verify("month", returnValue);
        TreeSet result = new TreeSet();
        result.add(IntegerPool.findInteger(returnValue));
        return result;
    }

    public BusinessStrategy getBusinessStrategy() {

        return AbstractKnownRange.getBusinessStrategy(getUnit());
    }

    public SortedSet toInteger(CronPosition p) {

        TreeSet result = new TreeSet();
        // Unlike calculateEvalTimeValues, this path checks neither the name's legality nor the
        // column.
        result.add(IntegerPool.findInteger(AbstractTimeExpression.monthToInt(month)));
        return result;
    }

    public String toString() {

        return month;
    }

    public Month(ElementFactory factory, String month) {

        super(factory);
        this.month = month;
    }
}
