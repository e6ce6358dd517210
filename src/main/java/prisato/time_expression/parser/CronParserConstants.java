package prisato.time_expression.parser;

/**
 * <p>
 * Token literal values and constants.
 */
public interface CronParserConstants {

	/** <p>End of File.</p><p>NB: This will be 0</p> */
	int EOF = 0;

	/** <p>RegularExpression Id.</p><p>NB: This will be 5</p> */
	int NUMBER = 5;

	/** <p>RegularExpression Id.</p><p>NB: This will be 6</p> */
	int STAR = 6;

	/** <p>RegularExpression Id.</p><p>NB: This will be 7</p> */
	int DAY_OF_WEEK = 7;

	/** <p>RegularExpression Id.</p><p>NB: This will be 8</p> */
	int DAY_OF_WEEK_UNIT = 8;

	/** <p>RegularExpression Id.</p><p>NB: This will be 9</p> */
	int MONTH = 9;

	/** <p>RegularExpression Id.</p><p>NB: This will be 10</p> */
	int LAST = 10;

	/** <p>RegularExpression Id.</p><p>NB: This will be 11</p> */
	int FIRST = 11;

	/** <p>RegularExpression Id.</p><p>NB: This will be 12</p> */
	int BUSINESS = 12;

	/** <p>RegularExpression Id.</p><p>NB: This will be 13</p> */
	int HOLIDAY = 13;

	/** <p>RegularExpression Id.</p><p>NB: This will be 14</p> */
	int SHIFT_FORWARD = 14;

	/** <p>RegularExpression Id.</p><p>NB: This will be 15</p> */
	int SHIFT_BACKWARD = 15;

	/** <p>RegularExpression Id.</p><p>NB: This will be 16</p> */
	int ROLL = 16;

	/** <p>Lexical state.</p><p>NB: This will be 0</p> */
	int DEFAULT = 0;

	/** <p>Literal token values.</p> */
	String[] tokenImage = { "<EOF>", "\" \"", "\"\\t\"", "\"\\n\"",
			"\"\\r\"", "<NUMBER>", "\"*\"", "<DAY_OF_WEEK>",
			"<DAY_OF_WEEK_UNIT>", "<MONTH>", "\"$\"", "\"^\"", "\"b\"",
			"\"h\"", "\">\"", "\"<\"", "\">>\"", "\"(\"", "\";\"", "\"|\"",
			"\")\"", "\",\"", "\"-\"", "\"+\"", "\"/\"" };

}
