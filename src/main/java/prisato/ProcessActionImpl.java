/*
 * Runs an external command as a flow-chart action and reports its exit code and output. All
 * settings live in one Process_A object stored in the variable manager under "PROCESS_A": each
 * getter reads it through getVariable, and each setter changes it and stores it back with
 * putVariable. execute builds the command line (command tokens, then arguments, then substitution
 * from the command properties) and either calls forkProcess directly and audits the result, or
 * hands it to a daemon Waiter thread and returns null. forkProcess starts the process and a Pumper
 * thread whose constructor starts three redirector threads; block then waits for the exit code and
 * collects the captured output. The Pumper polls the flow context and can destroy the process,
 * recording the reason on this action through the destroyed-due-to setters.
 */
package prisato;

import flux.EngineException;
import flux.FlowContext;
import flux.ProcessAction;
import flux.StringMapEntry;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.audittrail.AuditTrailConstants;
import prisato.logging.AbstractLogger;
import prisato.logging.Loggers;
import prisato.logging.messages.action.ProcessActionMessages;
import prisato.variables.Process_A;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Provides the implementation for the Process action.
 */
public class ProcessActionImpl extends ActionImpl implements ProcessAction {
  /**
   * Checks the stored settings before the action runs: the command must be non-empty, and each
   * destroy option (interrupt, timeout, signal) is rejected together with asynchronous mode. A
   * timeout destroy also needs a timeout expression, and a signal destroy needs at least one
   * monitored signal besides this action's own timeout signal.
   */
  public void verify() throws EngineException {
    Process_A pa = getVariable();

    // The null test comes first so that equals is never called on a null command.
    if ((pa.command == null) || (pa.command.equals(""))) {
      throw new EngineException(ActionError.makeNullOrEmptyError("command"));
    }

    ///
    /// Asynchronous execution can't be combined with the destroy options
    ///

    if (pa.destroy && pa.asynchronous) {
      throw new EngineException(ActionError.makeInvalidOptionError());
    }

    if (pa.destroyOnTimeout && pa.asynchronous) {
      throw new EngineException(ActionError.makeInvalidDestroyOnTimeoutError());
    }

    // Destroy-on-timeout reacts to this action's timeout signal, which can only be raised when a
    // timeout expression is set.
    if (pa.destroyOnTimeout && (getTimeoutExpression() == null)) {
      throw new EngineException(
        ActionError.makeDestroyOnTimeoutWithoutTimeoutExpressionError());
    }

    if (pa.destroyOnSignal) {
      Set signalsToMonitor = getSignalsToMonitor();
      // The action's own timeout signal is handled by destroy-on-timeout, so it does not count
      // here. For example, if the only monitored signal is this action's timeout signal, the set
      // is empty after removal and verification fails.
      signalsToMonitor.remove(makeTimeoutSignal(name));

      if (signalsToMonitor.size() == 0) {
        throw new EngineException(
          ActionError.makeDestroyOnSignalWithoutSignalsToMonitor());
      }
    }

    if (pa.destroyOnSignal && pa.asynchronous) {
      throw new EngineException(
        ActionError.makeInvalidDestroyOnSignalError());
    }
  }

  /**
   * Polling interval for thread used to destroy processes
   */
  public static final long PROCESS_ACTION_SLEEP_TIME = 5 * 1000L;

  ///
  /// Set by the pumper thread to indicate why a process was destroyed
  ///
  private boolean destroyedDueToTimeout;
  private boolean destroyedDueToSignal;
  private boolean destroyedDueToInterrupt;

  /**
   * Shared by execute and getActualCommand, so the reported command is the same one that is run,
   * including the body-part substitution, which BodyPropertiesHelper applies to the array in
   * place.
   */
  private final String[] getCommandArray() {
    String command = getVariable().command;
    String[] arguments = (String[]) getVariable().arguments.toArray(new String[0]);
    String[] commandArray = buildCommandArray(command, arguments);
    Properties bodyProperties = getCommandProperties();
    BodyPropertiesHelper.substituteBodyParts(commandArray, bodyProperties);
    return commandArray;
  }

  /**
   * Joins the parts with a single space after each one, so {"ls", "-l"} gives "ls -l " with a
   * trailing space, and an empty array gives "".
   */
  public String getActualCommand() {
    String retVal = "";
    String[] commandArray = getCommandArray();

    for (int i = 0; i < commandArray.length; i++) {
      String s = commandArray[i];
      retVal = retVal + s + " ";
    }

    return retVal;
  }

