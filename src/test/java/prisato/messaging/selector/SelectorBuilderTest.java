package prisato.messaging.selector;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Selectors evaluate to ThreeValuedLogic constants, which is why the checks use assertSame.
 */
class SelectorBuilderTest {

    public static class Result {
        /**
         * The selector reads this field through "RESULT.result".
         */
        public String result = "Approve";
    }

    private static Object eval(String selector, Map map) throws Exception {
        return SelectorBuilder.parse(selector).evaluate(map, null);
    }

    @Test
    void selectorsEvaluateAgainstProperties() throws Exception {
        Map map = new HashMap();
        map.put("amount", 15);
        map.put("name", "it's here");
        map.put("RESULT", new Result());
        Map order = new HashMap();
        order.put("total", 2.5);
        map.put("order", order);

        // A doubled quote escapes one, so 'it''s%' matches "it's here". 15 lies between 10 and 20.
        assertSame(ThreeValuedLogic.TRUE, eval("amount BETWEEN 10 AND 20 AND name LIKE 'it''s%'", map));
        assertSame(ThreeValuedLogic.TRUE, eval("RESULT.result = 'Approve' or false", map));
        // order['total'] indexes the nested map: 2.5 * 2 = 5.0, and -15 < 0.
        assertSame(ThreeValuedLogic.TRUE, eval("order['total'] * 2 = 5.0 AND -amount < 0", map));
        // missing is absent, so IS NOT NULL is false. name is in neither 'a' nor 'b', so the OR is
        // false and NOT gives TRUE.
        assertSame(ThreeValuedLogic.TRUE, eval("NOT (name IN ('a', 'b') OR missing IS NOT NULL)", map));
        // A comparison with an absent property is UNKNOWN, not FALSE.
        assertSame(ThreeValuedLogic.UNKNOWN, eval("missing > 3", map));
        assertSame(ThreeValuedLogic.TRUE, eval("TRUE", map));
    }

    @Test
    void likeMatchesDotLiterally() throws Exception {
        Map map = new HashMap();
        map.put("file", "reportXtxt");

        // Only '_' matches any one character. '.' must match itself, so "reportXtxt" fails.
        assertSame(ThreeValuedLogic.FALSE, eval("file LIKE 'report.txt'", map));
        assertSame(ThreeValuedLogic.TRUE, eval("file LIKE 'report_txt'", map));
    }

    @Test
    void arithmeticKeepsDecimalFraction() throws Exception {
        Map map = new HashMap();
        map.put("price", new java.math.BigDecimal("2.5"));

        // A BigDecimal price keeps its fraction: 2.5 * 2 = 5.0.
        assertSame(ThreeValuedLogic.TRUE, eval("price * 2 = 5.0", map));
    }

    @Test
    void participantDecisionSidesAndErrors() {
        // Only an '=' condition is accepted. Its right-hand literal is returned, and '>' throws.
        assertEquals("Approve", SelectorBuilder.parseConditionForParticipantDecision("RESULT.result = 'Approve'"));
        assertEquals("RESULT.result", SelectorBuilder.parseConditionForParticipantDecisionGetLeftSide(" RESULT.result='Approve'"));
        assertThrows(IllegalArgumentException.class, () -> SelectorBuilder.parseConditionForParticipantDecision("RESULT.result > 3"));
        SelectorBuilder.parseIdentifier("form_field1");
        assertThrows(IllegalArgumentException.class, () -> SelectorBuilder.parseIdentifier("two words"));
        assertThrows(IllegalArgumentException.class, () -> SelectorBuilder.parse("a = "));
        // A string added to a number is rejected when parsed, not when evaluated.
        assertThrows(IllegalArgumentException.class, () -> SelectorBuilder.parse("'text' + 1 > 2"));
    }
}
