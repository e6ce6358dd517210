package prisato.util.substitution;

import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.logging.Logger;

import prisato.ErrorMessages;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Performs date substitution formatting. Substitutions take the form:
 * [${date <formatting> [(parentheses)]}]
 * @see java.text.SimpleDateFormat for formatting characters and syntax.
 * @see flux.EngineHelper#applyTimeExpression for information on time expressions.
 *
 */
public class DateSubstitutor extends AbstractSubstitutor
{
    /**
     * Each formatter is matched to the dateSymbols entry at the same index. "DD" and "D" become
     * day-of-week names ("EEEE", "E"). Only the first occurrence of each is replaced, and longer
     * tokens come first so that "yyyy" is not taken as "yy".
     */
    private final String formatters[] = {"yyyy", "yy", "MMMM", "MMM", "MM", "M", "dd", "d", "DD", "D", "HH", "H", "mm", "m", "ss", "s"};
	private final String dateSymbols[] = {"yyyy", "yy", "MMMM", "MMM", "MM", "M", "dd", "d", "EEEE", "E", "HH", "H", "mm", "m", "ss", "s"};

	private final EngineHelper helper = Factory.makeInstance().makeEngineHelper();

	/**
	 * the date being substituted
	 */
	private Date date;

	/**
	 * Returns the name itself; required by AbstractSubstitutor.
	 * @param name java.lang.String
	 * @return java.lang.Object
	 */
	protected Object findInScope(String name)
		throws ElementNotFoundException
	{
		// Every name resolves to itself. This substitutor ignores scope and formats the text
		// inside the marker directly.
		return name;
	}

	/**
	 * Parses out the string associated and substitutes dates. The original variable format
	 * is replaced. Returns a string representing the date synced to the format specified by the
	 * expression in the prefix and suffix.
	 * @param element java.lang.String
	 * @return java.lang.String
	 */
	public String substituteString(String element)
		throws EngineException
	{
	    try 
        {
            Date date = this.date;
		    
		    StringBuffer fullName = new StringBuffer(element);
            
            int prefixPos = fullName.indexOf(PREFIX);
            
            if (prefixPos >= 0)
            {
                // date variable found...
                int suffixPos = fullName.indexOf(SUFFIX);
                
                while (suffixPos >= 0 && suffixPos <= prefixPos)
                {
                    suffixPos = fullName.indexOf(SUFFIX, suffixPos + SUFFIX.length());
                }
                
                StringBuffer toFormat = new StringBuffer(
                        fullName.substring(prefixPos + PREFIX.length(), suffixPos));

                
                Date timeExpressionResult = checkTimeExpression(toFormat);
                
                // A time expression in parentheses moves the date that is formatted. The
                // parenthesised part is then removed from the format string.
                if (timeExpressionResult != null)
                {
                    toFormat.replace(toFormat.indexOf("("), toFormat.indexOf(")") + 1, "");
                    date = timeExpressionResult;
                }
                
                fullName = fullName.replace(prefixPos, suffixPos + SUFFIX.length(), formatDate(toFormat, date));
                
                if (fullName.indexOf(PREFIX) >= 0)
                {
                    return fullName.substring(0, fullName.indexOf(PREFIX)) 
                            + this.substituteString(fullName.substring(fullName.indexOf(PREFIX), fullName.length()));
                }
                else
                {
                    return fullName.toString();
                }
            }
            else
            {
                return element;
            }
        }
        catch (StringIndexOutOfBoundsException e) 
        {
            throw new EngineException(ErrorMessages.makeDateFormatterSyntaxError());
        }
	}
	
	protected String doReplaceAll(String elementString, String variableToReplaceWith, Object variableValue)
		throws UnsupportedEncodingException
	{
	   // never called, since substituteString is overridden
	   return null;
	}
	
	/**
	 * helper method to perform inner substitution. Iterates through two arrays to
	 * perform inner substitution. Simple array/location syncing formatter.
	 * @param format java.lang.StringBuffer
	 */
	private final String formatDate(StringBuffer format, Date date)
		throws EngineException
	{
	    StringBuffer toFormat = format;
        
    	SimpleDateFormat dateFormatter = new SimpleDateFormat();
    	          
		for (int i = 0; i < formatters.length; i++)
		{
			int pos = toFormat.indexOf(formatters[i]);
			if (pos != -1)
			{
				toFormat = toFormat.replace(pos, pos + formatters[i].length(), dateSymbols[i]);
			}
		}

        try 
        {
        	dateFormatter.applyPattern(toFormat.toString());
        }
        catch (IllegalArgumentException e)
        {
            throw new EngineException(ErrorMessages.makeInvalidDateFormat());
        }
        // Trimming removes spaces at the edges, such as the one left where a time expression was
        // taken out.
        return dateFormatter.format(date).trim();
	}
	
	/**
	 * Returns the date from the expression in parentheses, or null if there is none. A ')' without
	 * a '(' throws an error.
	 */
	private final Date checkTimeExpression(StringBuffer toFormat)
		throws EngineException
	{
		int expressionPos = toFormat.indexOf("(");
		int expressionCloser = toFormat.indexOf(")");

		if (expressionPos >= 0)
		{
			String expression = toFormat.substring(expressionPos + 1, toFormat.indexOf(")"));

			return helper.applyTimeExpression(expression, null, null);
		}
		else if (expressionCloser >= 0)
		{
			throw new EngineException(ErrorMessages.makeUnmatchingParenthesisOnTimeExpression());
		}
		return null;
	}

	/**
	 * Methods for date substitution. Builds the date substitutor to work on the given date.
	 * @param date java.util.Date
	 * @param log flux.logging.Logger
	 */
	public DateSubstitutor(Date date, Logger log)
	{
		// Markers take the form "${date <format>}". The space after "date" is part of the prefix.
		super("${date ", "}", log);

		this.date = date;
	}
}