  ///
  /// ActionImpl methods
  ///

  ///
  /// This method runs the configured command and returns the result.
  ///
  public Object execute(FlowContext flowContext) throws IOException {
    // The flow context's logger must be a Loggers instance, or this cast throws
    // ClassCastException.
    Loggers aLogger = (Loggers) flowContext.getLogger();
    Process_A pa = getVariable();

    ///
    /// Decide whether to fire the command synchronously or asynchronously
    ///
    ///   command = "ls";
    ///   args = ["-l", "*"];
    ///   cmdArray = { "ls", "-l", "*" }
    ///
    String[] commandArray = getCommandArray();

    // In asynchronous mode the command array is built here on the calling thread and handed to the
    // Waiter, so later setting changes do not affect the running command. execute then returns
    // null without auditing.
    if (pa.asynchronous) {
      aLogger.fine(ProcessActionMessages.runAsync());

      Waiter waiter = new Waiter(pa, flowContext, commandArray, aLogger, this);
      waiter.start();
    } else {
      aLogger.fine(ProcessActionMessages.runSync());

      // Blocks until the process has exited and its output has been collected by block.
      Object result = forkProcess(flowContext, pa, aLogger, commandArray, this);

      // The audit is skipped when the context is FlowContextImplForAgent; auditForAgent is the
      // public entry that audits with a message given by the caller.
      if (!(flowContext instanceof FlowContextImplForAgent)) {
        audit(flowContext, getDetails(result));
      }

      return result;
    }

    return null;
  }

  ///
  /// This method returns a String representation of an Object result instance
  ///
  public String getDetails(Object result) {
    // Expects the ProcessActionResult returned by forkProcess and writes the exit code, stdout and
    // stderr as three name-value pairs in that order.
    ProcessActionResult par = (ProcessActionResult) result;

    StringBuffer sb = new StringBuffer();
    addNameValuePair(
      sb, AuditTrailConstants.RESULT, new Integer(par.result));
    addNameValuePair(sb, AuditTrailConstants.STDOUT, par.stdout);
    addNameValuePair(sb, AuditTrailConstants.STDERR, par.stderr);

    return sb.toString();
  }

  public void auditForAgent(FlowContext flowContext, String message) {
    audit(flowContext, message);
  }

  ///
  /// These booleans track whether or not a forked process was shut down due to an interrupt,
  /// a timeout or a signal
  ///
  public boolean isDestroyedDueToTimeout() {
    return destroyedDueToTimeout;
  }

  public boolean isDestroyedDueToSignal() {
    return destroyedDueToSignal;
  }

  public boolean isDestroyedDueToInterrupt() {
    return destroyedDueToInterrupt;
  }

  public void setDestroyedDueToTimeout(boolean destroyedDueToTimeout) {
    this.destroyedDueToTimeout = destroyedDueToTimeout;
  }

  public void setDestroyedDueToSignal(boolean destroyedDueToSignal) {
    this.destroyedDueToSignal = destroyedDueToSignal;
  }

  public void setDestroyedDueToInterrupt(boolean destroyedDueToInterrupt) {
    this.destroyedDueToInterrupt = destroyedDueToInterrupt;
  }

  ///
  /// A convenience method which encapsulates the decisions required to determine an
  /// proper command array.
  ///
  private final String[] buildCommandArray(String command, String[] arguments) {
    // StringTokenizer splits only on whitespace and does not treat quotes specially, so "echo 'a
    // b'" becomes the three tokens "echo", "'a" and "b'". Example: command "ls -l" with arguments
    // ["*"] gives numTokens 2, commandLength 3 and the array {"ls", "-l", "*"}.
    StringTokenizer tok = new StringTokenizer(command);
    int numTokens = tok.countTokens();
    int commandLength = numTokens + arguments.length;
    String[] commandArray = new String[commandLength];

    int i = 0;

    while (tok.hasMoreTokens()) {
      commandArray[i] = tok.nextToken();
      i++;
    }

    // i continues from numTokens, so argument k lands at position numTokens + k.
    for (; i < commandLength; i++) {
      commandArray[i] = arguments[i - numTokens];
    }

    return commandArray;
  }

