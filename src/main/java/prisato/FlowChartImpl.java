/*
 * Holds a flow chart: a set of actions kept in case-insensitive name order, plus run settings such
 * as deadlines, priority, pause state, run-as user, final checkpoint and listener classpath.
 * Actions reach the chart either through the many make methods, which pass this chart to each new
 * action, or through addAction, which rejects duplicate names. The actions' flows, signals and
 * signal counts are derived on demand by walking every action. Verification first checks the chart
 * as a whole (start action, start/end of run pairing, deadline consistency) and then each action,
 * either stopping at the first failure or collecting every failure into a sorted map. Step-like
 * accessors inherited from the action base class, such as flows, scripts and timeouts, are not
 * supported and always throw.
 */
package prisato;

import flux.Action;
import flux.AllowableBusinessInterval;
import flux.ConsoleAction;
import flux.Decision;
import flux.DelayTrigger;
import flux.DynamicJavaAction;
import flux.DynamicRmiAction;
import flux.EngineException;
import flux.ErrorAction;
import flux.Factory;
import flux.Flow;
import flux.FlowContext;
import flux.FlowContextStatus;
import flux.ForEachCollectionElementAction;
import flux.ForEachNumberAction;
import flux.JavaAction;
import flux.Join;
import flux.ManualTrigger;
import flux.NullAction;
import flux.ProcessAction;
import flux.RmiAction;
import flux.Split;
import flux.SubFlowChartAction;
import flux.TimerTrigger;
import flux.WebServiceAction;
import flux.bpm.BpmFactory;
import flux.bpm.BusinessProcessManagementFactory;
import flux.dev.AdapterFactory;
import flux.exceptionhandling.ExceptionHandlingFactory;
import flux.file.FileActionException;
import flux.file.FileFactory;
import flux.j2ee.J2eeFactory;
import flux.messaging.MessagingFactory;
import flux.messaging.RuntimeMessageDefinition;
import flux.notification.NotificationFactory;
import flux.runtimedatamap.ActionPropertyTarget;
import flux.runtimedatamap.FlowChartSource;
import flux.runtimedatamap.FlowChartTarget;
import flux.runtimedatamap.FlowContextSource;
import flux.runtimedatamap.FlowContextTarget;
import flux.runtimedatamap.RuntimeConfigurationSource;
import flux.transform.TransformFactory;

import prisato.businessprocessmanagement.BpmFactoryImpl;
import prisato.businessprocessmanagement.BusinessProcessManagementFactoryImpl;
import prisato.database.DatabaseFactory;
import prisato.database.DatabaseFactoryImpl;
import prisato.database.ExceptionHandlingFactoryImpl;
import prisato.dev.FlowChartDev;
import prisato.file.FileFactoryImpl;
import prisato.messaging.CheckpointImpl;
import prisato.messaging.MessagingFactoryImpl;
import prisato.messaging.PublisherImpl;
import prisato.runtimedatamap.Action_Tar;
import prisato.runtimedatamap.Flow_Chart_Src;
import prisato.runtimedatamap.Flow_Chart_Tar;
import prisato.runtimedatamap.Flow_Ctx_Src;
import prisato.runtimedatamap.Flow_Ctx_Tar;
import prisato.runtimedatamap.Rt_Config_Src;
import prisato.transform.TransformFactoryImpl;
import prisato.webservice.WebServiceActionImpl;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/** flow chart implementation class */
public class FlowChartImpl extends ActionFlowChartImpl implements FlowChartDev
{
  /**
   * Every action of the chart, ordered and located by the name comparator, so two names that
   * differ only in case count as one element and lookups, removals and equality all go through
   * names.
   */
  private TreeSet allActions = new TreeSet(new ActionNameComparator());

  /**
   * Empty when there is no status (in which case {@link #getFlowContextStatus} returns null).
   */
  private Set flowContextStatuses = new HashSet();

  /**
   * Set by pause and setPause(true), cleared by resume and setPause(false); isPaused and getPause
   * both read it.
   */
  private boolean isPaused;

  /** @serial */
  private long seal;

  /** Final checkpoint publisher name. */
  private String publisher;

  /** Listener classpath. */
  private String classpath;

  /** User the flow chart runs as. */
  private String runAsUser;

  /**
   * Plain flag carried with the run-as user, stored and returned as given and counted in equals
   * and hashCode.
   */
  private boolean runAsUserSource;

  /**  primary key of the record comprising the publisher property */
  private Long publisherPk;

  /** final checkpoint message */
  private RuntimeMessageDefinition messageDef;

  /** Listener classloader, created lazily by {@link #getClassLoader}. */
  private transient ClassLoader classLoader;

  /** Listener classpath used when no listener classpath is set on this flow chart. */
  private String runtimeListenerClasspath;

  /**
   * Whether to use a classloader using a listener classpath to load e.g. action listeners used in this flowchart.
   */
  private boolean listenerClassLoaderEnabled;

  /**
   * Null means no priority; setPriority checks any new value before storing it.
   */
  private Integer priority;

  // deadlineDate and deadlineTimeExpression are mutually exclusive.
  // Use getActualDeadlineDate for the resolved deadline.
  /** @see #setDeadline(java.util.Date) */
  private Date deadlineDate;
  /** @see #getDeadlineTimeExpression */
  private String deadlineTimeExpression;

  // deadlineWindowDate takes precedence over deadlineWindow.
  // Use getActualDeadlineWindowDate for the resolved deadline window.
  /** @see #setDeadlineWindow */
  private Date deadlineWindowDate;
  /**
   * Time expression for the deadline window, resolved against the actual deadline by
   * getActualDeadlineWindowDate when no window date is set.
   */
  private String deadlineWindow;
  /**
   * Stored and returned unchanged; part of equals and hashCode.
   */
  private int deadlineStatus;
  /**
   * Kept separately from the name and set only through setNameWithGroup.
   */
  private String nameWithGroup;

  /**
   * Cached class of the adapter factory interface, loaded on first use by makeFactory and shared
   * by all flow charts.
   */
  static private Class adapterFactoryClass;


  /**
   * Returns the value last given to setNameWithGroup, or null.
   */
  public String getNameWithGroup()
  {
      return nameWithGroup;
  }

  public void setNameWithGroup(String nameWithGroup)
  {
      this.nameWithGroup = nameWithGroup;
  }

  /**
   * Explicit window date; when set it is used as is instead of the window time expression.
   */
  public Date getDeadlineWindowDate() {
    return deadlineWindowDate;
  }


