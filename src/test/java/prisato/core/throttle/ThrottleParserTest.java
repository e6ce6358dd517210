package prisato.core.throttle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.runtimeconfiguration.ConcurrencyConstraint;
import flux.runtimeconfiguration.ConcurrencyConstraintOperator;
import flux.runtimeconfiguration.ConcurrencyThrottle;

import org.junit.jupiter.api.Test;

/**
 * Concurrency throttles as the runtime configuration gives them: limits, alone or per namespace.
 */
public class ThrottleParserTest {

    @Test
    public void throttlesAreLimitsAloneOrPerNamespaceJoinedByAnd() {
        // A namespace without a trailing slash gets one.
        ConcurrencyThrottle throttle = ThrottleParser.parse("/reports/ <= 2 & /b < 4");
        assertEquals(2, throttle.size());
        // toString orders the constraints by namespace, whatever the input order.
        assertEquals("/b/ < 4 & /reports/ <= 2", throttle.toString());

        // A bare number, spaces around it allowed, is a limit for no namespace with <=.
        ConcurrencyConstraint constraint = ThrottleParser.parseSubExpression(" 5 ");
        assertEquals(5, constraint.getLimit());
        assertEquals(null, constraint.getNamespace());
        assertEquals(ConcurrencyConstraintOperator.LESS_THAN_OR_EQUAL, constraint.getOperator());
        // A limit on the root namespace alone still counts as a simple number.
        assertTrue(((ConcurrencyThrottleImpl) ThrottleParser.parse("/ <= 3")).isSimpleNumber());
    }

    @Test
    public void malformedThrottlesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> ThrottleParser.parse("/a/ <= "));
        // Only < and <= are accepted.
        assertThrows(IllegalArgumentException.class, () -> ThrottleParser.parse("/a/ > 3"));
        assertThrows(IllegalArgumentException.class, () -> ThrottleParser.parse("3 &"));
        // A sub-expression is one constraint, so & is refused here.
        assertThrows(IllegalArgumentException.class, () -> ThrottleParser.parseSubExpression("3 & 4"));
    }
}
