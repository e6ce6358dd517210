package prisato.database;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules of the exception condition that a database exception action applies to the first row
 * of its query.
 */
class ExceptionConditionParserTest {

    /**
     * Columns are $1 to $4 in this order; $3 is null and $4 has scale 2.
     */
    private final List row = Arrays.asList(new Object[] { new Integer(3), "FAILED", null, new BigDecimal("2.50") });

    @Test
    void comparesColumnsWithLiterals() {
        assertTrue(ExceptionConditionParser.parse("$1 > 2", row));
        assertFalse(ExceptionConditionParser.parse("$1 >= 4", row));
        assertTrue(ExceptionConditionParser.parse("$2 = 'FAILED'", row));
        assertTrue(ExceptionConditionParser.parse("$2 <> 'OK'", row));
        // The null literal equals a null column.
        assertTrue(ExceptionConditionParser.parse("$3 = null", row));
        // An ordering comparison with a null column is false.
        assertFalse(ExceptionConditionParser.parse("$3 < 1", row));
        // numbers compare by value, whatever their type or scale
        assertTrue(ExceptionConditionParser.parse("$4 = 2.5", row));
    }

    @Test
    void andBindsTighterThanOr() {
        // Read as ($1 = 0 AND $2 = 'X') OR $2 = 'FAILED': false or true.
        assertTrue(ExceptionConditionParser.parse("$1 = 0 AND $2 = 'X' OR $2 = 'FAILED'", row));
        // Read as (true AND false) OR false; lower case keywords work too.
        assertFalse(ExceptionConditionParser.parse("$1 = 3 AND $2 = 'OK' or $1 < 0", row));
        // No spaces are needed around the operators.
        assertTrue(ExceptionConditionParser.parse("$1=3 and $2='FAILED'", row));
    }

    @Test
    void refusesWhatItCannotRead() {
        // The row has four columns, so $5 is out of range.
        assertThrows(IllegalArgumentException.class, () -> ExceptionConditionParser.parse("$5 = 1", row));
        assertThrows(IllegalArgumentException.class, () -> ExceptionConditionParser.parse("$1 >", row));
        assertThrows(IllegalArgumentException.class, () -> ExceptionConditionParser.parse("$1 = 1 XOR $1 = 2", row));
        assertThrows(IllegalArgumentException.class, () -> ExceptionConditionParser.parse("$2 = 'open", row));
    }
}
