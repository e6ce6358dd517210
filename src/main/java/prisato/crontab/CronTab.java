package prisato.crontab;

import flux.Cron;
import flux.CronColumn;
import flux.EngineException;
import flux.EngineHelper;
import flux.FlowChart;
import flux.ProcessAction;
import flux.TimerTrigger;

import prisato.EngineHelperImpl;
import prisato.crontab.element.Element;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The <code>Cron</code> and the corresponding command for one crontab entry.
 */
public class CronTab
{ 
  private static final String SHELL_COMMAND = "/bin/sh ";
  private Cron cron = new EngineHelperImpl().makeCron();
  private String command;
  private String original;

  /**
   * Get the Cron for this crontab entry.
   */
  public Cron getCron()
  {
    return cron;
  }

  /**
   * Get the command to associate with this Cron.
   */
  public String getCommand()
  {
    return command;
  }

  /**
   * Make the corresponding FlowChart for this job.
   */
  public FlowChart makeJob(final EngineHelper helper)
    throws EngineException
  {
    FlowChart fc = helper.makeFlowChart();
    TimerTrigger timer = fc.makeTimerTrigger(getOriginalCronString());
    // The Cron string replaces the trigger's expression, so the schedule comes from the parsed
    // columns and the original crontab text only names the trigger.
    timer.setTimeExpression(getCron().toString());
    String command = makeCommand();
    ProcessAction pa = fc.makeProcessAction(command);
    pa.setCommand(command);
    timer.addFlow(pa);
    // The process loops back to the timer, so the job repeats on every firing instead of running
    // once.
    pa.addFlow(timer);
    return fc;
  }

  private final String makeCommand()
  {
    // The command is wrapped in single quotes, and each single quote inside it is written as '\''
    // so that the shell argument stays whole.
    return new StringBuffer().append("/bin/sh -c '")
                             .append(getCommand().replaceAll("'", "'\\\\''"))
                             .append("'")
                             .toString();
  }

  /**
   * Get the original String used to define this job in a crontab.
   */
  public String getOriginalCronString()
  {
    return original;
  }

  private final void buildOriginalString(final List cronList)
  {
    // The TreeMap keys are columns, so the columns come out in the map's key order, not in the
    // order the elements were listed.
    SortedMap map = toStringTheElements(cronList);
    StringBuffer sb = makeOneString(map);
    original = sb.toString();
  }

  private final StringBuffer makeOneString(final SortedMap map)
  {
    StringBuffer sb = new StringBuffer();
    for (Iterator it = map.values().iterator(); it.hasNext(); )
    {
      sb.append(it.next());
      // Columns are joined with single spaces and no trailing space, for example "0 12 * * 1-5".
      if (it.hasNext()) sb.append(" ");
    }
    return sb;
  }

  private final SortedMap toStringTheElements(final List cronList)
  {
    SortedMap map = new TreeMap();
    for (Iterator it = cronList.iterator(); it.hasNext(); )
    {
      Element element = (Element)it.next();
      element.toString(map);
    }
    return map;
  }

  /**
   * Make a crontab entry using the <code>List</code> of
   * <code>Element</code>.
   */
  public CronTab(final List cronList
                ,final String command)
  {
    // Every entry fires at second zero, millisecond zero, so only the five crontab columns vary
    // the schedule.
    cron.add(CronColumn.MILLISECOND, 0);
    cron.add(CronColumn.SECOND, 0);
    for (Iterator it = cronList.iterator(); it.hasNext(); )
    {
      Element element = (Element)it.next();
      element.apply(cron);
    }
    this.command = command;
    // Runs after the elements are applied so the stored string matches the same list that built
    // the Cron.
    buildOriginalString(cronList);
  }
}
