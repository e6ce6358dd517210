package prisato.database;

import prisato.ErrorMessages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates the exception condition of a database exception action against the first row of its
 * query. The condition compares values: $1, $2, ... stand for the row's columns in order, and
 * numbers, 'quoted text', null, true and false are literals. Comparisons are =, !=, &lt;&gt;,
 * &lt;, &lt;=, &gt; and &gt;=, joined with AND and OR (AND binds tighter), e.g.
 * <code>$1 &gt; 0 AND $2 = 'FAILED'</code>. Numbers compare by value, anything else by its text.
 */
public class ExceptionConditionParser
{
    /**
     * Returns whether the condition holds for the column values.
     *
     * @throws IllegalArgumentException if the condition can't be read or names a column the row
     *                                  does not have.
     */
    public static boolean parse(String condition, List values)
    {
        // For example, "$1 > 0 AND $2 = 'FAILED'" gives seven tokens: $1, >, 0, AND, $2, = and
        // 'FAILED'.
        List tokens = tokenize(condition);
        boolean result = false;
        int i = 0;
        // OR of ANDs: each round reads one AND group.
        while (true)
        {
            boolean group = true;
            while (true)
            {
                // Fewer than three tokens left means a comparison is cut short; an empty condition
                // fails here too.
                if (i + 3 > tokens.size())
                    throw new IllegalArgumentException(ErrorMessages.makeInvalidExceptionCondition(condition));
                Object left = value((String) tokens.get(i), values, condition);
                String operator = (String) tokens.get(i + 1);
                Object right = value((String) tokens.get(i + 2), values, condition);
                // compare runs before the &&, so every comparison is evaluated, and a bad column
                // or operator throws even when the group is already false.
                group = compare(left, operator, right, condition) && group;
                i += 3;
                // AND and OR are matched in any case.
                if (i < tokens.size() && ((String) tokens.get(i)).equalsIgnoreCase("AND"))
                    i++;
                else
                    break;
            }
            // Groups after a true one are still read and checked; the result is only returned once
            // all tokens are used.
            result = result || group;
            if (i == tokens.size())
                return result;
            // Anything else between comparisons, such as a fourth operand, is rejected.
            if (!((String) tokens.get(i)).equalsIgnoreCase("OR"))
                throw new IllegalArgumentException(ErrorMessages.makeInvalidExceptionCondition(condition));
            i++;
        }
    }

    private static List tokenize(String condition)
    {
        List tokens = new ArrayList();
        int i = 0;
        int length = condition.length();
        while (i < length)
        {
            char c = condition.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '\'')
            {
                // There is no escape for a quote inside text; the next quote always ends the
                // literal.
                int end = condition.indexOf('\'', i + 1);
                if (end == -1)
                    throw new IllegalArgumentException(ErrorMessages.makeInvalidExceptionCondition(condition));
                tokens.add(condition.substring(i, end + 1));
                i = end + 1;
            }
            else if ("=!<>".indexOf(c) != -1)
            {
                int start = i;
                // Operator characters run together into one token, so "<=" stays whole but "=<"
                // becomes one unknown operator.
                while (i < length && "=!<>".indexOf(condition.charAt(i)) != -1)
                    i++;
                tokens.add(condition.substring(start, i));
            }
            else
            {
                int start = i;
                // A word also ends at an operator or a quote, so "$1>0" splits into $1, > and 0.
                while (i < length && !Character.isWhitespace(condition.charAt(i))
                    && "=!<>'".indexOf(condition.charAt(i)) == -1)
                    i++;
                tokens.add(condition.substring(start, i));
            }
        }
        return tokens;
    }

    private static Object value(String token, List values, String condition)
    {
        if (token.startsWith("'"))
            return token.substring(1, token.length() - 1);
        if (token.startsWith("$"))
        {
            int column;
            try
            {
                column = Integer.parseInt(token.substring(1));
            }
            catch (NumberFormatException e)
            {
                throw new IllegalArgumentException(ErrorMessages.makeInvalidExceptionCondition(condition));
            }
            // Columns are counted from 1; $0 or a column past the row's end is rejected.
            if (column < 1 || column > values.size())
                throw new IllegalArgumentException(ErrorMessages.makeInvalidExceptionCondition(condition));
            Object value = values.get(column - 1);
            // Numbers become BigDecimal through their text, so an Integer 5 equals the literal 5.0
            // by compareTo.
            if (value instanceof Number)
                return new BigDecimal(value.toString());
            return value;
        }
        if (token.equalsIgnoreCase("null"))
            return null;
        if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false"))
            return Boolean.valueOf(token);
        try
        {
            return new BigDecimal(token);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException(ErrorMessages.makeInvalidExceptionCondition(condition));
        }
    }

    private static boolean compare(Object left, String operator, Object right, String condition)
    {
        int order;
        if (left == null || right == null)
        {
            // null equals only null and has no order.
            if (operator.equals("="))
                return left == right;
            if (operator.equals("!=") || operator.equals("<>"))
                return left != right;
            return false;
        }
        if (left instanceof BigDecimal && right instanceof BigDecimal)
            order = ((BigDecimal) left).compareTo((BigDecimal) right);
        else
            order = left.toString().compareTo(right.toString());
        if (operator.equals("="))
            return order == 0;
        if (operator.equals("!=") || operator.equals("<>"))
            return order != 0;
        if (operator.equals("<"))
            return order < 0;
        if (operator.equals("<="))
            return order <= 0;
        if (operator.equals(">"))
            return order > 0;
        if (operator.equals(">="))
            return order >= 0;
        throw new IllegalArgumentException(ErrorMessages.makeInvalidExceptionCondition(condition));
    }
}
