/*
 * Builds the text of the engine's startup, configuration, scheduling and shutdown log lines as
 * static methods that return strings, so the class writes nothing to a log itself. Most methods
 * return a fixed sentence, or place their arguments or values read from a Configuration between
 * fixed text using a chained StringBuffer. The database and data-source summaries read several
 * settings in turn and put a fixed mask in place of every password. No state is shared and no call
 * order is needed.
 */
package prisato.logging.messages;

import flux.Configuration;

public class SystemMessages {

  /**
   * Wraps the RMI name in a fixed sentence; a null name shows up as the text null, because that is
   * how StringBuffer.append writes a null String.
   */
  public static String bindingTo(String rmiName) {
    return new StringBuffer()
      .append("Attempting to bind engine to RMI name ")
      .append(rmiName)
      .append(" in the RMI registry.")
    .toString();
  } // end bindingTo()

  public static String closingConnections() {
    return "Closing connections in the connection pool.";
  } // end closingConnections()

  /**
   * Reads the cluster address from the configuration at call time, so the message shows the
   * setting as it stands when logged; a null config throws NullPointerException.
   */
  public static String clusterAddressMessage(Configuration config) {
    return new StringBuffer()
      .append("Using address ")
      .append(config.getClusterAddress())
      .append(" for network messages.")
    .toString();
  } // end clusterAddressMessage()

  public static String clusterPortMessage(Configuration config) {
    return new StringBuffer()
      .append("Using port ")
      .append(config.getClusterPort())
      .append(" for network messages.")
    .toString();
  } // end clusterPortMessage()

  public static String connectionPoolDispose() {
    return "Disposing the connection pool.";
  } // end connectionPoolDispose()

  /**
   * Example: registryPort 2000 gives "Registry not found. Attempting to create registry on port
   * 2000."
   */
  public static String creatingRegistry(int registryPort) {
    return new StringBuffer()
      .append("Registry not found. Attempting to create registry on port ")
      .append(registryPort)
      .append(".")
    .toString();
  } // end creatingRegistry()

  /**
   * The table name is put in quotes but the SQL is appended as given, so the whole statement text
   * ends the message.
   */
  public static String creatingTable(String name, String sql) {
    return new StringBuffer()
      .append("Creating table \"").append(name)
      .append("\" with SQL command: ")
      .append(sql)
    .toString();
  } // end creatingTable()

  /**
   * Builds one line: a lead sentence, then the driver, URL and username from the configuration
   * separated by commas, then a masked password. Each field passes through its own small
   * StringBuffer before it joins the outer one, so the result is the same as plain concatenation.
   */
  public static String databaseConfiguration(Configuration config) {
    StringBuffer sb = new StringBuffer();
    sb.append("Engine has been configured to use the following database:");
    // The leading space separates the lead sentence's colon from the first field; each later field
    // starts with a comma instead.
    sb.append(
      new StringBuffer(" Driver: ")
        .append(config.getDriver())
      .toString()
    );
    sb.append(
      new StringBuffer(", URL: ")
        .append(config.getUrl())
      .toString()
    );
    sb.append(
      new StringBuffer(", Username: ")
        .append(config.getJdbcUsername())
      .toString()
    );
    // Passwords are masked so they never reach the logs.
    sb.append(
      new StringBuffer(", Password: ")
        .append("********")
      .toString()
    );
    return sb.toString();
  } // end databaseConfiguration()

  public static String databaseIsDown() {
    return "The database that the engine is configured to use is not available.";
  } // end databaseIsDown()

  /**
   * Same shape as databaseConfiguration but for a looked-up data source: context factory, provider
   * URL and context username, then the data source name and its username.
   */
  public static String datasourceConfig(Configuration config) {
    StringBuffer sb = new StringBuffer();
    sb.append("Engine has been configured to used the following data source:");
    sb.append(
      new StringBuffer(" Initial Context Factory: ")
        .append(config.getInitialContextFactory())
      .toString()
    );
    sb.append(
      new StringBuffer(", Provider URL: ")
        .append(config.getProviderUrl())
      .toString()
    );
    sb.append(
      new StringBuffer(", Username: ")
        .append(config.getInitialContextUsername())
      .toString()
    );
    // Passwords are masked so they never reach the logs.
    sb.append(
      new StringBuffer(", Password: ")
        .append("********")
      .toString()
    );
    sb.append(
      new StringBuffer(", Data Source: ")
        .append(config.getDataSource())
      .toString()
    );
    sb.append(
      new StringBuffer(", Data Source Username: ")
        .append(config.getDataSourceUsername())
      .toString()
    );
    // The data source password gets the same fixed mask; no getter for it is called, so the
    // configured value cannot reach this text.
    sb.append(
      new StringBuffer(", Data Source Password: ")
        .append("********")
      .toString()
    );
    return sb.toString();
  } // end datasourceConfig()

  public static String defaultDatabase() {
    return "Using default database SQL.";
  } // end defaultDatabase()

  public static String disposingPkGen() {
    return "Disposing PK generator.";
  } // end disposingPkGen()