  public void setDeadlineWindowDate(Date deadlineWindowDate) {
    this.deadlineWindowDate = deadlineWindowDate;
  }


  public int getDeadlineStatus() {
    return deadlineStatus;
  }


  public void setDeadlineStatus(int deadlineStatus) {
    this.deadlineStatus = deadlineStatus;
  }


  /**
   * Returns the flag stored by setRunAsUserSource.
   */
  public boolean getRunAsUserSource()
    {
        return runAsUserSource;
    }

    public void setRunAsUserSource(boolean runAsUserSource)
    {
        this.runAsUserSource = runAsUserSource;
    }

  /**
   * The new action is created with this chart as its owner.
   */
  public SubFlowChartAction makeSubFlowChartAction(String name)
  {
    return new SubFlowChartActionImpl(this, name);
  }
  /**
   * Clones the flow chart, including its actions and flow context statuses.
   * */
  public Object clone() throws CloneNotSupportedException
  {
    // Copies the scalar settings first, then gives the copy its own variable manager so variable
    // changes on one chart do not reach the other.
    FlowChartImpl clonedFlowChartImpl = (FlowChartImpl)makeShallowClone();
    VariableManagerImpl clonedVm = (VariableManagerImpl)((VariableManagerImpl)getVariableManager()).clone();
    clonedFlowChartImpl.setVariableManager(clonedVm);

    // Maps each original action to its copy; it is filled completely before any postClone call, so
    // each copy can resolve references to other actions through copies rather than originals.
    Map beforeAndAfter = new HashMap();
    for(Iterator iter = allActions.iterator(); iter.hasNext();)
    {
      ActionImpl toBeCloned = (ActionImpl)iter.next();
      // The first pass only copies each action and re-points it at the cloned chart.
      Action preCloned = toBeCloned.preClone();
      ((ActionImpl)preCloned).setFlowChart(clonedFlowChartImpl);
      beforeAndAfter.put(toBeCloned, preCloned);
    }
    for(Iterator iter2 = beforeAndAfter.values().iterator(); iter2.hasNext();)
    {
      ActionImpl clonedAction = (ActionImpl)iter2.next();
      // Second pass: each copy is handed the full original-to-copy map.
      clonedAction.postClone(beforeAndAfter);
    }

    // A fresh set with the same name comparator, so the copied actions keep the same order and
    // lookup rules.
    TreeSet clonedAllActions = new TreeSet(new ActionNameComparator());
    for(Iterator iter3 = beforeAndAfter.values().iterator(); iter3.hasNext();)
    {
      Action clonedAction = (Action)iter3.next();
      clonedAllActions.add(clonedAction);
    }
    clonedFlowChartImpl.allActions = clonedAllActions;

    // Statuses are cloned one by one so the copy never shares status objects or the set itself
    // with this chart.
    clonedFlowChartImpl.flowContextStatuses = new HashSet();
    for(Iterator iter = flowContextStatuses.iterator(); iter.hasNext();)
    {
      FlowContextStatusImpl fcs = (FlowContextStatusImpl)iter.next();
      clonedFlowChartImpl.flowContextStatuses.add(fcs.clone());
    }

    return clonedFlowChartImpl;
  }


  /**
   * Returns the classpath set on this chart, or null; getClassLoader falls back to the runtime
   * listener classpath when this is null.
   */
  public String getListenerClasspath()
  {
    return classpath;
  }


    /**
     * An explicit deadline date wins; only when it is null and a time expression is set is the
     * expression resolved through the engine helper, so the result changes with the time of the
     * call.
     */
    public Date getActualDeadlineDate() throws EngineException {
        Date retVal = getDeadline();
        if (retVal == null && !StringUtil.isNullOrEmpty(getDeadlineTimeExpression())) {
            retVal = Factory.makeInstance().makeEngineHelper().applyTimeExpression(getDeadlineTimeExpression(), null, null);
        }
        return retVal;
    }


  /**
   * An explicit window date wins; otherwise the window expression is applied relative to the
   * actual deadline date, so a window expression depends on a deadline being present.
   */
  public Date getActualDeadlineWindowDate() throws EngineException {
    Date retVal = getDeadlineWindowDate();
    if (retVal == null && !StringUtil.isNullOrEmpty(getDeadlineWindow())) {
      retVal = Factory.makeInstance().makeEngineHelper().applyTimeExpression(getActualDeadlineDate(), getDeadlineWindow(), null, null);
    }
    return retVal;
  }


  /**
   * The runtime data map is not supported on a flow chart; both accessors always throw
   * IllegalStateException.
   */
  public Map getRuntimeDataMap()
  {
    throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
  }


  public void setRuntimeDataMap(Map dynamicDataMap)
  {
    throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
  }




  /**
   * Attaches the action to this chart and adds it to the name-ordered set; an action without a
   * name skips the duplicate check.
   */
  public void addAction(Action action)
  {
    String name = action.getName();
    if (StringUtil.isNullOrEmpty(name))
    {
      ((ActionImpl)action).setFlowChart(this);
      allActions.add(action);
    }
    else
    {
      // Compares names case-insensitively against every existing action; the action itself is
      // ignored, so adding the same instance twice does not throw. Example: with "Send" present,
      // adding another action named "SEND" throws IllegalArgumentException.
      for (Iterator it = allActions.iterator(); it.hasNext();)
      {
        Action a = (Action)it.next();
        if ((name.equalsIgnoreCase(a.getName())) && (a != action))
          throw new IllegalArgumentException(ErrorMessages.makeDuplicateNameError(name));
      }
      ((ActionImpl)action).setFlowChart(this);
      allActions.add(action);
    }
  }


  /**
   * A flow chart cannot be executed as a single action; the call always throws.
   */
  public Object execute(FlowContext flowContext) throws Exception
  {
    throw new IllegalArgumentException(ErrorMessages.makeNotSupportedError());
  }


  /**
   * Linear scan with case-insensitive matching, so "notify" finds an action named "Notify"; an
   * unknown name throws IllegalArgumentException instead of returning null.
   */
  public Action getAction(String name)
  {
    for (Iterator it = allActions.iterator(); it.hasNext();)
    {
      Action a = (Action)it.next();
      if (a.getName().equalsIgnoreCase(name))
        return a;
    }
    throw new IllegalArgumentException(ErrorMessages.makeIllegalActionNameError(name));
  }