  /**
   * Forks (exec()) a process according to the instructions specified in <code>variable</code>.
   *
   * @param variable command details
   * @param log logger responsible for recording process status
   * @param command array of strings describing the command line
   * @param processAction ProcessAction instance responsible for this process
   *
   * @return ProcessActionResult object containing exit code, process stdout, process stderr
   *
   * @throws IOException if the process cannot be executed
   */
  private static final Object forkProcess(FlowContext flowContext,
    Process_A variable, AbstractLogger log, String[] command,
    ProcessActionImpl processAction) throws IOException {
    ///
    /// Build the environment variables, working directory
    ///
    String[] environment =
      (variable.environment == null) ? null : makeStringArray(variable.environment);
    // A null environment makes Runtime.exec give the child this JVM's environment. makeStringArray
    // also returns null for an empty map, so an empty environment behaves the same way.
    log.finest(ProcessActionMessages.environmentVariables(environment));

    // A null directory makes the child start in this JVM's working directory.
    File dir = (variable.directory == null) ? null : new File(variable.directory);
    log.finest(ProcessActionMessages.forkingProcess(command, dir));

    // An IOException from exec goes to the caller: execute in synchronous mode, or Waiter.run in
    // asynchronous mode.
    Process process = Runtime.getRuntime().exec(command, environment, dir);

    // Output copying begins inside this constructor, because each redirector starts its own thread
    // when it is built. That happens before the pumper itself is started.
    Pumper pumper = new Pumper(variable.stdin, variable.stdout, variable.stderr,
        variable.append, variable.destroy, flowContext, process, log,
        variable.destroyOnTimeout, variable.asynchronous,
        variable.destroyOnSignal, processAction);

    pumper.start();

    ///
    /// Wait for the process and collect its output
    ///
    ProcessActionResult result = block(process, pumper);
    // After the output has been collected, output is echoed to this JVM's console only for a
    // stream that has no file configured.
    printOutputToConsole(variable.stdout, result.stdout, System.out);
    printOutputToConsole(variable.stderr, result.stderr, System.err);

    return result;
  }

  private static final void printOutputToConsole(String file, String output,
    PrintStream outputStream) {
    // In asynchronous mode the redirectors keep no memory store, so result.stdout and
    // result.stderr stay unset. The null check then skips printing.
    if (((file == null) || file.equals("")) && (output != null) &&
        !output.equals("")) {
      outputStream.print(output);
    }
  }

  public boolean getAsynchronous() {
    return getVariable().asynchronous;
  }

  public Properties getCommandProperties() {
    return getVariable().cmd_properties;
  }

  public StringMapEntry getIndexedCommandProperties(int index) {
    Properties bodyProperties = getVariable().cmd_properties;

    return BodyPropertiesHelper.getIndexedBodyProperties(index, bodyProperties);
  }

  public StringMapEntry[] getIndexedCommandProperties() {
    Properties bodyProperties = getVariable().cmd_properties;

    return BodyPropertiesHelper.getIndexedBodyProperties(bodyProperties);
  }

  /**
   * The properties object is changed in place and the variable is put back. getVariable may have
   * returned a new default object that is not stored yet.
   */
  public void setIndexedCommandProperties(StringMapEntry[] bodyProperties)
    throws EngineException {
    Process_A var = getVariable();
    Properties variableBodyProperties = var.cmd_properties;
    BodyPropertiesHelper.setIndexedBodyProperties(bodyProperties, variableBodyProperties);
    putVariable(var);
  }

  public void setIndexedCommandProperties(int index, StringMapEntry arg)
    throws EngineException {
    Process_A var = getVariable();
    Properties bodyProperties = var.cmd_properties;
    BodyPropertiesHelper.setIndexedBodyProperties(index, arg, bodyProperties);
    putVariable(var);
  }

  public String getCommand() {
    return getVariable().command;
  }

  public List getArguments() {
    return getVariable().arguments;
  }

  /**
   * Walks the list to the requested position. With arguments ["-l", "*"], index 1 returns "*",
   * while index 2 or a negative index reaches the end and throws IllegalArgumentException with
   * size 2.
   */
  public String getIndexedArguments(int index) {
    List args = getVariable().arguments;
    int count = 0;

    for (Iterator iterator = args.iterator(); iterator.hasNext();) {
      String arg = (String) iterator.next();

      if (index == count) {
        return arg;
      }

      count++;
    }

    throw new IllegalArgumentException(
      ErrorMessages.makeIllegalBeanPropertyIndex(index, args.size()));
  }

  public String[] getIndexedArguments() {
    List arguments = getVariable().arguments;

    String[] resultType = new String[0];

    return (String[]) arguments.toArray(resultType);
  }

