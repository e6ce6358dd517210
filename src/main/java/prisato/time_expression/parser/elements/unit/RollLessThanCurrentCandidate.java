package prisato.time_expression.parser.elements.unit;

/**
 * Thrown to indicate that a candidate is
 * trying to roll to a date that has already
 * passed.
 *
 * @see Unit#getRoll
 */
public class RollLessThanCurrentCandidate extends RuntimeException {
}