  public Set getActions()
  {
    // Returns a copy of the set, so callers may add or remove without changing the chart; the
    // action objects themselves are still shared.
    return (TreeSet)allActions.clone();
  }


  /**
   * Gathers every signal name the chart refers to: signals raised and cleared by flows, signals
   * named in signal conditions, and signals monitored by actions, in a naturally sorted set.
   */
  public Set getAllSignals()
  {
    Set allSignals = new TreeSet();

    for (Iterator it = getFlows().iterator(); it.hasNext();)
    {
      Flow flow = (Flow)it.next();

      allSignals.addAll(flow.getSignalsToRaise());
      allSignals.addAll(flow.getSignalsToClear());

      // For a condition starting with "signal", the name is the text between the first and last
      // apostrophe. Example: "SIGNAL 'done'" gives indexes 8 and 12, so "done" is added; with one
      // apostrophe or "signal ''" nothing is added.
      if (StringUtil.isCaseInsensitiveStartsWithMatchFor(flow.getCondition().getExpression(), "signal"))
      {
        String expression = flow.getCondition().getExpression();
        int firstTicPlusOne = expression.indexOf("'") + 1;
        int lastTic = expression.lastIndexOf("'");
        if (firstTicPlusOne < lastTic)
        {
          expression = expression.substring(firstTicPlusOne, lastTic);
          allSignals.add(expression);
        }
      }
    }

    // Iterates a copy of the actions, as returned by getActions.
    for (Iterator actionIterator = getActions().iterator(); actionIterator.hasNext();)
    {
      Action action = (Action)actionIterator.next();
      allSignals.addAll(action.getSignalsToMonitor());
    }

    return allSignals;
  }


  public String getDeadlineTimeExpression()
  {
    return deadlineTimeExpression;
  }


  public Date getDeadline()
  {
    return deadlineDate;
  }


  public String getDeadlineWindow()
  {
    return deadlineWindow;
  }


  public RuntimeMessageDefinition getFinalCheckpointMessageDefinition()
  {
    return messageDef;
  }


  public String getFinalCheckpointPublisherName()
  {
    return publisher;
  }


  public MessagingFactory makeMessagingFactory()
  {
    return new MessagingFactoryImpl(this);
  }


  /**
   * Returns one status or null; with several statuses in the hash set, which one comes first is
   * unspecified.
   */
  public FlowContextStatus getFlowContextStatus()
  {
    if(! flowContextStatuses.isEmpty()) {
      return (FlowContextStatus)flowContextStatuses.iterator().next();
    }
    return null;
  }


  public Set getFlowContextStatuses()
  {
    // Returns the live set, so changes by the caller alter this chart's statuses.
    return flowContextStatuses;
  }


  public Integer getPriority()
  {
    return priority;
  }


  /**
   * Raw flag signifying that the client called pause, and has not called resume.
   */
  public boolean getPause()
  {
    return isPaused;
  }


  /**
   * @see #getPause
   */
  public void setPause(boolean paused)
  {
    this.isPaused = paused;
  }


  public long getSeal()
  {
    return seal;
  }


  /**
   * Always a new empty set; the chart hides no variables.
   */
  public Set getHiddenVariableNames()
  {
    return new HashSet();
  }


  /**
   * This block of step-like accessors is not supported on a flow chart; some throw
   * IllegalArgumentException and others IllegalStateException, so callers catching one type will
   * not catch the other.
   */
  public String getJoinExpression()
  {
    throw new IllegalArgumentException(ErrorMessages.makeNotSupportedError());
  }


  public String getPostscript()
  {
    throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
  }


  public String getPostscriptLanguage()
  {
    throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
  }


  public String getPrescript()
  {
    throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
  }


  public String getPrescriptLanguage()
  {
    throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
  }


  public boolean isEndOfRun()
  {
    throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
  }


  public boolean isStartOfRun()
  {
    throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
  }


  public boolean isJoinPoint()
  {
    throw new IllegalArgumentException(ErrorMessages.makeNotSupportedError());
  }


  public boolean isStartAction()
  {
    throw new IllegalArgumentException(ErrorMessages.makeNotSupportedError());
  }


  public boolean isTransactionBreak() {
    throw new IllegalArgumentException(ErrorMessages.makeNotSupportedError());
  }


  /**
   * Always throws {@link IllegalArgumentException}.
   *
   * @param flow Flow to remove.
   */
  public boolean removeFlow(Flow flow)
  {
    throw new IllegalArgumentException(ErrorMessages.makeNotSupportedError());
  }


  public boolean isSkippable()
  {
    throw new IllegalArgumentException(ErrorMessages.makeNotSupportedError());
  }


  public void setSkippable(boolean b)
  {
    throw new IllegalArgumentException(ErrorMessages.makeNotSupportedError());
  }


  /**
   * Same value as getPause.
   */
  public boolean isPaused()
  {
    return isPaused;
  }


  /**
   * Each make method returns a new object bound to this chart; nothing is cached, so repeated
   * calls give separate instances.
   */
  public BpmFactory makeBpmFactory()
  {
    return new BpmFactoryImpl(this);
  }


  public BusinessProcessManagementFactory makeBusinessProcessManagementFactory()
  {

    return new BusinessProcessManagementFactoryImpl(this);
  }


  public ConsoleAction makeConsoleAction(String name)
  {
    return new ConsoleActionImpl(this, name);
  }


  public DelayTrigger makeDelayTrigger(String name)
  {
    return new DelayTriggerImpl(this, name);
  }


  public ErrorAction makeErrorAction(String name)
  {
    return new ErrorActionImpl(this, name);
  }


  public ExceptionHandlingFactory makeExceptionHandlingFactory() {
    return new ExceptionHandlingFactoryImpl(this);
  }

    public DatabaseFactory makeDatabaseFactory() {
        return new DatabaseFactoryImpl(this);
    }