  public boolean getDestroyOnSignal() {
    return getVariable().destroyOnSignal;
  }

  public boolean getDestroyOnTimeout() {
    return getVariable().destroyOnTimeout;
  }

  /**
   * The interrupt option is kept in the field named destroy.
   */
  public boolean getDestroyOnInterrupt() {
    return getVariable().destroy;
  }

  public String getWorkingDirectory() {
    return getVariable().directory;
  }

  /**
   * Returns null when no environment is set; otherwise it returns a new Properties filled from the
   * stored map.
   */
  public Properties getEnvironment() {
    return makeProperties(getVariable().environment);
  }

  /**
   * The index follows the map's entry-set iteration order, which for the HashMap created by the
   * setters here is not insertion order. A null environment is treated as empty, so every index
   * throws.
   */
  public StringMapEntry getIndexedEnvironment(int index) throws EngineException {
    Map bodyProperties = getVariable().environment;

    if (bodyProperties == null) {
      bodyProperties = new HashMap();
    }

    int count = 0;

    for (Iterator iterator = bodyProperties.entrySet().iterator();
        iterator.hasNext();) {
      Map.Entry entry = (Map.Entry) iterator.next();

      if (index == count) {
        StringMapEntry bodyProperty = new StringMapEntry();
        bodyProperty.setKey((String) entry.getKey());
        bodyProperty.setValue((String) entry.getValue());
        return bodyProperty;
      }

      count++;
    }

    throw new IllegalArgumentException(
      ErrorMessages.makeIllegalBeanPropertyIndex(index,
        bodyProperties.size()));
  }

  /**
   * Returns an empty array rather than null when no environment is set.
   */
  public StringMapEntry[] getIndexedEnvironment() throws EngineException {
    Map bodyProperties = getVariable().environment;

    if (bodyProperties == null) {
      return new StringMapEntry[0];
    }

    StringMapEntry[] result = new StringMapEntry[bodyProperties.size()];
    int count = 0;

    for (Iterator iterator = bodyProperties.entrySet().iterator();
        iterator.hasNext();) {
      Map.Entry entry = (Map.Entry) iterator.next();
      StringMapEntry stringMapEntry = new StringMapEntry();
      stringMapEntry.setKey((String) entry.getKey());
      stringMapEntry.setValue((String) entry.getValue());
      result[count] = stringMapEntry;
      count++;
    }

    return result;
  }

  /**
   * A null or empty array sets the environment back to null, so the child inherits this JVM's
   * environment. Otherwise the map is cleared and each entry is added through the single-entry
   * setter, which puts the variable back each time and throws on a null key, a null value or a
   * repeated key.
   */
  public void setIndexedEnvironment(StringMapEntry[] bodyProperties)
    throws EngineException {
    Process_A var = getVariable();

    if ((bodyProperties == null) || (bodyProperties.length == 0)) {
      var.environment = null;
    } else {
      if (var.environment == null) {
        var.environment = new HashMap();
      }

      Map variableBodyProperties = var.environment;
      variableBodyProperties.clear();

      for (int i = 0; i < bodyProperties.length; i++) {
        StringMapEntry bodyProperty = bodyProperties[i];
        setIndexedEnvironment(i, bodyProperty);
      }
    }
  }

  /**
   * The index is not used: the entry is added by key. A null entry is ignored, and a key that is
   * already present raises EngineException instead of replacing the old value.
   */
  public void setIndexedEnvironment(int index, StringMapEntry arg)
    throws EngineException {
    if (arg == null) {
      return;
    }

    if (arg.getKey() == null) {
      throw new EngineException(ErrorMessages.makeBeanPropertyIsNullError());
    }

    if (arg.getValue() == null) {
      throw new EngineException(ErrorMessages.makeBeanPropertyIsNullError());
    }

    Process_A var = getVariable();

    if (var.environment == null) {
      var.environment = new HashMap();
    }

    Map bodyProperties = var.environment;

    if (BodyPropertiesHelper.isDuplicateKey(bodyProperties, arg.getKey())) {
      throw new EngineException(ErrorMessages.makeBeanPropertyHasDuplicateKey(
          arg.getKey()));
    }

    bodyProperties.put(arg.getKey(), arg.getValue());

    putVariable(var);
  }

  public String getAgentPool() {
    return getVariable().agentPool;
  }

  public boolean isAppendToOutputFile() {
    return getVariable().append;
  }

  public void setAgentPool(String pool) {
    Process_A variable = getVariable();
    variable.agentPool = pool;
    putVariable(variable);
  }

