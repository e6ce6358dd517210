/*
 * Reads a whole crontab text into memory and turns each entry line into a CronTab. The constructor
 * buffers the stream into one StringCharacterIterator. parse then walks it line by line: it skips
 * lines that start with '#' or are blank, and otherwise reads five columns (minute, hour, day of
 * month, month, day of week) and takes the rest of the line as the command. Each column is a
 * comma-separated list of elements: '*', a number or name, or a start-end range, where '*' and
 * ranges may carry a '/' step. The cursor is a field, so a second call to parse finds it at the
 * end and returns an empty list.
 */
package prisato.crontab;

import flux.CronColumn;
import flux.EngineException;

import prisato.crontab.element.DayOfWeek;
import prisato.crontab.element.Element;
import prisato.crontab.element.KnownRange;
import prisato.crontab.element.Month;
import prisato.crontab.element.Operand;
import prisato.crontab.element.Range;
import prisato.crontab.element.Star;
import prisato.crontab.element.Step;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.StringCharacterIterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Parser to interpret a file in crontab format.
 */
public class CrontabParser
{
  private final static char COMMENT = '#';
  private final static char DASH    = '-';
  private final static char SLASH   = '/';
  private final static char COMMA   = ',';

  private List list = new LinkedList();
  private StringCharacterIterator it;
  /**
   * Elements of the line being parsed. It is reused for every line, which works because CronTab's
   * constructor reads the list at once and keeps no reference to it.
   */
  private List elementList = new LinkedList();

  /**
   * Parse a crontab file. The file is represented as a
   * <code>List</code> of <code>CronTab</code> where each item is a
   * crontab entry.
   *
   * @return A <code>List</code> of all the crontab entries.
   */
  public List parse()
    throws EngineException
  {
    list.clear();
    while (!isEndOfFile()) oneLine(); 
    return list;
  }

  private final void oneLine()
  {
    // Only a '#' or newline as the first character skips the line; a '#' after the fields stays
    // part of the command.
    if (it.current() == COMMENT || it.current() == '\n') readLine();
    else
    {
      elementList.clear();
      column(CronColumn.MINUTE);
      column(CronColumn.HOUR);
      column(CronColumn.DAY_OF_MONTH);
      column(CronColumn.MONTH);
      column(CronColumn.DAY_OF_WEEK);
      // For "0 9-17/2 * JAN mon  echo hi" the columns take "0", "9-17/2", "*", "JAN" and "mon",
      // and the command is "echo hi" after trimming.
      String c = command();
      list.add(new CronTab(elementList, c.trim()));
    }
  }

  private final String command()
  {
    return readLine();
  }

  private final String readLine()
  {
    StringBuffer sb = new StringBuffer();
    for (; it.current() != '\n' && !isEndOfFile(); it.next())
    {
      sb.append(it.current());
    }
    // Steps past the newline; at the end of input it leaves the index at the end.
    it.next();
    return sb.toString();
  }

  private final boolean isEndOfFile()
  {
    // An empty input is at its end straight away, so parse returns an empty list.
    return it.getIndex() == it.getEndIndex();
  }

  private final void column(CronColumn current)
  {
    element(current);
    while (it.current() == COMMA)
    {
      it.next();
      element(current);
    }
  }

  private final void element(CronColumn current)
  {
    String operand = readOperand();
    Element toAdd;
    if (operand.equals("*"))
    {
      Star star = new Star(current);
      step(current, star);
      toAdd = star;
    }
    else
    {
      Operand start = convertNonStarOperand(current, operand);
      toAdd = range(current, start);
    }
    elementList.add(toAdd);
  }

  private final Operand convertNonStarOperand(CronColumn current
                                             ,String operand)
  {
    Integer possibleNumber = getAsNumber(operand);
    if (possibleNumber != null)
    {
      return new prisato.crontab.element.Number(current, possibleNumber.intValue());
    }
    // Any text that is not a number becomes DayOfWeek in the day-of-week column and Month
    // everywhere else, so a name in a minute column is rejected only when Month checks its column.
    if (current == CronColumn.DAY_OF_WEEK) return new DayOfWeek(current, operand);
    return new Month(current, operand);
  }

  private final Element range(CronColumn current
                             ,Operand start)
  {
    // Only a dash right after the start makes a KnownRange: "9-17/2" gives start 9, end 17 and
    // step 2.
    if (it.current() == DASH)
    {
      it.next();
      String operand = readOperand();
      Operand end = convertNonStarOperand(current, operand);
      KnownRange r = new KnownRange(current, start, end);
      step(current, r);
      return r;
    }
    return start;
  }

  private final void step(CronColumn current
                         ,Range range)
  {
    if (it.current() == SLASH)
    {
      it.next();
      // Step parses the text with Integer.valueOf, so a non-numeric step throws
      // NumberFormatException out of parse.
      range.setStep(new Step(current, readOperand()));
    }
  }

  private final String readOperand()
  {
    consumeSpaces();
    return readToOperandBreak();
  }

  private final void consumeSpaces()
  {
    while ((it.current() == ' ' || it.current() == '\t') && !isEndOfFile())
    {
      it.next();
    }
  }

  private final String readToOperandBreak()
  {
    StringBuffer sb = new StringBuffer();
    // The do-while takes the first character even if it is a break character, so an operand is
    // never empty before the end of input.
    do 
    {
      sb.append(it.current());
      it.next();
    }
    while (it.current() != ' ' &&
           it.current() != '\t' &&
           !isEndOfFile() &&
           it.current() != DASH &&
           it.current() != SLASH &&
           it.current() != COMMA);
    return sb.toString();
  }
  
  private final Integer getAsNumber(final String operand)
  {
    try
    {
      // "07" gives 7; text that is not an integer gives null instead of an exception.
      return new Integer(operand);
    }
    catch (NumberFormatException nfe)
    {
    }
    return null;
  }

  /**
   * Ctor. Make a parser for a crontab file.
   *
   * @param in The data from the crontab file.
   * @exception EngineException If there is a problem reading the InputStream.
   */
  public CrontabParser(InputStream in)
    throws EngineException
  {
    // Uses the platform default charset and reads the stream to its end in 4096-character chunks
    // before any parsing.
    InputStreamReader reader = new InputStreamReader(in);
    char[] buf = new char[4096];
    StringBuffer sb = new StringBuffer();
    try
    {
      int read;
      for (read = reader.read(buf); read != -1; read = reader.read(buf))
      {
        sb.append(buf, 0, read);
      }
    }
    catch (IOException e)
    {
      throw new EngineException(e.getMessage());
    }
    it = new StringCharacterIterator(sb.toString());
  }
}