  /**
   * Loads an extension factory whose class name is stored in the engine's application properties
   * under factoryType, checks that it implements the adapter factory interface, creates it with
   * its no-argument constructor and initializes it with this chart.
   */
  public Object makeFactory(String factoryType) throws EngineException
    {
    Class extensionFactoryClass;
        String extensionFactoryClassNameStr = "";
        try
        {
          Properties factories = Factory.makeInstance().makeEngineHelper().getApplicationProperties();
          // A missing or empty entry throws IllegalArgumentException, which the final catch below
          // turns into an EngineException.
          extensionFactoryClassNameStr = factories.getProperty(factoryType);

          if (extensionFactoryClassNameStr == null || extensionFactoryClassNameStr.equals(""))
          {
              throw new IllegalArgumentException(ErrorMessages.makeFactoryNotFoundError(factoryType));
          }

          extensionFactoryClass = ClassForName.forName(extensionFactoryClassNameStr);

          // The interface class is loaded once and kept in the static field; a class not
          // assignable to it is rejected before any instance is made.
          if (! (adapterFactoryClass != null ? adapterFactoryClass : (adapterFactoryClass = loadClass("flux.dev.AdapterFactory"))).isAssignableFrom(extensionFactoryClass) )
          {
              throw new EngineException(ErrorMessages.makeDoesNotImplementInterfaceError(factoryType, (adapterFactoryClass != null ? adapterFactoryClass : (adapterFactoryClass = loadClass("flux.dev.AdapterFactory")))));
          }

          // The class needs an accessible no-argument constructor, otherwise the instantiation or
          // access catch reports it by class name.
          Object extensionFactoryObject = extensionFactoryClass.newInstance();
          AdapterFactory extensionFactory = (AdapterFactory) extensionFactoryObject;
          // init must run before the factory is returned so it is bound to this chart.
          extensionFactory.init(this);

          return extensionFactory;

        }
        catch (ClassNotFoundException cnfe)
        {
          throw new EngineException(ErrorMessages.makeClassNotFoundError(extensionFactoryClassNameStr));
        }
        catch (InstantiationException ie)
        {
          throw new EngineException(ErrorMessages.makeInstantiationError(extensionFactoryClassNameStr));
        }
        catch (IllegalAccessException ie)
        {
          throw new EngineException(ErrorMessages.makeIllegalAccessError(extensionFactoryClassNameStr));
        }
        catch (Exception e)
        {
            throw new EngineException(e);
        }
    }





  public DynamicJavaAction makeDynamicJavaAction(String name)
  {
    return new DynamicJavaActionImpl(this, name);
  }


  public DynamicRmiAction makeDynamicRmiAction(String name)
  {
    return new DynamicRmiActionImpl(this, name);
  }


  public FileFactory makeFileFactory()
  {
    return new FileFactoryImpl(this);
  }


  /**
   * The runtime data map sources and targets are created from the given string and are not
   * attached to this chart.
   */
  public FlowChartSource makeFlowChartSource(String source)
  {
    return new Flow_Chart_Src(source);
  }


  public FlowChartTarget makeFlowChartTarget(String source)
  {
    return new Flow_Chart_Tar(source);
  }


  public ForEachNumberAction makeForEachNumberAction(String name)
  {
    return new ForEachNumberActionImpl(this, name);
  }


  public ForEachCollectionElementAction makeForEachCollectionElementAction(String name)
  {
    return new ForEachCollectionElementActionImpl(this, name);
  }


  public JavaAction makeJavaAction(String name)
  {
    return new JavaActionImpl(this, name);
  }


  /**
   * Created by reflection so that this class does not refer to the notification factory class
   * directly.
   */
  public NotificationFactory makeNotificationFactory()
  {
    return (NotificationFactory)makeFactoryViaReflection("prisato.notification.NotificationFactoryImpl");
  }


  public ProcessAction makeProcessAction(String name)
  {
    return new ProcessActionImpl(this, name);
  }


  public RmiAction makeRmiAction(String name)
  {
    return new RmiActionImpl(this, name);
  }


  public J2eeFactory makeJ2eeFactory()
  {
    return (J2eeFactory)makeFactoryViaReflection("prisato.j2ee.J2eeFactoryImpl");
  }

