package prisato.security;

/**
 * Token literal values and constants.
 */
public interface ReplacementParserConstants
{

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int NUMBER = 5;
  /** RegularExpression Id. */
  int PREFIX = 6;
  /** RegularExpression Id. */
  int CLOSE_PAREN_DOT = 7;
  /** RegularExpression Id. */
  int CLOSE_PAREN_END = 8;
  /** RegularExpression Id. */
  int STARTERDOT = 9;
  /** RegularExpression Id. */
  int SUPERVISORDOT = 10;
  /** RegularExpression Id. */
  int SUPERVISORSDOT = 11;
  /** RegularExpression Id. */
  int SUBORDINATESDOT = 12;
  /** RegularExpression Id. */
  int STARTEREND = 13;
  /** RegularExpression Id. */
  int SUPERVISOREND = 14;
  /** RegularExpression Id. */
  int SUPERVISORSEND = 15;
  /** RegularExpression Id. */
  int SUBORDINATESEND = 16;
  /** RegularExpression Id. */
  int SUPERVISORROLE = 17;
  /** RegularExpression Id. */
  int SUBORDINATESROLE = 18;
  /** RegularExpression Id. */
  int IDENTIFIER = 19;
  /** RegularExpression Id. */
  int LETTER = 20;
  /** RegularExpression Id. */
  int SPECIAL_CHARS = 21;
  /** RegularExpression Id. */
  int CHAR_LITERAL = 22;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "<NUMBER>",
    "\"${\"",
    "\").\"",
    "\")}\"",
    "\"process-starter.\"",
    "\"supervisor.\"",
    "\"supervisors.\"",
    "\"subordinates.\"",
    "\"process-starter}\"",
    "\"supervisor}\"",
    "\"supervisors}\"",
    "\"subordinates}\"",
    "\"supervisor(\"",
    "\"subordinates(\"",
    "<IDENTIFIER>",
    "<LETTER>",
    "<SPECIAL_CHARS>",
    "<CHAR_LITERAL>",
  };

}