  public void setAppendToOutputFile(boolean enabled) {
    Process_A variable = getVariable();
    variable.append = enabled;
    putVariable(variable);
  }

  public String getStderrFile() {
    return getVariable().stderr;
  }

  public String getStdinFile() {
    return getVariable().stdin;
  }

  public String getStdoutFile() {
    return getVariable().stdout;
  }

  public void setAsynchronous(boolean asynchronous) {
    Process_A variable = getVariable();
    variable.asynchronous = asynchronous;
    putVariable(variable);
  }

  /**
   * Replaces the contents of the existing properties object instead of replacing the reference. A
   * null argument makes putAll throw NullPointerException.
   */
  public void setCommandProperties(Properties bodyProperties) {
    Process_A variable = getVariable();
    variable.cmd_properties.clear();
    variable.cmd_properties.putAll(bodyProperties);
    putVariable(variable);
  }

  /**
   * Applies the same non-empty rule as verify, but fails at once with IllegalArgumentException.
   */
  public void setCommand(String command) {
    if ((command == null) || command.equals("")) {
      throw new IllegalArgumentException(ActionError.makeNullOrEmptyError(
          "command"));
    }

    Process_A variable = getVariable();
    variable.command = command;
    putVariable(variable);
  }

  public void setArguments(List arguments) {
    Process_A variable = getVariable();
    variable.arguments = arguments;
    putVariable(variable);
  }

  /**
   * Clears the list, then appends each element in order. Null elements are skipped, so ["a", null,
   * "b"] is stored as ["a", "b"] and later arguments move down one position.
   */
  public void setIndexedArguments(String[] arguments) {
    List args = getVariable().arguments;
    args.clear();

    for (int i = 0; i < arguments.length; i++) {
      String argument = arguments[i];
      setIndexedArguments(i, argument);
    }
  }

  /**
   * The index is ignored: a non-null argument is always appended at the end of the list.
   */
  public void setIndexedArguments(int index, String arg) {
    if (arg == null) {
      return;
    }

    Process_A variable = getVariable();
    List arguments = variable.arguments;
    arguments.add(arg);
    putVariable(variable);
  }

  public void setDestroyOnInterrupt(boolean destroyOnInterrupt) {
    Process_A variable = getVariable();
    variable.destroy = destroyOnInterrupt;
    putVariable(variable);
  }

  public void setDestroyOnSignal(boolean destroyOnSignal) {
    Process_A variable = getVariable();
    variable.destroyOnSignal = destroyOnSignal;
    putVariable(variable);
  }

  public void setDestroyOnTimeout(boolean destroyOnTimeout) {
    Process_A variable = getVariable();
    variable.destroyOnTimeout = destroyOnTimeout;
    putVariable(variable);
  }

  public void setWorkingDirectory(String startingDirectory) {
    Process_A variable = getVariable();
    variable.directory = startingDirectory;
    putVariable(variable);
  }

  public void setEnvironment(Properties environment) {
    Process_A variable = getVariable();

    if (environment == null) {
      variable.environment = null;
    } else {
      variable.environment = new HashMap();
      variable.environment.putAll(environment);
    }

    putVariable(variable);
  }

  public void setStderrFile(String stderr) {
    Process_A variable = getVariable();
    variable.stderr = stderr;
    putVariable(variable);
  }

  public void setStdinFile(String stdin) {
    Process_A variable = getVariable();
    variable.stdin = stdin;
    putVariable(variable);
  }

  public void setStdoutFile(String stdout) {
    Process_A variable = getVariable();
    variable.stdout = stdout;
    putVariable(variable);
  }

  /**
   * Marks the stored settings variable as hidden from the flow's visible variables.
   */
  public Set getHiddenVariableNames() {
    Set set = new HashSet();
    set.add("PROCESS_A");

    return set;
  }

  /**
   * Builds the "KEY=value" strings that Runtime.exec expects, so {"MODE": "fast"} becomes
   * ["MODE=fast"]. An empty map returns null, which makes the child inherit this JVM's
   * environment.
   */
  private static final String[] makeStringArray(Map env) {
    if (env.size() == 0) {
      return null;
    }

    String[] result = new String[env.size()];
    Iterator iter = env.entrySet().iterator();
    int index = 0;

    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      result[index] = entry.getKey() + "=" + entry.getValue();
      index++;
    }