  /** Instantiates the named factory class through its constructor taking this flow chart. */
  private final Object makeFactoryViaReflection(String factoryClassName)
  {
    try
    {
      Class factoryClass = ClassForName.forName(factoryClassName);


      // getConstructor matches parameter types exactly, so the factory needs a public constructor
      // whose single parameter is this object's runtime class.
      Constructor constructor = factoryClass.getConstructor(new Class[]{getClass()});
      return constructor.newInstance(new Object[]{this});
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e.getMessage());
    }
  }

  public ManualTrigger makeManualTrigger(String name)
  {
    return new ManualTriggerImpl(this, name);
  }


  public NullAction makeNullAction(String name)
  {
    return new NullActionImpl(this, name);
  }


  public TransformFactory makeTransformFactory()
  {
    return new TransformFactoryImpl(this);
  }


  public WebServiceAction makeWebService(String name)
  {
    return new WebServiceActionImpl(this, name);
  }


  public TimerTrigger makeTimerTrigger(String name)
  {
    return new TimerTriggerImpl(this, name);
  }


  /**
   * Only flips the flag; nothing else happens here.
   */
  public void pause()
  {
    isPaused = true;
  }


  public void resume()
  {
    isPaused = false;
  }


  /**
   * Stores the expression without clearing a deadline date; verifyFlowChart rejects a chart that
   * has both.
   */
  public void setDeadline(String timeExpression) throws EngineException
  {
      this.deadlineTimeExpression = timeExpression;
  }


  /**
   * Stores the date without clearing a deadline time expression; a set date takes priority in
   * getActualDeadlineDate.
   */
  public void setDeadline(Date deadlineDate) throws EngineException
  {
    this.deadlineDate = deadlineDate;
  }


  /**
   * The window needs a deadline date or expression, otherwise verifyFlowChart fails.
   */
  public void setDeadlineWindow(String timeExpression)
  {
    this.deadlineWindow = timeExpression;
  }


  public void setListenerClasspath(String classpath)
  {
    this.classpath = classpath;
  }


  /**
   * Keeps the given set itself, not a copy.
   */
  public void setFlowContextStatuses(Set flowContextStatuses)
  {
    this.flowContextStatuses = flowContextStatuses;
  }

    /**
     * Rejects wildcard characters in a flow chart name.
     */
    protected void verifyName(String name)
    {
        FlowChartNameValidator.validateFlowChartNameNoWildcardCharacters(name);
    }

    /**
     * Assigns the inherited name field with no checks; callers must validate first.
     */
    protected void doSetName(String name)
  {
    this.name = name;
  }


  /**
   * Runs the general name check, then a validator that allows a dollar sign, before assigning.
   */
  public void setNameWithoutCheckingForDollarSign(String name)
  {
    checkName(name);
    FlowChartNameValidator.validateFlowChartNameNoWildcardCharactersExceptDollarSign(name);
    doSetName(name);

  }


  public  void setSeal(long seal)
  {
    this.seal = seal;
  }


    /**
     * Error, else, timeout and other flow accessors are not supported on the chart itself and
     * always throw.
     */
    public Flow setErrorFlow(Action action)
    {
        throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    public Flow setErrorFlowWithRollback(Action action)
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    public Flow setErrorFlowWithoutRollback(Action action)
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    public void setJoinExpression(String expression)
    {
        throw new IllegalArgumentException(ErrorMessages.makeNotSupportedError());
    }





    public void setEndOfRun(boolean b)
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    public void setStartOfRun(boolean b)
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    public void setJoinPoint(boolean b)
    {
      throw new IllegalArgumentException(ErrorMessages.makeNotSupportedError());
    }


    public void setPostscript(String postscript)
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    public void setPostscriptLanguage(String postscriptLanguage)
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    public void setPrescript(String prescript)
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    public void setPrescriptLanguage(String prescriptLanguage)
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    public void setStartAction(boolean isStart)
    {
      throw new IllegalArgumentException(ErrorMessages.makeNotSupportedError());
    }


    public void setTransactionBreak(boolean isTransactionBreak)
    {
      throw new IllegalArgumentException(ErrorMessages.makeNotSupportedError());
    }


    public Flow addFlow(Action action)
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    public Flow addFlow(Action action, String condition)
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    public Flow addSignalFlow(Action target, String signal)
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    /**
     * Returns the user stored by setRunAsUser, or null.
     */
    public String getRunAsUser()
    {
      return runAsUser;
    }


    public void setRunAsUser(String runAsUser)
    {
      this.runAsUser = runAsUser;
    }


    public Set getSignalsToMonitor()
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    public void setSignalsToMonitor(Set signals)
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    public String getTimeoutExpression()
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    public void setTimeoutExpression(String timeExpression)
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    public Flow setTimeoutFlow(Action destAction)
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    public AllowableBusinessInterval getTimeoutBusinessInterval()
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    public void setTimeoutBusinessInterval(AllowableBusinessInterval allowableBusinessInterval)
    {
      throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
    }


    /**
     * Union of the outgoing flows of every action; a flow returned by more than one action appears
     * once.
     */
    public Set getFlows()
  {
    Set flows = new HashSet();
    Iterator iterator = allActions.iterator();
    while (iterator.hasNext())
    {
      Action action = (Action)iterator.next();

      flows.addAll(action.getFlows());
    }

    return flows;
  }


	/**
	 * Resets the inherited state first, then every action in name order.
	 */
	public void reset()
	{
		super.reset();

                Iterator it = allActions.iterator();
                while (it.hasNext()) {
                    Action a = (Action)it.next();
                    a.reset();
                }

	}


  public Flow setElseFlow(Action action)
  {
    throw new IllegalStateException(ErrorMessages.makeNotSupportedError());
  }

    /**
     * Checks the chart, then each action in name order; each action first has its timeout checked
     * and then its own verify, and the first failure ends the walk.
     */
    public void verify() throws EngineException, FileActionException
    {
        // Sub flow charts inherit the listener class loader settings before being verified.
        new Verify()
        {
            protected final void verifyAction(ActionImpl action) throws EngineException, FileActionException
            {
                action.verifyTimeout();
                if (action instanceof SubFlowChartActionImpl)
                {
                    // A sub flow chart action without a chart fails verification with a null
                    // error.
                    Object subFlowChartO = ((SubFlowChartActionImpl)action).getSubFlowChart();

                    if (subFlowChartO == null)
                    {
                        throw new EngineException(ErrorMessages.makeNullError("subFlowChart"));
                    }

                    FlowChartImpl subFlowChart = (FlowChartImpl)subFlowChartO;
                    // The enable flag is always pushed down; the classpath is pushed only when
                    // enabled and this chart has no classpath of its own, so a sub flow chart's
                    // getClassLoader can find the listener classes its parent would use.
                    subFlowChart.setListenerClassLoaderEnabled(listenerClassLoaderEnabled);
                    if (listenerClassLoaderEnabled && getListenerClasspath() == null)
                    {
                        //Using enclosing flow chart listener classpath for subflowchart
                        subFlowChart.setRuntimeListenerClasspath(runtimeListenerClasspath);
                    }
                }
                // The sub flow chart settings are already in place when the action is verified.
                action.verify();
            }
        }.verify();
    }

    /** Same as verify, but calls verifyOnClient on each action. */
    public void verifyOnClient() throws EngineException, FileActionException
    {
        // Same walk as verify but with client-side checks and no sub flow chart setup.
        new Verify()
        {
            protected final void verifyAction(ActionImpl action) throws EngineException, FileActionException
            {
                action.verifyTimeout();
                action.verifyOnClient();
            }
        }.verify();
    }

    /** Verifies the flow chart, then each action, stopping at the first failure. */
    private abstract class Verify
    {

        /**
         * Template for both verify variants: subclasses supply only verifyAction, and a
         * chart-level failure is thrown before any action is checked.
         */
        public void verify() throws EngineException, FileActionException
        {
            verifyFlowChart();

            Iterator iterator = allActions.iterator();
            while (iterator.hasNext())
            {
                ActionImpl action = (ActionImpl) iterator.next();
                try
                {
                    verifyAction(action);
                }
                catch (FileActionException e)
                {
                    // The rethrown exception names the chart and the failing action and carries
                    // the original message; the original exception is not chained.
                    String verifyErrorMessage = ErrorMessages.makeFlowChartFailedVerify(FlowChartImpl.this.getName(), action.getName(), e.getMessage());
                    throw new FileActionException(verifyErrorMessage, new HashMap(), new HashMap());
                }
                catch (EngineException e)
                {
                    String verifyErrorMessage = ErrorMessages.makeFlowChartFailedVerify(FlowChartImpl.this.getName(), action.getName(), e.getMessage());
                    throw new EngineException(verifyErrorMessage);
                }
            }
        }

        /**
         * Called once per action, in name order, until one throws.
         */
        protected abstract void verifyAction(ActionImpl action) throws EngineException, FileActionException;

    }

    /**
     * Checks that there is a start action, at most one start of run and one end of run (set together),
     * and that the deadline settings are consistent.
     * */
    private final void verifyFlowChart() throws EngineException
    {
        // Scans all actions once to find whether any is a start action and which actions mark the
        // start and end of a run.
        boolean hasAStartAction = false;
        boolean hasMultipleStartOfRuns = false;
        boolean hasMultipleEndOfRuns = false;
        String startOfRunName = null;
        String endOfRunName = null;
        for (Iterator iterator = allActions.iterator(); iterator.hasNext(); )
        {
            Action action = (Action) iterator.next();

            if (action.isStartAction())
            {
                hasAStartAction = true;
            }

            if (action.isStartOfRun())
            {
                if (startOfRunName == null)
                {
                    startOfRunName = action.getName();
                }
                else
                {
                    hasMultipleStartOfRuns = true;
                    // Extra names are put in front, so with "A" then "B" marked as start of run
                    // the message lists "B, A".
                    startOfRunName = action.getName() + ", " + startOfRunName;
                }
            }

            if (action.isEndOfRun())
            {
                if (endOfRunName == null)
                {
                    endOfRunName = action.getName();
                }
                else
                {
                    hasMultipleEndOfRuns = true;
                    endOfRunName = action.getName() + ", " + endOfRunName;
                }
            }
        }

        // True when exactly one side is set. Example: one action marked start of run and none
        // marked end of run gives true, and verification fails.
        boolean isStartOrEndOfRunSet = (startOfRunName == null) ^ (endOfRunName == null);

        // Deadline checks run only when the structural checks pass; a structurally invalid chart
        // reports only structural errors.
        if (hasAStartAction && !hasMultipleStartOfRuns && !hasMultipleEndOfRuns && (!isStartOrEndOfRunSet))
        {
            // A date and an expression together are rejected, and a window with neither is
            // rejected.
            if (getDeadline() != null && !StringUtil.isNullOrEmpty(getDeadlineTimeExpression()))
                throw new EngineException(ErrorMessages.makeCannotSetBothDeadlineDateAndDeadlineTimeExpression());
            else if (getDeadline() == null && StringUtil.isNullOrEmpty(getDeadlineTimeExpression()) &&
                     !StringUtil.isNullOrEmpty(getDeadlineWindow()))
                throw new EngineException(ErrorMessages.makeCannotSetDeadlineWindowWithNoDeadline());
            
            // Both dates are resolved, and a window that ends after the deadline is rejected; if
            // either is null the comparison is skipped.
            Date actualDeadlineDate = this.getActualDeadlineDate();
            Date actualDeadlineWindowDate = this.getActualDeadlineWindowDate();
            if (actualDeadlineDate != null && actualDeadlineWindowDate != null)
                if (actualDeadlineWindowDate.after(actualDeadlineDate))
                    throw new EngineException(ErrorMessages.makeCannotSetDeadlineWindowAfterDeadlineDate());
            // Returning here is the only way out without an exception.
            return;
        }

        // Each later error is put in front of the earlier ones with a newline, so all structural
        // problems are reported together in one EngineException.
        String errorMessage = "";

        if (!hasAStartAction)
        {
            errorMessage = ErrorMessages.makeFlowChartNoStartActionError();
        }

        if (hasMultipleStartOfRuns)
        {
            errorMessage = ErrorMessages.makeFlowChartTooManyStartRunError(startOfRunName) + (!errorMessage.equals("") ? "\n" + errorMessage : errorMessage);
        }

        if (hasMultipleEndOfRuns)
        {
            errorMessage = ErrorMessages.makeFlowChartTooManyEndRunError(endOfRunName) + (!errorMessage.equals("") ? "\n" + errorMessage: errorMessage);
        }

        if (isStartOrEndOfRunSet)
        {
            if (startOfRunName != null)
            {
                errorMessage = ErrorMessages.makeFlowChartStartOfRunSetAndEndOfRunNotSet(startOfRunName) + (!errorMessage.equals("") ? "\n" + errorMessage : errorMessage);
            }
            else
            {
                errorMessage = ErrorMessages.makeFlowChartEndOfRunSetAndStartOfRunNotSet(endOfRunName) + (!errorMessage.equals("") ? "\n" + errorMessage: errorMessage);
            }
        }



        throw new EngineException(errorMessage);
    }


    public Decision makeDecision(String name)
    {
        return new DecisionImpl(this, name);
    }


    public Join makeJoin(String name)
    {
        return new JoinImpl(this, name);
    }


    public Split makeSplit(String name)
    {
        return new SplitImpl(this, name);
    }


    /**
     * validateParameters checks the pair and yields the name to store; a null publisher also
     * clears the stored publisher key.
     */
    public void setFinalCheckpoint(String publisherName, RuntimeMessageDefinition messageDefinition)
    {
          setFinalCheckpointPublisherName(PublisherImpl.validateParameters(publisherName, messageDefinition));
          this.messageDef = messageDefinition;

          if(publisherName == null)
          {
              setFinalCheckpointPublisherPk(null);
          }
    }


    /**
     * Verifies the flow chart and each action, collecting the error message of every failure.
     */
    private abstract class VerifyAll
    {
        /**
         * Returns a map from flow chart or action name to the error message of its failed verification.
         */
        public SortedMap verifyAll()
        {
            // Sorted by the name keys; the chart's own failure is stored under the chart name.
            SortedMap map = new TreeMap();

            try
            {
                // Unlike Verify, every exception is caught, so an invalid chart does not stop the
                // per-action checks and verifyAll never throws for a failed check.
                verifyFlowChart();
            }
            catch (Exception e)
            {
                map.put(FlowChartImpl.this.getName(), e.getMessage());
            }

            Iterator iterator = allActions.iterator();
            while (iterator.hasNext())
            {
                Action action = (Action) iterator.next();
                try
                {
                    // Only failing actions get an entry; an empty map means everything passed.
                    callVerifyOnAction(action);
                }
                catch (Exception e)
                {
                    map.put(action.getName(), e.getMessage());
                }
            }
            return map;
        }

        protected abstract void callVerifyOnAction(Action action) throws EngineException, FileActionException;

    } // private abstract class VerifyAll


    /**
     * Verifies the flow chart and calls verify on each action, collecting all error messages.
     */
    public SortedMap verifyAll()
    {
        // Unlike verify, this does not check timeouts or pass listener settings to sub flow charts
        // before calling verify on each action.
        return new VerifyAll()
        {

            protected final void callVerifyOnAction(Action action) throws EngineException, FileActionException
            {
                action.verify();
            }

        }.verifyAll();
    }


    /**
     * Verifies the flow chart and calls verifyOnClient on each action, collecting all error messages.
     */
    public SortedMap verifyAllOnClient()
    {
        // Client-side variant: each action's verifyOnClient is called and every failure is
        // collected.
        return new VerifyAll()
        {
            protected final void callVerifyOnAction(Action action) throws EngineException, FileActionException
            {
                action.verifyOnClient();
            }

        }.verifyAll();
    }


    public ActionPropertyTarget makeActionPropertyTarget(String name) {
        return new Action_Tar(name);
    }

    public RuntimeConfigurationSource makeRuntimeConfigurationSource(String name) {
        return   new Rt_Config_Src(name);
    }

    public FlowContextSource makeFlowContextSource(String name) {
        return new Flow_Ctx_Src(name);
    }

    public FlowContextTarget makeFlowContextTarget(String name) {
        return new Flow_Ctx_Tar(name);
    }


    public void setFinalCheckpointPublisherName(String publisher)
    {
        this.publisher = publisher;
    }


    /**
     * A null checkpoint clears both the publisher name and message definition, and through
     * setFinalCheckpoint also the publisher key.
     */
    public void setFinalCheckpoint(CheckpointImpl checkpoint)
    {
        if (checkpoint == null)
        {
            setFinalCheckpoint(null, null);
            return;
        }
        setFinalCheckpoint(checkpoint.getPublisherName(), checkpoint.getRuntimeMessageDefinition());
    }


    /**
     * Always returns a new checkpoint object, even when no final checkpoint is set, in which case
     * both its parts are null.
     */
    public CheckpointImpl getFinalCheckpoint()
    {
        return new CheckpointImpl(getFinalCheckpointPublisherName(), getFinalCheckpointMessageDefinition());
    }


    /**
     * Adds directly to the set, with neither the duplicate-name check nor setFlowChart that
     * addAction performs.
     */
    public void addStartErrorHandlerAction(Action startErrorHandlerAction) {
        allActions.add(startErrorHandlerAction);
    }


    /**
     * The set locates actions by name, so an action must leave it before its name changes and be
     * added again afterwards.
     */
    void removeActionForRename(ActionImpl action)
    {
        allActions.remove(action);
    }


    /**
     * @param name name of the action to remove, must exist in the flow chart.
     * @return true if action is removed, false if not
     * */
    public boolean removeAction(String name) {
        // Throws IllegalArgumentException if no action has this name, so the method never reaches
        // its loops for an unknown name.
        Action actionToRemove = getAction(name);

        // first we remove all of the action's outgoing flows
        Set outFlows = actionToRemove.getFlows();
        for (Iterator iterator = outFlows.iterator(); iterator.hasNext();) {
            Flow flow =  (Flow) iterator.next();
            actionToRemove.removeFlow(flow);
        }

        // second we remove all incoming flows from their source actions
        Set inFlows = ((ActionImpl)actionToRemove).getInFlows();
        // The in-flows are copied first because removing a flow from its source action may change
        // this action's in-flow set during iteration.
        Set clonedInFlows = new HashSet(inFlows);
        for (Iterator clonedInFlowsIterator = clonedInFlows.iterator();clonedInFlowsIterator.hasNext();) {
            FlowImpl flow = (FlowImpl) clonedInFlowsIterator.next();
            flow.getSourceAction().removeFlow(flow);
    }

        boolean success = false;
        // third we remove it from allActions.
        for (Iterator allActionsIterator = allActions.iterator(); allActionsIterator.hasNext();) {
            Action action =  (Action) allActionsIterator.next();
            if(action.getName().equalsIgnoreCase(name)) {
                allActionsIterator.remove();
                success = true;
                break;
            }
        }

        return success;
    }

    public void setFinalCheckpointPublisherPk(Long pk)
    {
        publisherPk = pk;
    }


    /**
     * The value is checked before it is assigned, so a rejected priority that throws leaves the
     * old one in place.
     */
    public void setPriority(Integer priority)
    {
        PriorityVerifier.verifyPriority(priority);
        this.priority = priority;
    }


    public Long getFinalCheckpointPublisherPk()
    {
        return publisherPk;
    }

    /**
     * Clearing the cached loader makes the next getClassLoader call build a new one from the
     * current settings.
     */
    public void resetListenerClassloader() {
      classLoader = null;
    }

    /**
     * Fallback classpath used by getClassLoader when this chart has no classpath of its own;
     * verify sets it on sub flow charts.
     */
    public void setRuntimeListenerClasspath(String listenerClasses) {
        this.runtimeListenerClasspath = listenerClasses;
    }


    public void setListenerClassLoaderEnabled(boolean enabled)
    {
        this.listenerClassLoaderEnabled = enabled;
    }





    /**
     * Builds the listener class loader on first use and caches it; when the listener loader is
     * disabled and none is cached, null is returned. The field is transient, so a deserialized
     * chart builds a new loader.
     */
    public ClassLoader getClassLoader()
    {
        if (classLoader == null && this.listenerClassLoaderEnabled)
        {
            String listenerClasspath = getListenerClasspath();

            //Listener classpath inherited from parent, if needed.
            if (listenerClasspath == null)
            {
                listenerClasspath = runtimeListenerClasspath;
            }

            // Parent ClassLoader is the ClassLoader which loaded this class.
            ClassLoader parentClassLoader = getClass().getClassLoader();

            // An http classpath is loaded through a URLClassLoader.
            if (listenerClasspath != null && listenerClasspath.startsWith("http://"))
            {
                URL[] urls = new URL[1];

                try
                {
                    urls[0] = new URL(listenerClasspath);
                    classLoader = new URLClassLoader(urls, parentClassLoader);
                }
                catch (MalformedURLException e1)
                {
                    // A malformed URL is reported and leaves the cache null, so the next call
                    // tries again.
                    ErrorMessages.displayStackTrace(ErrorMessages.makeHttpShouldBeRecognizedProtocolError(), e1);
                    classLoader = null;
                }
            }
            else
            {
                // Every other case, including a null classpath, goes to the listener class loader.
                classLoader = new ListenerClassLoader(listenerClasspath, parentClassLoader);
            }
        }

        return classLoader;
    }


    /**
     * Sums the per-action signal counts into one map. Example: one action counting {"done": 1} and
     * another {"done": 2} give {"done": 3}.
     */
    public Map countSignals()
    {
        HashMap signalToCount = new HashMap();

        for (Iterator it = getActions().iterator(); it.hasNext();)
        {
            ActionImpl action = (ActionImpl)it.next();
            Map actionMap = action.countSignals();
            combineMaps(signalToCount, actionMap);
        }

        return signalToCount;
    }

    /**
     * Adds each count from actionMap onto signalToCount, starting a missing signal at zero; the
     * values must be Integer objects.
     */
    private final void combineMaps(HashMap signalToCount, Map actionMap)
    {
        for (Iterator it = actionMap.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            if (!signalToCount.containsKey(entry.getKey()))
            {
                signalToCount.put(entry.getKey(), new Integer(0));
            }

            Integer currentCount = (Integer)signalToCount.get(entry.getKey());
            signalToCount.put(entry.getKey(), new Integer(currentCount.intValue() + ((Integer)entry.getValue()).intValue()));
        }
    }


    /**
     * Orders actions by name ignoring case, so "Start" and "start" compare equal; it is
     * serializable so the action set can be serialized with its comparator.
     */
    public static class ActionNameComparator implements Comparator, Serializable
    {
        /**
         * Compare two actions.
         * @param o1 first action to compare.
         * @param o2 second action to compare.
         * @return returns less than 0 if o1 is less than o2, 0 if it is equal to o2, greater than 0 if o1 is greater than o2.
         */
        public int compare(Object o1, Object o2)
        {
            Action a1 = (Action)o1;
            Action a2 = (Action)o2;
            return a1.getName().compareToIgnoreCase(a2.getName());
        }

    } // public static class ActionNameComparator implements Comparator, Serializable


  /**
   * Combines the inherited hash with every field that equals compares, using Boolean-style
   * constants for flags and the usual long folding for the seal; the cached class loader is
   * excluded.
   */
  public int hashCode()
  {
    final int PRIME = 31;
    int result = super.hashCode();
    result = PRIME * result + ((allActions == null) ? 0 : allActions.hashCode());
    result = PRIME * result + ((classpath == null) ? 0 : classpath.hashCode());
    result = PRIME * result + ((deadlineDate == null) ? 0 : deadlineDate.hashCode());
    result = PRIME * result + deadlineStatus;
    result = PRIME * result + ((deadlineTimeExpression == null) ? 0 : deadlineTimeExpression.hashCode());
    result = PRIME * result + ((deadlineWindow == null) ? 0 : deadlineWindow.hashCode());
    result = PRIME * result + ((deadlineWindowDate == null) ? 0 : deadlineWindowDate.hashCode());
    result = PRIME * result + ((flowContextStatuses == null) ? 0 : flowContextStatuses.hashCode());
    result = PRIME * result + (isPaused ? 1231 : 1237);
    result = PRIME * result + (listenerClassLoaderEnabled ? 1231 : 1237);
    result = PRIME * result + ((messageDef == null) ? 0 : messageDef.hashCode());
    result = PRIME * result + ((nameWithGroup == null) ? 0 : nameWithGroup.hashCode());
    result = PRIME * result + ((priority == null) ? 0 : priority.hashCode());
    result = PRIME * result + ((publisher == null) ? 0 : publisher.hashCode());
    result = PRIME * result + ((publisherPk == null) ? 0 : publisherPk.hashCode());
    result = PRIME * result + ((runAsUser == null) ? 0 : runAsUser.hashCode());
    result = PRIME * result + (runAsUserSource ? 1231 : 1237);
    result = PRIME * result + ((runtimeListenerClasspath == null) ? 0 : runtimeListenerClasspath.hashCode());
    result = PRIME * result + (int)(seal ^ (seal >>> 32));
    return result;
  }


  /**
   * Equal only for the same runtime class with equal inherited state and equal values in every
   * field hashed above.
   */
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    // The action sets are compared as sorted sets, whose membership test goes through the name
    // comparator.
    final FlowChartImpl other = (FlowChartImpl)obj;
    if (allActions == null)
    {
      if (other.allActions != null)
        return false;
    }
    else if (!allActions.equals(other.allActions))
      return false;
    if (classpath == null)
    {
      if (other.classpath != null)
        return false;
    }
    else if (!classpath.equals(other.classpath))
      return false;
    if (deadlineDate == null)
    {
      if (other.deadlineDate != null)
        return false;
    }
    else if (!deadlineDate.equals(other.deadlineDate))
      return false;
    if (deadlineStatus != other.deadlineStatus)
      return false;
    if (deadlineTimeExpression == null)
    {
      if (other.deadlineTimeExpression != null)
        return false;
    }
    else if (!deadlineTimeExpression.equals(other.deadlineTimeExpression))
      return false;
    if (deadlineWindow == null)
    {
      if (other.deadlineWindow != null)
        return false;
    }
    else if (!deadlineWindow.equals(other.deadlineWindow))
      return false;
    if (deadlineWindowDate == null)
    {
      if (other.deadlineWindowDate != null)
        return false;
    }
    else if (!deadlineWindowDate.equals(other.deadlineWindowDate))
      return false;
    if (flowContextStatuses == null)
    {
      if (other.flowContextStatuses != null)
        return false;
    }
    else if (!flowContextStatuses.equals(other.flowContextStatuses))
      return false;
    if (isPaused != other.isPaused)
      return false;
    if (listenerClassLoaderEnabled != other.listenerClassLoaderEnabled)
      return false;
    if (messageDef == null)
    {
      if (other.messageDef != null)
        return false;
    }
    else if (!messageDef.equals(other.messageDef))
      return false;
    if (nameWithGroup == null)
    {
      if (other.nameWithGroup != null)
        return false;
    }
    else if (!nameWithGroup.equals(other.nameWithGroup))
      return false;
    if (priority == null)
    {
      if (other.priority != null)
        return false;
    }
    else if (!priority.equals(other.priority))
      return false;
    if (publisher == null)
    {
      if (other.publisher != null)
        return false;
    }
    else if (!publisher.equals(other.publisher))
      return false;
    if (publisherPk == null)
    {
      if (other.publisherPk != null)
        return false;
    }
    else if (!publisherPk.equals(other.publisherPk))
      return false;
    if (runAsUser == null)
    {
      if (other.runAsUser != null)
        return false;
    }
    else if (!runAsUser.equals(other.runAsUser))
      return false;
    if (runAsUserSource != other.runAsUserSource)
      return false;
    if (runtimeListenerClasspath == null)
    {
      if (other.runtimeListenerClasspath != null)
        return false;
    }
    else if (!runtimeListenerClasspath.equals(other.runtimeListenerClasspath))
      return false;
    if (seal != other.seal)
      return false;
    return true;
  }


  /**
   * Loads a class through Class.forName; a missing class becomes NoClassDefFoundError, an
   * unchecked error, so callers such as makeFactory need no checked handling for it.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