  /**
   * The window value is appended in whatever form the getter returns, with no unit added.
   */
  public static String failoverTimeWindow(Configuration config) {
    return new StringBuffer()
      .append("Setting failover time window to ")
      .append(config.getFailoverTimeWindow())
      .append(".")
    .toString();
  } // end failoverTimeWindow()

  public static String inMemoryStore() {
    return "Using in-memory mode for job storage.";
  } // end inMemoryStore()

  public static String lookingUpResistry(int registryPort) {
    return new StringBuffer()
      .append("Attempting registry lookup on port ")
      .append(registryPort)
      .append(".")
    .toString();
  } // end lookingUpResistry()

  public static String maximumConnections(Configuration config) {
    return new StringBuffer()
      .append("Maximum number of connections set to ")
      .append(config.getMaxConnections())
      .append(".")
    .toString();
  } // end maximumConnections()

  public static String mySqlDatabase() {
    return "Using MySQL database SQL.";
  } // end mySqlDatabase()

  public static String remappingColumnName(String originalName,
                                           String remappedName) {
    return new StringBuffer()
      .append("Remapping column ")
      .append(originalName)
      .append(" to ")
      .append(remappedName)
      .append(" as per database properties file.")
    .toString();
  } // end remappingColumnName()

  /**
   * dataTypeInteger is an Integer object, so it prints as its decimal value, or as null when
   * absent; typeName follows as given.
   */
  public static String remappingDatabaseType(Integer dataTypeInteger,
                                             String typeName) {
    return new StringBuffer()
      .append("Remapping java.sql.Types type ")
      .append(dataTypeInteger)
      .append(" to ")
      .append(typeName)
      .append(" as per JDBC driver meta data.")
    .toString();
  } // end remappingDatabaseType()

  /**
   * Both the key and the value are appended exactly as passed; this method changes no case.
   */
  public static String remappingDatabaseTypesFromPropsFile(String upperKey,
                                                           String value) {
    return new StringBuffer()
      .append("Remapping type ")
      .append(upperKey)
      .append(" to ")
      .append(value)
      .append(" as per database properties file.")
    .toString();
  } // end remappingDatabaseTypesFromPropsFile()

  public static String remappingJavaSqlTypes(String originalType,
                                             String remapType) {
    return new StringBuffer()
      .append("Remapping java type ")
      .append(originalType)
      .append(" to ")
      .append(remapType)
      .append(" as per database properties file.")
    .toString();
  } // end remappingJavaSqlTypes()

  public static String remappingTableName(String originalName, String remappedName) {
    return new StringBuffer()
      .append("Remapping table ")
      .append(originalName)
      .append(" to ")
      .append(remappedName)
      .append(" as per database properties file.")
    .toString();
  } // end remappingTableName()

  /**
   * Combines the registry port and the RMI name into one sentence, each printed as passed.
   */
  public static String rmiBindingFailed(int registryPort, String rmiName) {
    return new StringBuffer()
      .append("Could not bing engine to registry port ")
      .append(registryPort)
      .append(" using RMI name ")
      .append(rmiName)
      .append(".")
    .toString();
  } // end rmiBindingFailed()

  /**
   * The enabled flag is appended as the configuration getter returns it.
   */
  public static String setClusteringEnabled(Configuration config) {
    return new StringBuffer()
      .append("Setting cluster enabled to ")
      .append(config.getClusterEnabled())
      .append(".")
    .toString();
  } // end setClusteringEnabled()

  /**
   * Example: concurrencyLevel 4 gives "Setting concurrency level to 4."
   */
  public static String setConcurrencyLevel(int concurrencyLevel) {
    return new StringBuffer()
      .append("Setting concurrency level to ")
      .append(concurrencyLevel)
      .append(".")
    .toString();
  } // end setConcurrencyLevel()

  public static String systemTimeDelay(Configuration config) {
    return new StringBuffer()
      .append("Setting system delay to ")
      .append(config.getSystemDelay())
      .append(".")
    .toString();
  } // end systemTimeDelay()

  public static String usingInternalTransactions() {
    return "Engine is configured to manage its own transactions for client API calls.";
  } // end usingInternalTransactions()

  public static String usingJ2eeManagedTransactions() {
    return "Engine is configured to use J2EE-managed transactions for client API calls.";
  } // end usingJ2eeManagedTransactions()

  public static String disposingNetwork() {
    return "Disposing network message handlers.";
  } // end disposingNetwork()

  public static String doneDisposingNetwork() {
    return "Finished disposing network handlers.";
  } // end doneDisposingNetwork()

  public static String startChooserBegin() {
    return "Attempting to start backend.";
  } // end startChooserBegin()

  public static String runChooser() {
    return "Backend is running.";
  } // end runChooser()

  /**
   * start, stop and run return single bare words, not sentences with a full stop.
   */
  public static String start() {
    return "Start";
  } // end start()

  public static String stop() {
    return "Stop";
  } // end stop()

  public static String run() {
    return "Run";
  } // end run()

