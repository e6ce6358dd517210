/*
 * Represents a business process as a flow chart that wraps a separate FlowChartImpl and forwards
 * the flow chart operations to it, while keeping its own owner list and template name. Although
 * the class extends FlowChartImpl, the overridden accessors, factories, verification, pausing and
 * deadline methods all act on the wrapped impl, so state reached through getImpl and through this
 * object is the same. Owners can be set as a whole from a Set, read as a sorted copy, or read and
 * written by index through array-style bean accessors, where indexed writes replace in range and
 * append out of range. Cloning copies the wrapped chart and the local fields into a new wrapper.
 */
package prisato;

import flux.Action;
import flux.ConsoleAction;
import flux.DelayTrigger;
import flux.DynamicJavaAction;
import flux.DynamicRmiAction;
import flux.EngineException;
import flux.ErrorAction;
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
import flux.VariableManager;
import flux.bpm.BusinessProcess;
import flux.bpm.BusinessProcessManagementFactory;
import flux.exceptionhandling.ExceptionHandlingFactory;
import flux.file.FileActionException;
import flux.file.FileFactory;
import flux.j2ee.J2eeFactory;
import flux.messaging.MessagingFactory;
import flux.messaging.RuntimeMessageDefinition;
import flux.notification.NotificationFactory;
import flux.runtimedatamap.ActionPropertyTarget;
import flux.runtimedatamap.FlowContextSource;
import flux.runtimedatamap.FlowContextTarget;
import flux.runtimedatamap.RuntimeConfigurationSource;
import flux.transform.TransformFactory;

import prisato.messaging.CheckpointImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

public class BusinessProcessImpl extends FlowChartImpl implements BusinessProcess {

  /**
   * Returns a fresh TreeSet, so callers get owners in natural String order with duplicates
   * collapsed and cannot change the internal list; for example, a list of [b, a, b] comes back as
   * {a, b}. No null reaches the list because every setter rejects null, so the TreeSet never meets
   * one.
   */
  public SortedSet getOwners() {
      return new TreeSet(owners);
  }

  public String getTemplateName() {
    return templateName;
  }

