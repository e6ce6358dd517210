package prisato.messaging.selector;

import prisato.ErrorMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses message selectors and flow conditions into a tree of {@link Selector} nodes. The syntax
 * is the SQL-92 subset of JMS message selectors: OR, AND and NOT (in any case); the comparisons
 * =, <>, <, >, <= and >=; the arithmetic operators +, -, * and /, with unary + and -;
 * [NOT] BETWEEN ... AND ..., [NOT] IN ('a', 'b'), [NOT] LIKE 'pattern' [ESCAPE 'c'] and
 * IS [NOT] NULL; string literals in single quotes (a quote doubled inside), numbers, TRUE and
 * FALSE; parentheses. An identifier names a property of the map evaluated against; it may be
 * followed by lookups of a public field, as in RESULT.result, or of a map key, as in
 * order['total']. For example: "RESULT.result = 'Approve' AND amount BETWEEN 10 AND 20".
 * Any syntax error throws IllegalArgumentException.
 */
public class SelectorBuilder {

	private final String text;
	/**
	 * Index of the next character to read; each accept and expect skips whitespace before
	 * matching.
	 */
	private int position;

	/**
	 * Parses the whole expression. The result always evaluates to a {@link ThreeValuedLogic};
	 * operands of the wrong type (a string added to a number, for example) are rejected here.
	 */
	public static Selector parse(final String expression) {
		final SelectorBuilder builder = new SelectorBuilder(expression);
		// expectEnd then rejects leftover text, as in "a = 1 b".
		final Selector selector = new ThreeValuedLogicSelector(builder.parseOr());
		builder.expectEnd();
		// Called only for its checks; operand type errors surface here, at parse time.
		selector.getReturnType();
		return selector;
	}

	/**
	 * Parses an identifier with its field and map lookups, and nothing else.
	 */
	public static Selector parseIdentifier(final String identifier) {
		final SelectorBuilder builder = new SelectorBuilder(identifier);
		builder.skipSpaces();
		final Selector variable = builder.parseVariable();
		builder.expectEnd();
		return variable;
	}

	/**
	 * For a condition of the form <code>identifier = 'constant'</code> returns the constant, the
	 * value a participant chooses to make the condition true.
	 */
	public static String parseConditionForParticipantDecision(final String condition) {
		// Anything beyond that one equality, such as "a = 'x' AND b = 'y'", throws at expectEnd.
		return new SelectorBuilder(condition).parseParticipantDecision()[1];
	}

	/**
	 * For a condition of the form <code>identifier = 'constant'</code> returns the identifier as
	 * written, for example "RESULT.result".
	 */
	public static String parseConditionForParticipantDecisionGetLeftSide(final String condition) {
		return new SelectorBuilder(condition).parseParticipantDecision()[0];
	}

	private SelectorBuilder(final String text) {
		if (text == null) {
			// A null expression fails with the same parse error as a malformed one.
			throw new IllegalArgumentException(ErrorMessages.makeConditionParseError(text));
		}
		this.text = text;
	}

	private final String[] parseParticipantDecision() {
		skipSpaces();
		final int start = position;
		parseVariable();
		// Example: "RESULT.result = 'Approve'" gives "RESULT.result" as the left side.
		final String leftSide = text.substring(start, position).trim();
		expect("=");
		final String rightSide = parseStringLiteral().evaluate();
		expectEnd();
		return new String[] {leftSide, rightSide};
	}

	/**
	 * Precedence from lowest: OR, AND, NOT, comparisons, + and -, * and /, unary signs. Each
	 * binary loop groups to the left, so "a OR b OR c" is (a OR b) OR c.
	 */
	private final Selector parseOr() {
		Selector left = parseAnd();
		while (acceptKeyword("OR")) {
			final OrSelector or = new OrSelector();
			or.setLeft(left);
			or.setRight(parseAnd());
			left = or;
		}
		return left;
	}

	private final Selector parseAnd() {
		Selector left = parseNot();
		while (acceptKeyword("AND")) {
			final AndSelector and = new AndSelector();
			and.setLeft(left);
			and.setRight(parseNot());
			left = and;
		}
		return left;
	}

	private final Selector parseNot() {
		if (acceptKeyword("NOT")) {
			// Recursive, so "NOT NOT a" is accepted.
			return new NotSelector(parseNot());
		}
		return parsePredicate();
	}

