package prisato.core.joining;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Join expressions: a join point goes on once the expression over the arrived actions holds.
 */
public class ConditionParserTest {

    /**
     * A name with a space has to be quoted in an expression, as "'Load data'" below shows.
     */
    private static final List arrived = Arrays.asList(new String[] {"A", "Load data"});

    @Test
    public void expressionsHoldForTheActionsThatHaveArrived() {
        assertTrue(ConditionParser.parse("A", arrived));
        assertFalse(ConditionParser.parse("B", arrived));
        assertTrue(ConditionParser.parse("A and 'Load data'", arrived));
        // Keywords are read in any case.
        assertFalse(ConditionParser.parse("A AND B", arrived));
        // && and ! are read like and and not, and parentheses group.
        assertTrue(ConditionParser.parse("B or (A && !C)", arrived));
        assertFalse(ConditionParser.parse("not A || B", arrived));
        // "android" is a name, not the keyword and followed by more text
        assertFalse(ConditionParser.parse("android", arrived));
    }

    @Test
    public void malformedExpressionsAreRefusedEvenWithNothingArrived() {
        // Syntax is checked whatever has arrived, so an empty list does not hide a malformed
        // expression.
        assertThrows(IllegalArgumentException.class, () -> ConditionParser.parse("A and", new ArrayList()));
        assertThrows(IllegalArgumentException.class, () -> ConditionParser.parse("(A or B", new ArrayList()));
        // Two names with no operator between them are refused.
        assertThrows(IllegalArgumentException.class, () -> ConditionParser.parse("A B", new ArrayList()));
        assertThrows(IllegalArgumentException.class, () -> ConditionParser.parse("'A", new ArrayList()));
    }
}