  public void setOwners(final Set owners)
  throws IllegalArgumentException {
    // All elements are checked before the list is touched, so a non-String or null element throws
    // IllegalArgumentException and leaves the current owners unchanged; a null set fails at
    // iterator() with NullPointerException.
    for (final Iterator it = owners.iterator(); it.hasNext();) {
        if ((it.next()) instanceof String == false) {
            // The String class is resolved once and cached in stringClass, and its name is passed
            // to the error-message builder.
            throw new IllegalArgumentException(ErrorMessages.makeIllegalSet((stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))).getName()));
        }
    }
    // Clear followed by addAll makes the list follow the given set's iteration order.
    this.owners.clear();
    this.owners.addAll(owners);
  }

  public String[] getIndexedOwners() {
    // Unlike getOwners, this keeps list order and any duplicates written through the indexed
    // setters.
    return makeArrayFromList(this.owners);
  }

  public String getIndexedOwners(int index) {
    // An index outside 0..size-1 surfaces as IllegalArgumentException from getFromList, not as
    // IndexOutOfBoundsException.
    return getFromList(this.owners, index);
  }
  
  public void setIndexedOwners(final String[] asArray)
  throws EngineException {
    // A null array is rejected before clearing, so the existing owners survive that case.
    if (asArray == null) {
        throw new EngineException(ErrorMessages.makeBeanPropertyIsNullError());
    }
    // After the clear, position i always equals the current size when setIndexedOwners(i, ...)
    // runs, so each element is appended in array order; a null at position k throws after the
    // first k owners have been stored.
    this.owners.clear();
    for (int i = 0; i < asArray.length; i++) {
        final String owner = asArray[i];
        setIndexedOwners(i, owner);
    }
  }

  public void setIndexedOwners(int index, String arg)
  throws EngineException {
    // A null value throws EngineException; any other value goes to modifyList, which replaces in
    // range and appends otherwise.
    if (arg == null) {
        throw new EngineException(ErrorMessages.makeBeanPropertyIsNotAStringError());
    }
    modifyList(this.owners, index, arg);
  }

  private final String[] makeArrayFromList(List list){
    final String[] toArray = new String[list.size()];
    // The counter advances together with the iterator, so array slot i receives list element i.
    int counter = 0;
    for(final Iterator it = list.iterator(); it.hasNext(); counter++) {
        toArray[counter] = (String) it.next();
    }
    return toArray;
  }

  private final String getFromList(List list, int index){
    try {
        return (String) list.get(index);
    } catch(final IndexOutOfBoundsException e){
        // Converts the list's bounds error into IllegalArgumentException, reporting the bad index
        // and the current size.
        throw new IllegalArgumentException(ErrorMessages.makeIllegalBeanPropertyIndex(index, list.size()));
    }
  }

  private final void modifyList(List list, int index, String arg){
      // In range, the remove-then-insert at the same index is a replacement, and the insert cannot
      // fail because index is at most size after the removal. Out of range, including negative
      // indexes, remove throws before anything changes and arg is appended. Example: [a, b] with
      // index 1 and x gives [a, x]; index 5 or -1 gives [a, b, x].
      try {
          list.remove(index);
          list.add(index, arg);
      } catch(final IndexOutOfBoundsException e){
          list.add(arg);
      }
  }

  public void setTemplateName(String templateName) {
    // Not validated; null is stored as given and is copied as-is by clone.
    this.templateName = templateName;
  }

  // Clone
  public Object clone()
  throws CloneNotSupportedException {
    // The copy is built through the constructor around a clone of the wrapped chart rather than
    // through super.clone, so only that chart, the owners and the template name carry over. Owners
    // pass through getOwners, so the clone's list is sorted with duplicates removed.
    final BusinessProcessImpl retVal = new BusinessProcessImpl((FlowChartImpl) this.impl.clone());
    retVal.setOwners(getOwners());
    retVal.setTemplateName(this.templateName);
    return retVal;
  }

  // Delegated Methods
  public long getId() {
    // Id and name live in the wrapped chart, so a value set through getImpl is what these methods
    // return.
    return this.impl.getId();
  }

  public String getName() {
    return this.impl.getName();
  }

  public VariableManager getVariableManager() {
    return this.impl.getVariableManager();
  }

  public void setId(long id) {
    this.impl.setId(id);
  }

  public void setName(String name) {
    this.impl.setName(name);
  }

  public void setNameWithoutCheckingForDollarSign(String name) {
    this.impl.setNameWithoutCheckingForDollarSign(name);
  }

  protected void checkName(String name) {
    // The protected name hooks forward too, so the checks applied are those of the wrapped chart's
    // class.
    this.impl.checkName(name);
  }

  public void setVariableManager(VariableManager variableManager) {
    this.impl.setVariableManager(variableManager);
  }

  public FlowChartImpl getImpl() {
    // Exposes the wrapped chart itself rather than a copy; changes made through it are seen by
    // this process's delegated methods.
    return this.impl;
  }

  public void reset() {
    this.impl.reset();
  }

  public String getRunAsUser() {
    return this.impl.getRunAsUser();
  }

  public void setRunAsUser(String runAsUser) {
    this.impl.setRunAsUser(runAsUser);
  }

  public boolean getRunAsUserSource() {
    return this.impl.getRunAsUserSource();
  }

  public void setRunAsUserSource(boolean runAsUserSource) {
    this.impl.setRunAsUserSource(runAsUserSource);
  }

  public SubFlowChartAction makeSubFlowChartAction(String name) {
    return this.impl.makeSubFlowChartAction(name);
  }

  public String getListenerClasspath() {
    return this.impl.getListenerClasspath();
  }

  public void addAction(Action action) {
    this.impl.addAction(action);
  }

  public Action getAction(String name) {
    return this.impl.getAction(name);
  }

  public Set getActions() {
    return this.impl.getActions();
  }

  public Set getAllSignals() {
    return this.impl.getAllSignals();
  }

  public RuntimeMessageDefinition getFinalCheckpointMessageDefinition() {
    return this.impl.getFinalCheckpointMessageDefinition();
  }

  public String getFinalCheckpointPublisherName() {
    return this.impl.getFinalCheckpointPublisherName();
  }

  public MessagingFactory makeMessagingFactory() {
    return this.impl.makeMessagingFactory();
  }

  public FlowContextStatus getFlowContextStatus() {
    return this.impl.getFlowContextStatus();
  }

  public Set getFlowContextStatuses() {
    return this.impl.getFlowContextStatuses();
  }

  public Integer getPriority() {
    return this.impl.getPriority();
  }

  public boolean getPause() {
    return this.impl.getPause();
  }

  public void setPause(boolean paused) {
    this.impl.setPause(paused);
  }

  public long getSeal() {
    return this.impl.getSeal();
  }

  public Set getHiddenVariableNames() {
    return this.impl.getHiddenVariableNames();
  }

  public boolean isPaused() {
    return this.impl.isPaused();
  }

  public BusinessProcessManagementFactory makeBusinessProcessManagementFactory() {
    return this.impl.makeBusinessProcessManagementFactory();
  }

  public ConsoleAction makeConsoleAction(String name) {
    return this.impl.makeConsoleAction(name);
  }

  public DelayTrigger makeDelayTrigger(String name) {
    return this.impl.makeDelayTrigger(name);
  }

  public ErrorAction makeErrorAction(String name) {
    return this.impl.makeErrorAction(name);
  }

  public ExceptionHandlingFactory makeExceptionHandlingFactory() {
    return this.impl.makeExceptionHandlingFactory();
  }

  public Object makeFactory(String className)
  throws EngineException {
    return this.impl.makeFactory(className);
  }

  public DynamicJavaAction makeDynamicJavaAction(String name) {
    return this.impl.makeDynamicJavaAction(name);
  }

  public DynamicRmiAction makeDynamicRmiAction(String name) {
    return this.impl.makeDynamicRmiAction(name);
  }

  public FileFactory makeFileFactory() {
    return this.impl.makeFileFactory();
  }

  public ForEachNumberAction makeForEachNumberAction(String name) {
    return this.impl.makeForEachNumberAction(name);
  }

  public ForEachCollectionElementAction makeForEachCollectionElementAction(String name) {
    return this.impl.makeForEachCollectionElementAction(name);
  }

  public JavaAction makeJavaAction(String name) {
    return this.impl.makeJavaAction(name);
  }

  public NotificationFactory makeNotificationFactory() {
    return this.impl.makeNotificationFactory();
  }

  public ProcessAction makeProcessAction(String name) {
    return this.impl.makeProcessAction(name);
  }

  public RmiAction makeRmiAction(String name) {
    return this.impl.makeRmiAction(name);
  }

  public J2eeFactory makeJ2eeFactory() {
    return this.impl.makeJ2eeFactory();
  }

  public ManualTrigger makeManualTrigger(String name) {
    return this.impl.makeManualTrigger(name);
  }

  public NullAction makeNullAction(String name) {
    return this.impl.makeNullAction(name);
  }

  public TransformFactory makeTransformFactory() {
    return this.impl.makeTransformFactory();
  }

  public TimerTrigger makeTimerTrigger(String name) {
    return this.impl.makeTimerTrigger(name);
  }

  public void pause() {
    this.impl.pause();
  }

  public void resume() {
    this.impl.resume();
  }

  public void setListenerClasspath(String classpath) {
    this.impl.setListenerClasspath(classpath);
  }

  public void setFlowContextStatuses(Set flowContextStatuses) {
    this.impl.setFlowContextStatuses(flowContextStatuses);
  }

  protected void verifyName(String name) throws IllegalArgumentException {
    this.impl.verifyName(name);
  }

  protected void doSetName(String name) {
    this.impl.doSetName(name);
  }

  public void setSeal(long seal) {
    this.impl.setSeal(seal);
  }

  public Set getFlows() {
    return this.impl.getFlows();
  }

  public void verify() throws EngineException, FileActionException {
    // Checked exceptions from verification pass through unchanged from the wrapped chart.
    this.impl.verify();
  }

  public void verifyOnClient() throws EngineException,
      FileActionException {
    this.impl.verifyOnClient();
  }

  public Join makeJoin(String name) {
    return this.impl.makeJoin(name);
  }

  public Split makeSplit(String name) {
    return this.impl.makeSplit(name);
  }

  public void setFinalCheckpoint(String publisherName, RuntimeMessageDefinition messageDefinition) {
    this.impl.setFinalCheckpoint(publisherName, messageDefinition);
  }

  public SortedMap verifyAll() {
    return this.impl.verifyAll();
  }

  public SortedMap verifyAllOnClient() {
    return this.impl.verifyAllOnClient();
  }

  public ActionPropertyTarget makeActionPropertyTarget(String name) {
    return this.impl.makeActionPropertyTarget(name);
  }

  public RuntimeConfigurationSource makeRuntimeConfigurationSource(String name) {
    return this.impl.makeRuntimeConfigurationSource(name);
  }

  public FlowContextSource makeFlowContextSource(String name) {
    return this.impl.makeFlowContextSource(name);
  }

  public FlowContextTarget makeFlowContextTarget(String name) {
    return this.impl.makeFlowContextTarget(name);
  }

  public void setFinalCheckpointPublisherName(String publisher) {
    this.impl.setFinalCheckpointPublisherName(publisher);
  }

  public void setFinalCheckpoint(CheckpointImpl checkpoint) {
    this.impl.setFinalCheckpoint(checkpoint);
  }

  public CheckpointImpl getFinalCheckpoint() {
    return this.impl.getFinalCheckpoint();
  }

  public void addStartErrorHandlerAction(Action startErrorHandlerAction) {
    this.impl.addStartErrorHandlerAction(startErrorHandlerAction);
  }

  void removeActionForRename(ActionImpl action) {
    // Package-private, so only classes in prisato reach this; it hands the action to the wrapped
    // chart's removal used on rename.
    this.impl.removeActionForRename(action);
  }

  public boolean removeAction(String name) {
    return this.impl.removeAction(name);
  }

  public void setFinalCheckpointPublisherPk(final Long pk) {
    this.impl.setFinalCheckpointPublisherPk(pk);
  }
    
  public void setPriority(final Integer priority) {
    this.impl.setPriority(priority);
  }

  public Long getFinalCheckpointPublisherPk() {
    return this.impl.getFinalCheckpointPublisherPk();
  }

  public void resetListenerClassloader() {
    this.impl.resetListenerClassloader();
  }

  public void setRuntimeListenerClasspath(final String runtimeListenerClasspath) {
    this.impl.setRuntimeListenerClasspath(runtimeListenerClasspath);
  }

  public void setListenerClassLoaderEnabled(final boolean listenerClassLoaderEnabled) {
    this.impl.setListenerClassLoaderEnabled(listenerClassLoaderEnabled);
  }

  public ClassLoader getClassLoader() {
    return this.impl.getClassLoader();
  }
    
    public Map countSignals() {
        return this.impl.countSignals();
    }

    public Date getDeadlineWindowDate() {
        return this.impl.getDeadlineWindowDate();
    }

    public String getDeadlineTimeExpression() {
        return this.impl.getDeadlineTimeExpression();
    }

    public Date getDeadline() {
        return this.impl.getDeadline();
    }

    public String getDeadlineWindow() {
        return this.impl.getDeadlineWindow();
    }

    public void setDeadline(String timeExpression) throws EngineException {
        // Both overloads forward unchanged, so any EngineException comes from the wrapped chart.
        this.impl.setDeadline(timeExpression);
    }

    public void setDeadline(Date deadlineDate) throws EngineException {
        this.impl.setDeadline(deadlineDate);
    }

    public void setDeadlineWindow(String timeExpression) {
        this.impl.setDeadlineWindow(timeExpression);
    }

    public void setDeadlineWindowDate(Date deadlineWindowDate) {
        this.impl.setDeadlineWindowDate(deadlineWindowDate);
    }

    public int getDeadlineStatus() {
        return this.impl.getDeadlineStatus();
    }

    public void setDeadlineStatus(int deadlineStatus) {
        this.impl.setDeadlineStatus(deadlineStatus);
    }
    
    /**
     * Set once by a constructor and never reassigned in this class; a null passed to the wrapping
     * constructor makes every delegated call, and clone, throw NullPointerException.
     */
    private FlowChartImpl impl = null;
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError with the same message, so
     * callers such as setOwners need no throws clause.
     */
    static Class classForName(String className){
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    private String templateName;
    /**
     * Ordered, and may hold duplicates written through the indexed setters; every element is a
     * non-null String because each setter checks.
     */
    private List owners = new ArrayList();
    /**
     * Filled lazily by setOwners on its first rejection and shared by all instances; concurrent
     * first uses may each resolve it, and each gets the same Class object.
     */
    private static Class stringClass;

  public BusinessProcessImpl(FlowChartImpl impl) {
      // super() still builds the inherited FlowChartImpl state, but the overridden methods use
      // impl instead; inherited methods not overridden here run against that separate state.
      super();
    this.impl = impl;
  }

  public BusinessProcessImpl() {
    super();
    // Wraps a newly constructed FlowChartImpl, so this process starts with chart state of its own.
    this.impl = new FlowChartImpl();
  }
}