	private final Selector parsePredicate() {
		final Selector left = parseAdditive();
		// Only one comparison is taken, so "a = b = c" fails at the end of the parse.
		final String comparison = acceptComparison();
		if (comparison != null) {
			final Operator operator = OperatorFactory.makeOperator(comparison);
			operator.setLeft(left);
			operator.setRight(parseAdditive());
			return operator;
		}
		if (acceptKeyword("IS")) {
			// "IS NOT NULL" is built as NOT around IS NULL.
			final boolean negated = acceptKeyword("NOT");
			expectKeyword("NULL");
			final Selector isNull = new IsNullSelector(left);
			return negated ? (Selector) new NotSelector(isNull) : isNull;
		}
		// This NOT may only come before BETWEEN, IN or LIKE; "a NOT = 1" is an error.
		final boolean negated = acceptKeyword("NOT");
		Selector predicate;
		if (acceptKeyword("BETWEEN")) {
			final Selector lower = parseAdditive();
			// The bounds are read with parseAdditive, so this AND belongs to BETWEEN and the next
			// AND starts a new conjunct: "a BETWEEN 1 AND 2 AND b".
			expectKeyword("AND");
			predicate = new BetweenSelector(left, lower, parseAdditive());
		} else if (acceptKeyword("IN")) {
			expect("(");
			final List choices = new ArrayList();
			do {
				// The list needs at least one entry, and only string literals are allowed.
				choices.add(parseStringLiteral());
			} while (accept(","));
			expect(")");
			predicate = new InSelector(left, choices);
		} else if (acceptKeyword("LIKE")) {
			final Like like = new Like(left, parseStringLiteral());
			if (acceptKeyword("ESCAPE")) {
				final String escape = parseStringLiteral().evaluate();
				// ESCAPE must be exactly one character; '' and 'ab' are errors.
				if (escape.length() != 1) {
					throw parseError();
				}
				like.setEscapeCharacter(escape.charAt(0));
			}
			predicate = like;
		} else if (negated) {
			throw parseError();
		} else {
			// A bare operand such as a variable or TRUE is returned unchanged.
			return left;
		}
		return negated ? new NotSelector(predicate) : predicate;
	}

	private final Selector parseAdditive() {
		Selector left = parseMultiplicative();
		// Groups to the left: "10 - 2 - 3" is (10 - 2) - 3, which is 5.
		while (true) {
			NumericTerm term;
			if (accept("+")) {
				term = new AdditionExpression();
			} else if (accept("-")) {
				term = new SubtractionExpression();
			} else {
				return left;
			}
			term.setLeft(left);
			term.setRight(parseMultiplicative());
			left = term;
		}
	}

	private final Selector parseMultiplicative() {
		Selector left = parseUnary();
		while (true) {
			NumericTerm term;
			if (accept("*")) {
				term = new MultiplicationExpression();
			} else if (accept("/")) {
				term = new DivisionExpression();
			} else {
				return left;
			}
			term.setLeft(left);
			term.setRight(parseUnary());
			left = term;
		}
	}

	private final Selector parseUnary() {
		Unary unary;
		if (accept("+")) {
			unary = new UnaryPlus();
		} else if (accept("-")) {
			unary = new UnaryMinus();
		} else {
			return parsePrimary();
		}
		// Recursive, so "- -1" is accepted; "-1" is unary minus applied to the literal 1.
		unary.setChild(parseUnary());
		return unary;
	}

	/**
	 * A parenthesized expression is kept as a {@link NoOp} around the inner expression.
	 */
	private final Selector parsePrimary() {
		skipSpaces();
		if (accept("(")) {
			final NoOp group = new NoOp();
			group.setChild(parseOr());
			expect(")");
			return group;
		}
		if (position < text.length()) {
			final char c = text.charAt(position);
			if (c == '\'') {
				return parseStringLiteral();
			}
			// ".5" is read as a number; a lone "." falls through and fails as a variable.
			if (Character.isDigit(c) || (c == '.' && position + 1 < text.length() && Character.isDigit(text.charAt(position + 1)))) {
				return parseNumber();
			}
		}
		// Checked before variables; isKeyword keeps TRUE and FALSE from being variable names
		// anyway.
		if (acceptKeyword("TRUE")) {
			return new BooleanLiteral(Boolean.TRUE);
		}
		if (acceptKeyword("FALSE")) {
			return new BooleanLiteral(Boolean.FALSE);
		}
		return parseVariable();
	}