    return result;
  }

  /**
   * Returns null for a missing map, so getEnvironment can tell "not set" apart from an empty
   * environment.
   */
  private final Properties makeProperties(Map env) {
    if (env == null) {
      return null;
    }

    Properties result = new Properties();
    Iterator iter = env.entrySet().iterator();

    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      result.setProperty((String) entry.getKey(), (String) entry.getValue());
    }

    return result;
  }

  /**
   * When nothing is stored yet, a new default Process_A is returned but not stored. Any change to
   * it is kept only if the caller then calls putVariable.
   */
  private final Process_A getVariable() {
    Process_A variable = (Process_A) getVariableManager().get("PROCESS_A");

    if (variable == null) {
      return new Process_A();
    }

    return variable;
  }

  ///
  /// By 'block' we mean 'block until both the I/O streams and the forked process have
  ///   completed
  ///
  ///
  private static final ProcessActionResult block(Process process, Pumper pumper) {
    // If waitFor is interrupted, the exit code keeps ProcessActionResult's initial value and
    // output collection still goes ahead.
    ProcessActionResult result = new ProcessActionResult();

    ///
    /// Wait for the forked process and I/O redirectors to complete
    ///
    try {
      result.result = process.waitFor();
    } catch (InterruptedException e) {
    }

    // The process has ended (or the wait was interrupted), so the pumper is stopped and joined,
    // and the redirectors get a bounded wait to copy the rest of the output, before the stores are
    // read; a child process that still holds the streams open cannot block the action.
    pumper.interrupt();

    try {
      pumper.join();
      // Each redirector gets at most PROCESS_ACTION_SLEEP_TIME (5 seconds), so collection can add
      // up to 10 seconds after the pumper has stopped.
      pumper.standardOut.join(PROCESS_ACTION_SLEEP_TIME);
      pumper.standardErr.join(PROCESS_ACTION_SLEEP_TIME);
    } catch (InterruptedException e) {
    }

    // The memory store exists only in synchronous mode, so in asynchronous mode the result's
    // stdout and stderr remain unset.
    ByteArrayOutputStream bos = pumper.getStandardOut();

    if (bos != null) {
      result.stdout = bos.toString();

      try {
        bos.close();
      } catch (Exception e2) {
      }
    }

    bos = pumper.getStandardErr();

    if (bos != null) {
      result.stderr = bos.toString();

      try {
        bos.close();
      } catch (Exception e2) {
      }
    }

    return result;
  }

  private final void putVariable(Process_A variable) {
    getVariableManager().put("PROCESS_A", variable);
  }

  ///
  /// Watches the forked process and destroys it on interrupt, timeout or signal
  ///
  private static class Pumper extends Thread {
    private boolean destroy;
    private FlowContext flowContext;
    private Process process;
    private ProcessActionImpl processAction;
    private boolean wasInterrupted = false;
    private boolean destroyOnTimeout;
    private boolean destroyOnSignal;
    private Logger log;
    private ProcessOutputRedirector standardOut;
    private ProcessOutputRedirector standardErr;
    private ProcessInputRedirector standardIn;

    public ByteArrayOutputStream getStandardOut() {
      return standardOut.outputStore;
    }

    public ByteArrayOutputStream getStandardErr() {
      return standardErr.outputStore;
    }

    /**
     * Sets a flag as well as the thread's interrupt status. sleep clears that status when it
     * throws InterruptedException, so without the flag the loop in run would keep polling after
     * the interrupt.
     */
    public void interrupt() {
      wasInterrupted = true;
      super.interrupt();
    }

    /**
     * Checks the destroy conditions every PROCESS_ACTION_SLEEP_TIME (5 seconds), so a destroy can
     * take up to 5 seconds to happen after its condition arises.
     */
    public void run() {
      ///
      /// Poll until interrupted or until the process has to be destroyed
      ///
      while (!isInterrupted() && !wasInterrupted) {
        // After destroying the process, all three redirectors are interrupted and polling stops.
        // block's joins and the bounded waits then finish the collection.
        if (shouldProcessBeDestroyed()) {
          process.destroy();

          ///
          /// Stop the I/O redirector threads
          ///
          standardOut.interrupt();
          standardIn.interrupt();
          standardErr.interrupt();

          break;
        }

        try {
          sleep(PROCESS_ACTION_SLEEP_TIME);
        } catch (InterruptedException e) {
        }
      }
    }

    /**
     * Checks interrupt first, then timeout, then other signals, and sets only the matching flag on
     * the action. Example: with raised signals {this action's timeout signal, "X"} and
     * destroy-on-timeout set, the timeout flag is set. With only destroy-on-signal set, the
     * timeout signal is removed, "X" remains, and the signal flag is set instead.
     */
    private final boolean shouldProcessBeDestroyed() {
      if (destroy && flowContext.isInterrupted()) {
        processAction.setDestroyedDueToInterrupt(true);

        return true;
      }

      if (destroyOnTimeout || destroyOnSignal) {
        try {
          Set raisedSignals = flowContext.getRaisedSignals();

          if (raisedSignals != null) {
            if (destroyOnTimeout &&
                raisedSignals.contains(
                  makeTimeoutSignal(flowContext.getActionName()))) {
              processAction.setDestroyedDueToTimeout(true);

              return true;
            } else if (destroyOnSignal) {
              raisedSignals.remove(
                makeTimeoutSignal(flowContext.getActionName()));

              if (raisedSignals.size() > 0) {
                processAction.setDestroyedDueToSignal(true);

                return true;
              }
            }
          }
        } catch (EngineException e) {
          // A failure to read the raised signals is logged and treated as "do not destroy";
          // polling carries on at the next interval.
          log.log(Level.WARNING, e);
        }
      }

      return false;
    }

    /**
     * The timeout and signal options are stored after the redirectors are built, but run reads
     * them only after start, which block's caller invokes after construction returns.
     */
    public Pumper(String stdin, String stdout, String stderr, boolean append,
      boolean destroy, FlowContext flowContext, Process process,
      AbstractLogger log, boolean destroyOnTimeout, boolean asynchronous,
      boolean destroyOnSignal, ProcessActionImpl processAction) {
      this.destroy = destroy;
      this.flowContext = flowContext;
      this.process = process;
      standardOut = new ProcessOutputRedirector(process.getInputStream(),
          stdout, append, log, ProcessActionMessages.writingStdOut(stdout),
          flowContext.getFlowChart().getName(), asynchronous);
      standardErr = new ProcessOutputRedirector(process.getErrorStream(),
          stderr, append, log, ProcessActionMessages.writingStdErr(stderr),
          flowContext.getFlowChart().getName(), asynchronous);
      standardIn = new ProcessInputRedirector(process.getOutputStream(), stdin,
          log, ProcessActionMessages.standardinFromFile(stdin),
          flowContext.getFlowChart().getName());
      this.destroyOnTimeout = destroyOnTimeout;
      this.destroyOnSignal = destroyOnSignal;
      this.processAction = processAction;
      this.log = log;
    }
  }

  ///
  /// Copies a process output stream to a file and, when synchronous, to memory
  ///
  private static class ProcessOutputRedirector extends Thread {
    /**
     * When the store already holds more than 512000 bytes, the next chunk first empties it. For
     * example, at 512100 bytes the next read resets the store to 0 and then writes only that
     * chunk, so the result holds only output after the last reset.
     */
    private static final int MAX_SIZE = 512000;

    private InputStream in;
    private OutputStream out;
    private Logger log;
    private boolean finished = false;
    private byte[] buf = new byte[4096];
    private String logMessage;
    private ByteArrayOutputStream outputStore;
    private boolean asynchronous = false;

    /**
     * Copies in 4096-byte chunks until end of stream. The file copy is written in both modes, and
     * the memory copy only in synchronous mode. An IOException ends the loop, and the finally
     * block closes the file either way.
     */
    public void run() {
      try {
        int bytesRead = in.read(buf);

        while (bytesRead != -1) {
          log.finer(logMessage);

          // out is null when no file was given or the file could not be opened.
          if (out != null) {
            out.write(buf, 0, bytesRead);
          }

          if (!asynchronous) {
            if (outputStore.size() > MAX_SIZE) {
              outputStore.reset();
            }

            outputStore.write(buf, 0, bytesRead);
          }

          bytesRead = in.read(buf);
        }
      } catch (IOException e) {
        // Stream closed; cleaned up below
      } finally {
        cleanup();
      }
    }

    /**
     * Closes only the file stream, which also flushes its buffer. The process stream is left open.
     */
    void cleanup() {
      if (out == null) {
        return;
      }

      try {
        out.close();
        out = null;
      } catch (IOException ioe) {
      }
    }

    public boolean isFinished() {
      return finished;
    }

    /**
     * append picks between adding to an existing file and truncating it. If the file cannot be
     * opened, a warning is logged and output is kept in memory only (synchronous mode) or dropped
     * (asynchronous mode).
     */
    public ProcessOutputRedirector(InputStream in, String outFileName,
      boolean append, AbstractLogger log, String logMessage, String namespace,
      boolean asynchronous) {
      this.asynchronous = asynchronous;
      this.in = in;

      if (!asynchronous) {
        outputStore = new ByteArrayOutputStream();
      }

      if (outFileName != null) {
        try {
          out = new BufferedOutputStream(new FileOutputStream(outFileName,
                append));
        } catch (FileNotFoundException e) {
          log.log(Level.WARNING, e, namespace, null);
          out = null;
        }
      }

      this.log = log;
      this.logMessage = logMessage;

      // Redirection starts as soon as the redirector is built
      start();
    }
  }

  ///
  /// Feeds a file to the process's standard input
  ///
  private static class ProcessInputRedirector extends Thread {
    private InputStream in;
    private OutputStream out;
    private Logger log;
    private boolean finished = false;
    private byte[] buf = new byte[4096];
    private String logMessage;

    /**
     * Writes the file to the process's stdin in 4096-byte chunks, pausing 100 ms after each one. A
     * 40960-byte file therefore takes at least about one second. An interrupt during a pause stops
     * the feeding early.
     */
    public void run() {
      try {
        // With no input file, nothing is written; the process's standard input is closed in
        // cleanup().
        if (in != null) {
          int bytesRead = in.read(buf);

          while (bytesRead != -1) {
            log.finer(logMessage);
            out.write(buf, 0, bytesRead);

            try {
              sleep(100);
            } catch (InterruptedException e) {
              break;
            }

            bytesRead = in.read(buf);
          }
        }
      } catch (IOException e) {
        // Stream closed; cleaned up below
      } finally {
        cleanup();
      }
    }

    /**
     * Closing the process's stdin first lets the child see end of input, including when no input
     * file was given.
     */
    void cleanup() {
      try {
        out.close();
      } catch (IOException ioe) {
      }

      if (in == null) {
        return;
      }

      try {
        in.close();
        in = null;
      } catch (IOException ioe) {
      }
    }

    public boolean isFinished() {
      return finished;
    }

    /**
     * If the input file is missing, a warning is logged and in stays null, so run writes nothing
     * and only closes the process's stdin.
     */
    public ProcessInputRedirector(OutputStream outToProcess, String inFileName,
      AbstractLogger log, String logMessage, String namespace) {
      out = outToProcess;

      if (inFileName != null) {
        try {
          in = new BufferedInputStream(new FileInputStream(inFileName));
        } catch (FileNotFoundException e) {
          log.log(Level.WARNING, e, namespace, null);
          in = null;
        }
      }

      this.log = log;
      this.logMessage = logMessage;

      // Redirection starts as soon as the redirector is built
      start();
    }
  }

  ///
  /// Waits for command termination and performs the cleanup operations
  ///
  private static class Waiter extends Thread {
    private Process_A variable;
    private AbstractLogger log;
    private String[] command;
    private FlowContext flowContext;
    private ProcessActionImpl processAction;

    /**
     * The ProcessActionResult from forkProcess is discarded here, so asynchronous runs produce no
     * result and no audit.
     */
    public void run() {
      // An IOException from exec() in asynchronous mode is logged as a warning; the caller does
      // not receive it.
      try {
        forkProcess(flowContext, variable, log, command, processAction);
      } catch (IOException e) {
        log.log(Level.WARNING, e);
      }
    }

    public Waiter(Process_A variable, FlowContext flowContext,
      String[] command, AbstractLogger log, ProcessActionImpl processAction) {
      this.variable = variable;
      this.log = log;
      this.command = command;
      this.flowContext = flowContext;
      this.processAction = processAction;
      // As a daemon thread, the Waiter does not keep the JVM alive; if the JVM exits, the wait for
      // the command stops.
      this.setDaemon(true);
    }
  }

  public ProcessActionImpl(FlowChartImpl fc, String name) {
    super(fc, name);
  }

  /**
   * Builds the action with a new, empty flow chart and the fixed name "Process Action".
   */
  public ProcessActionImpl() {
    super(new FlowChartImpl(), "Process Action");
  }

  /**
   * Loads the nested result type by name. A missing class is rethrown as NoClassDefFoundError,
   * which callers do not have to declare or catch.
   */
  public Class getResultInfo() {
    try {
      return Class.forName("flux.ProcessAction$ProcessAction_Res");
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