  /**
   * Declared to throw Exception even though it only returns a constant, so every caller must catch
   * or declare Exception.
   */
  public static String initChooser() throws Exception {
    return "Initializing Backend.";
  } // end initChooser()

  public static String failOverCheck() {
    return "Checking failover.";
  } // end failOverCheck()

  /**
   * The id is a long and prints in decimal; startingRunner takes the flow chart id as a String
   * instead.
   */
  public static String assignFlowChartToThreadPool(long flowChartId) {
    return new StringBuffer()
      .append("Assigning flow chart (id: ")
      .append(flowChartId)
      .append(") to thread pool.")
    .toString();
  } // end assignFlowChartToThreadPool()

  /**
   * The id is a String here, so a null id prints as null.
   */
  public static String startingRunner(String flowChartId) {
     return new StringBuffer()
      .append("Starting runner for flow chart (id: ")
      .append(flowChartId)
      .append(").")
    .toString();
  } // end startingRunner()

  public static String duringShutdown() {
     return "Exception occured while shutting down.";
  } // end duringShutdown()

  public static String instanceIdAssigned(long instance) {
    return new StringBuffer()
      .append("Assigning instance id ")
      .append(instance)
      .append(".")
    .toString();
  } // end instanceIdAssigned()

  public static String initialSweep() {
    return "Performing startup failover check.";
  } // end initialSweep()

  public static String updateHeartbeats() {
    return "Update heartbeat on this instance's jobs.";
  } // end updateHeartbeats()

  public static String checkForFailover() {
    return "Checking for jobs that need to be failed over.";
  } // end checkForFailover()

  public static String findAFlowChartToRun() {
    return "Looking for a job to run.";
  } // end findAFlowChartToRun()

  public static String triggerReady() {
    return "There is a trigger ready to fire.";
  } // end triggerReady()

  /**
   * Example: wait 5000 gives "Sleeping for 5000 ms."; the unit in the text is always ms, whatever
   * the caller meant.
   */
  public static String sleepFor(long wait) {
    return new StringBuffer()
      .append("Sleeping for ")
      .append(wait)
      .append(" ms.")
    .toString();
  } // end sleepFor()

  public static String stoppingActiveJobs() {
    return "Stopping active jobs.";
  } // end stoppingActiveJobs()

  public static String disposingPendingJobs() {
    return "Disposing pending triggers.";
  } // end disposingPendingJobs()

  public static String nothingToRun() {
    return "No jobs are available to run right now.";
  } // end nothingToRun()

  /**
   * Example: flowChartPk 42 gives "Job 42 selected for execution."
   */
  public static String flowChartSelected(long flowChartPk) {
    return new StringBuffer()
      .append("Job ")
      .append(flowChartPk)
      .append(" selected for execution.")
    .toString();
  } // end flowChartSelected()

  public static String attemptSeal(String flowChartName) {
    return new StringBuffer()
      .append("Attempting to claim job ")
      .append(flowChartName)
      .append(".")
    .toString();
  } // end attemptSeal()

  /**
   * The id opens the sentence with no label: 42 gives "42 does not have a pending trigger to
   * expedite."
   */
  public static String nothingToExpedite(long jobId) {
    return new StringBuffer()
      .append(jobId)
      .append(" does not have a pending trigger to expedite.")
    .toString();
  } // end nothingToExpedite()

  public static String expedite(long flowChartPk) {
    return new StringBuffer()
      .append("Expedite pending trigger for job ")
      .append(flowChartPk)
      .append(".")
    .toString();
  } // end expedite()

  /**
   * Picks one of two fixed sentences by the flag: true gives the available text, false the no-job
   * text.
   */
  public static String flowChartAvailable(boolean available) {
    if (available) {
      return "Job is available to run.";
    } // end if
    else {
      return "No job available to run right now.";
    } // end else
  } // end flowChartAvailable()

  /**
   * Example: 3 threads and topConstraint "5" give "Number of active job threads 3.  Top level
   * throttle 5", with two spaces after the first full stop and none at the end.
   */
  public static String activeJobs(int currentNumberOfThreads,
                                  String topConstraint) {
    return new StringBuffer()
      .append("Number of active job threads ")
      .append(currentNumberOfThreads)
      .append(".  Top level throttle ")
      .append(topConstraint)
    .toString();
  } // end activeJobs()

  /**
   * The publisher name sits between two fixed parts, so the reason for skipping always follows the
   * name.
   */
  public static String skippingPublisher(String name) {
    return new StringBuffer()
      .append("Did not create publisher ")
      .append(name)
      .append(", because a publisher with that name already exists.")
    .toString();
  } // end skippingPublisher()

  public static String oracleDatabase() {
    return "Using Oracle database SQL.";
  } // end oracleDatabase()

  public static String db2Database() {
    return "Using DB2 database SQL.";
  } // end db2Database()

  public static String sqlServerDatabase()  {
    return "Using SQL Server database SQL.";
  } // end sqlServerDatabase()

  /**
   * The private constructor stops outside code from creating instances, so only the static methods
   * are used.
   */
  private SystemMessages() {
  } // end Constructor

} // end SystemMessages