	private final Selector parseVariable() {
		final String name = readIdentifier();
		// Keywords are rejected as names in any case, so "and" cannot be a property.
		if (name == null || isKeyword(name)) {
			throw parseError();
		}
		final Variable variable = new Variable(name);
		Nestable parent = variable;
		while (true) {
			NestedVariable child;
			// A lookup must follow directly: in "a .b" the space ends the variable and the rest
			// fails to parse.
			if (position < text.length() && text.charAt(position) == '.') {
				position++;
				final String field = readIdentifier();
				if (field == null) {
					throw parseError();
				}
				child = new FieldNestedVariable(field);
			} else if (position < text.length() && text.charAt(position) == '[') {
				position++;
				// A map key must be a string literal, as in order['total'].
				child = new MapNestedVariable(parseStringLiteral());
				expect("]");
			} else {
				return variable;
			}
			parent.setChild(child);
			parent = child;
		}
	}

	private final StringLiteral parseStringLiteral() {
		skipSpaces();
		if (position >= text.length() || text.charAt(position) != '\'') {
			throw parseError();
		}
		// The literal keeps both outer quotes and any doubled quotes as written; "'it''s'" is
		// passed on whole.
		final int start = position++;
		while (true) {
			final int tick = text.indexOf('\'', position);
			if (tick == -1) {
				throw parseError();
			}
			position = tick + 1;
			// A doubled quote stands for one quote inside the literal.
			if (position < text.length() && text.charAt(position) == '\'') {
				position++;
			} else {
				return new StringLiteral(text.substring(start, position));
			}
		}
	}

	/**
	 * Whole numbers become Long, numbers with a fraction or an exponent Double.
	 */
	private final NumericLiteral parseNumber() {
		final int start = position;
		boolean floatingPoint = false;
		// Digits, dots and exponents are collected without checking their order; "1.2.3" or "1e"
		// then fails in valueOf and becomes a parse error.
		while (position < text.length()) {
			final char c = text.charAt(position);
			if (Character.isDigit(c)) {
				position++;
			} else if (c == '.') {
				floatingPoint = true;
				position++;
			} else if ((c == 'e' || c == 'E') && position > start) {
				floatingPoint = true;
				position++;
				if (position < text.length() && (text.charAt(position) == '+' || text.charAt(position) == '-')) {
					position++;
				}
			} else {
				break;
			}
		}
		final String number = text.substring(start, position);
		try {
			if (floatingPoint) {
				return new NumericLiteral(Double.valueOf(number));
			}
			// A whole number too large for a long also fails here as a parse error.
			return new NumericLiteral(Long.valueOf(number));
		} catch (NumberFormatException e) {
			throw parseError();
		}
	}

	private final String readIdentifier() {
		skipSpaces();
		final int start = position;
		// Identifiers follow Java's rules, so "_" and "$" may start one.
		if (position < text.length() && Character.isJavaIdentifierStart(text.charAt(position))) {
			position++;
			while (position < text.length() && Character.isJavaIdentifierPart(text.charAt(position))) {
				position++;
			}
			return text.substring(start, position);
		}
		return null;
	}

	private static final boolean isKeyword(final String word) {
		final String[] keywords = {"AND", "OR", "NOT", "BETWEEN", "IN", "LIKE", "ESCAPE", "IS", "NULL", "TRUE", "FALSE"};
		for (int i = 0; i < keywords.length; i++) {
			if (keywords[i].equalsIgnoreCase(word)) {
				return true;
			}
		}
		return false;
	}

	private final boolean acceptKeyword(final String keyword) {
		skipSpaces();
		final int end = position + keyword.length();
		if (text.regionMatches(true, position, keyword, 0, keyword.length())
				&& (end == text.length() || !Character.isJavaIdentifierPart(text.charAt(end)))) {
			position = end;
			return true;
		}
		return false;
	}

	private final void expectKeyword(final String keyword) {
		if (!acceptKeyword(keyword)) {
			throw parseError();
		}
	}

	private final String acceptComparison() {
		// Two-character symbols are tried first, so "<=" is not read as "<" followed by "=".
		final String[] symbols = {"<>", "<=", ">=", "=", "<", ">"};
		for (int i = 0; i < symbols.length; i++) {
			if (accept(symbols[i])) {
				return symbols[i];
			}
		}
		return null;
	}

	private final boolean accept(final String symbol) {
		skipSpaces();
		// Symbols are matched as plain text, with no word boundary check.
		if (text.startsWith(symbol, position)) {
			position += symbol.length();
			return true;
		}
		return false;
	}

	private final void expect(final String symbol) {
		if (!accept(symbol)) {
			throw parseError();
		}
	}

	private final void expectEnd() {
		skipSpaces();
		if (position != text.length()) {
			throw parseError();
		}
	}

	private final void skipSpaces() {
		while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
			position++;
		}
	}

	private final IllegalArgumentException parseError() {
		// The message names the whole expression, not the position where parsing stopped.
		return new IllegalArgumentException(ErrorMessages.makeConditionParseError(text));
	}
}
