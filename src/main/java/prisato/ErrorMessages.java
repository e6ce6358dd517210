package prisato;

import java.io.PrintStream;

/**
 * Builds the text of the engine's error messages. Each make method names the error and lists the
 * values it was given, labelled, so a message reads for example
 * "Null or empty (name: JAVA_ACTION)."
 */
public class ErrorMessages
{
  /**
   * Appends " (label: value, label: value)." for the given values, or "." when there are none.
   */
  private static String describe(String[] labels, Object[] values)
  {
    // Labels and values pair up by index. labels must hold at least as many entries as values, or
    // the loop throws ArrayIndexOutOfBoundsException; extra labels are ignored. Example: labels
    // {"name", "sql"} with values {"T1", null} give " (name: T1, sql: null)." because StringBuffer
    // prints a null value as "null".
    StringBuffer result = new StringBuffer();
    result.append(" (");
    for (int i = 0; i < values.length; i++) {
      if (i > 0) {
        result.append(", ");
      }
      // Each value is printed through its toString. A throwable passed as a value shows its class
      // name and message, not its stack trace.
      result.append(labels[i]).append(": ").append(values[i]);
    }
    return result.append(").").toString();
  }

  /**
   * Prints the throwable's stack trace to standard error.
   */
  public static void displayStackTrace(Throwable throwable)
  {
    // Goes through the stream overload, so standard error is also flushed.
    displayStackTrace(throwable, System.err);
  }

  /**
   * Prints the message and then the throwable's stack trace to standard error.
   */
  public static void displayStackTrace(String message, Throwable throwable)
  {
    // The message is written to standard error just before the trace, so the two are printed
    // together.
    System.err.println(message);
    displayStackTrace(throwable, System.err);
  }

  /**
   * Prints the throwable's stack trace, with its causes, to the given stream.
   */
  public static void displayStackTrace(Throwable throwable, PrintStream stream)
  {
    // Throwable.printStackTrace also prints the chain of causes. The flush pushes out the whole
    // trace before the method returns.
    throwable.printStackTrace(stream);
    stream.flush();
  }

  /**
   * Methods that take no values return one fixed sentence ending in a period, with no parentheses.
   * Equal calls always give equal strings.
   */
  public static String loginFailed()
  {
    return "Login failed.";
  }

  /**
   * Unlike the make methods, this builds its text directly. It quotes the expression but not the
   * name. Example: ("delay", "+5s", 1000) gives: The time expression delay "+5s" must be at least
   * 1000 milliseconds.
   */
  public static String timeExpressionTooSmall(String parameterName, String timeExpression, long minimumMilliseconds)
  {
    return "The time expression " + parameterName + " \"" + timeExpression + "\" must be at least "
        + minimumMilliseconds + " milliseconds.";
  }

  public static String unableToInstantiateCache()
  {
    return "Unable to instantiate the cache.";
  }

  /**
   * port is boxed into an Integer so it fits the Object array. All seven values appear, in
   * parameter order.
   */
  public static String unableToReconstructUrl(String protocol, String domain, String username, String password, String host, int port, String path)
  {
    // Example: ("ftp", null, "u", "p", "h", 21, "/a") gives "Unable to reconstruct the URL
    // (protocol: ftp, domain: null, username: u, password: p, host: h, port: 21, path: /a)."
    return "Unable to reconstruct the URL" + describe(
        new String[] {"protocol", "domain", "username", "password", "host", "port", "path"},
        new Object[] {protocol, domain, username, password, host, new Integer(port), path});
  }

  public static String makeAccessDenied(Object modifiedVarName, Object actionName)
  {
    // The labels are the parameter names split into lower-case words. Example: ("x", "A") gives
    // "Access denied (modified var name: x, action name: A)."
    return "Access denied" + describe(new String[] {"modified var name", "action name"}, new Object[] {modifiedVarName, actionName});
  }

  public static String makeActionMustHaveTimoutExpressionIfItHasATimeoutFlow(Object name)
  {
    return "Action must have timout expression if it has a timeout flow" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeActionNotInFlowChartError(Object actionPk, Object name)
  {
    return "Action not in flow chart error" + describe(new String[] {"action pk", "name"}, new Object[] {actionPk, name});
  }

  public static String makeActionStartNotAvailable()
  {
    return "Action start not available.";
  }

  public static String makeActionThrewException(Object name, Object name2)
  {
    // Both arguments get their own label, so the second value reads "name2: ..." in the text.
    return "Action threw exception" + describe(new String[] {"name", "name2"}, new Object[] {name, name2});
  }

  public static String makeActiveTransactionExpectedError()
  {
    return "Active transaction expected error.";
  }

  public static String makeAddressReplacementFailed(Object name)
  {
    return "Address replacement failed" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeAgentAdministratorInstantiationErrorMessage()
  {
    return "Agent administrator instantiation error.";
  }

  public static String makeAgentCountExceededError()
  {
    return "Agent count exceeded error.";
  }

  public static String makeAgentFailoverHadAnError()
  {
    return "Agent failover had an error.";
  }

  public static String makeAgentsDisabledErrorMessage()
  {
    return "Agents disabled error.";
  }

  public static String makeAllowArraySyntaxNotSet()
  {
    return "Allow array syntax not set.";
  }

  public static String makeAlreadyClaimedError(Object claimer)
  {
    return "Already claimed error" + describe(new String[] {"claimer"}, new Object[] {claimer});
  }

  public static String makeAlreadyLoggedIn()
  {
    return "Already logged in.";
  }

  public static String makeArgumentTooSmallError(Object value1)
  {
    return "Argument too small error" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeAttemptingToChangeConTxLevel()
  {
    return "Attempting to change con tx level.";
  }

  public static String makeAttemptingToUseAnEngineThatWasLookedUpWithRemoteSecurity()
  {
    return "Attempting to use an engine that was looked up with remote security.";
  }

  public static String makeAuditTrailErrorConditionError(Object edcf, Object configurationString)
  {
    return "Audit trail error condition error" + describe(new String[] {"edcf", "configuration string"}, new Object[] {edcf, configurationString});
  }

  public static String makeAuditTrailReceiverWasNotInitialized()
  {
    return "Audit trail receiver was not initialized.";
  }

  public static String makeAuditTrailRecieverUnableToStart(Object e)
  {
    // e is shown through its toString, so a throwable adds its class name and message but no
    // trace.
    return "Audit trail reciever unable to start" + describe(new String[] {"e"}, new Object[] {e});
  }

  public static String makeBadStateCombination(Object superState, Object subState)
  {
    return "Bad state combination" + describe(new String[] {"super state", "sub state"}, new Object[] {superState, subState});
  }

  public static String makeBeanInfoNotFound(Object value1)
  {
    return "Bean info not found" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeBeanPropertyHasDuplicateKey(Object key)
  {
    return "Bean property has duplicate key" + describe(new String[] {"key"}, new Object[] {key});
  }

  public static String makeBeanPropertyIsNotAStringError()
  {
    return "Bean property is not a string error.";
  }

  public static String makeBeanPropertyIsNullError()
  {
    return "Bean property is null error.";
  }

  public static String makeBizIntervalMissingData()
  {
    return "Biz interval missing data.";
  }

  public static String makeBooleanComparisonError()
  {
    return "Boolean comparison error.";
  }

  public static String makeBusinessIntervalInvalidTimeExpressionError(Object businessIntervalName)
  {
    return "Business interval invalid time expression error" + describe(new String[] {"business interval name"}, new Object[] {businessIntervalName});
  }

  public static String makeBusinessIntervalNameNullOrEmptyError()
  {
    return "Business interval name null or empty error.";
  }

  public static String makeCacheTypeSetWithInMemoryDatabase()
  {
    return "Cache type set with in memory database.";
  }

  public static String makeCanAppendNewArgumentsOnlyError()
  {
    return "Can append new arguments only error.";
  }

  public static String makeCannotAddToSupervisorRole(Object username, Object name, Object group)
  {
    return "Cannot add to supervisor role" + describe(new String[] {"username", "name", "group"}, new Object[] {username, name, group});
  }

  public static String makeCannotChangeUsersGroup()
  {
    return "Cannot change users group.";
  }

  public static String makeCannotClaimWaitForAllBPError()
  {
    return "Cannot claim wait for all bp error.";
  }

  public static String makeCannotConvertStringToNumber(Object context, Object object)
  {
    return "Cannot convert string to number" + describe(new String[] {"context", "object"}, new Object[] {context, object});
  }

  public static String makeCannotConvertToBoolean(Object context, Object object)
  {
    return "Cannot convert to boolean" + describe(new String[] {"context", "object"}, new Object[] {context, object});
  }

  public static String makeCannotFindMetaCollectionError(Object collectionId)
  {
    return "Cannot find meta collection error" + describe(new String[] {"collection id"}, new Object[] {collectionId});
  }

  public static String makeCannotHaveGroupAdministratorPermissionForAnotherGroup()
  {
    return "Cannot have group administrator permission for another group.";
  }

  public static String makeCannotInvokeMethodBecauseRunHistoryIsDisabled()
  {
    return "Cannot invoke method because run history is disabled.";
  }

  public static String makeCannotPreemptAnotherAdmin(Object username, Object lockHolder)
  {
    return "Cannot preempt another admin" + describe(new String[] {"username", "lock holder"}, new Object[] {username, lockHolder});
  }

  public static String makeCanNotRemoveAdminUser()
  {
    return "Can not remove admin user.";
  }

  public static String makeCannotRemoveGroupThatHasFlowcharts(Object groupname)
  {
    return "Cannot remove group that has flowcharts" + describe(new String[] {"groupname"}, new Object[] {groupname});
  }

  public static String makeCannotRemoveOrRenameDefaultGroup(Object value1)
  {
    return "Cannot remove or rename default group" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeCannotRemoveSupervisorError(Object username, Object value2)
  {
    return "Cannot remove supervisor error" + describe(new String[] {"username", "value2"}, new Object[] {username, value2});
  }

  public static String makeCannotSetBothDeadlineDateAndDeadlineTimeExpression()
  {
    return "Cannot set both deadline date and deadline time expression.";
  }

  public static String makeCannotSetDeadlineWindowAfterDeadlineDate()
  {
    return "Cannot set deadline window after deadline date.";
  }

  public static String makeCannotSetDeadlineWindowWithNoDeadline()
  {
    return "Cannot set deadline window with no deadline.";
  }

  public static String makeCatalogNodeLookupErrorMessage(Object catalogNodeName)
  {
    return "Catalog node lookup error" + describe(new String[] {"catalog node name"}, new Object[] {catalogNodeName});
  }

  public static String makeCharacterCannotBeString(Object xmlValue)
  {
    return "Character cannot be string" + describe(new String[] {"xml value"}, new Object[] {xmlValue});
  }

  public static String makeCheckpointAlreadyExists(Object newName)
  {
    return "Checkpoint already exists" + describe(new String[] {"new name"}, new Object[] {newName});
  }

  public static String makeChoiceFormComponentMustHaveChoices(Object id)
  {
    return "Choice form component must have choices" + describe(new String[] {"id"}, new Object[] {id});
  }

  public static String makeClassNotFoundError(Object extensionFactoryClassNameStr)
  {
    return "Class not found error" + describe(new String[] {"extension factory class name str"}, new Object[] {extensionFactoryClassNameStr});
  }

  public static String makeClosedError()
  {
    return "Closed error.";
  }

  /**
   * Example: ("east", "west") gives "Cluster name does not match (cluster name: east, cluster
   * name2: west)."
   */
  public static String makeClusterNameDoesNotMatch(Object clusterName, Object clusterName2)
  {
    return "Cluster name does not match" + describe(new String[] {"cluster name", "cluster name2"}, new Object[] {clusterName, clusterName2});
  }

  public static String makeCommitOrRollbackCalledOutsideOfAStartedTransaction()
  {
    return "Commit or rollback called outside of a started transaction.";
  }

  public static String makeComplexConcurrecnyTrottle(Object value1)
  {
    return "Complex concurrecny trottle" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeConcurrencyThrottleLimitOutOfRangeError(Object value1)
  {
    return "Concurrency throttle limit out of range error" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  /**
   * Example: (7, "check", "x > 1") gives "Condition eval error (id: 7, name: check, value3: x >
   * 1)."
   */
  public static String makeConditionEvalError(Object id, Object name, Object value3)
  {
    return "Condition eval error" + describe(new String[] {"id", "name", "value3"}, new Object[] {id, name, value3});
  }

  public static String makeConditionParseError(Object condition)
  {
    return "Condition parse error" + describe(new String[] {"condition"}, new Object[] {condition});
  }

  public static String makeConfigurationNotCloneableError()
  {
    return "Configuration not cloneable error.";
  }

  public static String makeConnectionCommitShouldNoLongerBeCalledError()
  {
    return "Connection commit should no longer be called error.";
  }

  public static String makeConnectionFactoryAlreadySet(Object value1)
  {
    return "Connection factory already set" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeConnectionPoolOccupiedError(Object value1)
  {
    return "Connection pool occupied error" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeConnectionRollbackShouldNoLongerBeCalledError()
  {
    return "Connection rollback should no longer be called error.";
  }

  public static String makeConstructorForActionThrewExceptionError(Object actionClass)
  {
    return "Constructor for action threw exception error" + describe(new String[] {"action class"}, new Object[] {actionClass});
  }

  public static String makeConTxLevelCouldNotBeChanged()
  {
    return "Con tx level could not be changed.";
  }

  public static String makeCouldNotContactAnyEngineInTheCluster()
  {
    return "Could not contact any engine in the cluster.";
  }

  public static String makeCouldNotFindAnyEngineInTheCluster()
  {
    return "Could not find any engine in the cluster.";
  }

  public static String makeCouldNotFindConfigFileError(Object propertiesFile)
  {
    return "Could not find config file error" + describe(new String[] {"properties file"}, new Object[] {propertiesFile});
  }

  public static String makeCouldNotFindProperyDescriptor(Object name, Object name2)
  {
    return "Could not find propery descriptor" + describe(new String[] {"name", "name2"}, new Object[] {name, name2});
  }

  public static String makeCouldNotInstantiateAnFtpClient()
  {
    return "Could not instantiate an ftp client.";
  }

  public static String makeCouldNotLoadClass(Object listenerClassName)
  {
    return "Could not load class" + describe(new String[] {"listener class name"}, new Object[] {listenerClassName});
  }

  public static String makeCouldNotMakeUrl(Object theObjectToBeAdded)
  {
    return "Could not make url" + describe(new String[] {"the object to be added"}, new Object[] {theObjectToBeAdded});
  }

  public static String makeCouldNotReadFromSource(Object name)
  {
    return "Could not read from source" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeCouldNotRetrieveFlowChartFromTheBackendError(Object flowChartPk)
  {
    return "Could not retrieve flow chart from the backend error" + describe(new String[] {"flow chart pk"}, new Object[] {flowChartPk});
  }

  public static String makeCouldNotRetrieveUpdateForRealTimeMonitor(Object e)
  {
    // Any throwable passed here appears as class name and message only.
    return "Could not retrieve update for real time monitor" + describe(new String[] {"e"}, new Object[] {e});
  }

  public static String makeCouldNotWriteToLogFile(Object actualFileName, Object message)
  {
    return "Could not write to log file" + describe(new String[] {"actual file name", "message"}, new Object[] {actualFileName, message});
  }

  public static String makeCouldNotWriteToTarget(Object name)
  {
    return "Could not write to target" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeCountMustBeGreaterThanOrEqualToZeroError()
  {
    return "Count must be greater than or equal to zero error.";
  }

  public static String makeCountOutOfRangeError(Object argumentCount)
  {
    return "Count out of range error" + describe(new String[] {"argument count"}, new Object[] {argumentCount});
  }

  public static String makeCountTooSmallError()
  {
    return "Count too small error.";
  }

  public static String makeCurrentNodeIsNotAnActionError(Object name)
  {
    return "Current node is not an action error" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeCurrentUserNotParticipant(Object bPTriggerName, Object username)
  {
    return "Current user not participant" + describe(new String[] {"b p trigger name", "username"}, new Object[] {bPTriggerName, username});
  }

  public static String makeDataSourceAutoCommitWarning()
  {
    return "Data source auto commit warning.";
  }

  public static String makeDataSourceDisableAutoCommitError(Object message)
  {
    return "Data source disable auto commit error" + describe(new String[] {"message"}, new Object[] {message});
  }

  public static String makeDateFormatterSyntaxError()
  {
    return "Date formatter syntax error.";
  }

  public static String makeDefaultErrorHandlerCloneMessage(Object e)
  {
    // e appears through its toString, class name and message only.
    return "Default error handler clone" + describe(new String[] {"e"}, new Object[] {e});
  }

  public static String makeDestinationIsNotNameSpace(Object destinationNamespace)
  {
    return "Destination is not name space" + describe(new String[] {"destination namespace"}, new Object[] {destinationNamespace});
  }

  public static String makeDestinationNameSpaceHasWildCard(Object destinationNamespace)
  {
    return "Destination name space has wild card" + describe(new String[] {"destination namespace"}, new Object[] {destinationNamespace});
  }

  public static String makeDisposedError()
  {
    return "Disposed error.";
  }

  public static String makeDoesNotImplementInterfaceError(Object factoryType, Object value2)
  {
    return "Does not implement interface error" + describe(new String[] {"factory type", "value2"}, new Object[] {factoryType, value2});
  }

  /**
   * Example: ("Engine", 1099) gives "Duplicate engine on same port (server name: Engine, registry
   * port: 1099)."
   */
  public static String makeDuplicateEngineOnSamePort(Object serverName, Object registryPort)
  {
    return "Duplicate engine on same port" + describe(new String[] {"server name", "registry port"}, new Object[] {serverName, registryPort});
  }

  public static String makeDuplicateNameError(Object name)
  {
    return "Duplicate name error" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeEmptyLineItemWhenRequired(Object nameToUseForErrorMessage)
  {
    return "Empty line item when required" + describe(new String[] {"name to use for error message"}, new Object[] {nameToUseForErrorMessage});
  }

  public static String makeEmptyVariableNameForVariableManagerPut()
  {
    return "Empty variable name for variable manager put.";
  }

  public static String makeEngineCouldNotBeCreatedError()
  {
    return "Engine could not be created error.";
  }

  public static String makeEngineDatabaseCommandsFailingError()
  {
    return "Engine database commands failing error.";
  }

  public static String makeEngineMainBlockedError()
  {
    return "Engine main blocked error.";
  }

  public static String makeEngineMainStoppedError()
  {
    return "Engine main stopped error.";
  }

  public static String makeEnginesHaveSameNameError()
  {
    return "Engines have same name error.";
  }

  public static String makeEngineSummaryLogMessage(Object value1)
  {
    return "Engine summary log" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeErrorReloadingPolicy()
  {
    return "Error reloading policy.";
  }

  public static String makeExpectedABlobOrByteArray(Object value1)
  {
    return "Expected a blob or byte array" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeExpressionsMustEvaluateToThreeValuedResult()
  {
    return "Expressions must evaluate to three valued result.";
  }

  public static String makeExternalParticipantNotParticipant(Object bPTriggerName, Object externalParticipant)
  {
    return "External participant not participant" + describe(new String[] {"b p trigger name", "external participant"}, new Object[] {bPTriggerName, externalParticipant});
  }

  public static String makeFactoryNotFoundError(Object factoryType)
  {
    return "Factory not found error" + describe(new String[] {"factory type"}, new Object[] {factoryType});
  }

  public static String makeFailedToFindGroupOrRoleError(Object value1, Object name)
  {
    return "Failed to find group or role error" + describe(new String[] {"value1", "name"}, new Object[] {value1, name});
  }

  public static String makeFileCriteriaNullError(Object value1, Object name)
  {
    return "File criteria null error" + describe(new String[] {"value1", "name"}, new Object[] {value1, name});
  }

  public static String makeFlowChartDoesNotExistError(Object flowChartNameWithoutGroup)
  {
    return "Flow chart does not exist error" + describe(new String[] {"flow chart name without group"}, new Object[] {flowChartNameWithoutGroup});
  }

  public static String makeFlowChartEndOfRunSetAndStartOfRunNotSet(Object endOfRunName)
  {
    return "Flow chart end of run set and start of run not set" + describe(new String[] {"end of run name"}, new Object[] {endOfRunName});
  }

  public static String makeFlowChartFailedVerify(Object name, Object name2, Object message)
  {
    return "Flow chart failed verify" + describe(new String[] {"name", "name2", "message"}, new Object[] {name, name2, message});
  }

  public static String makeFlowChartNameMustStartWithSlash()
  {
    return "Flow chart name must start with slash.";
  }

  public static String makeFlowChartNoStartActionError()
  {
    return "Flow chart no start action error.";
  }

  public static String makeFlowChartNotNamespaceError()
  {
    return "Flow chart not namespace error.";
  }

  public static String makeFlowChartStartOfRunSetAndEndOfRunNotSet(Object startOfRunName)
  {
    return "Flow chart start of run set and end of run not set" + describe(new String[] {"start of run name"}, new Object[] {startOfRunName});
  }

  public static String makeFlowChartTooManyEndRunError(Object endOfRunName)
  {
    return "Flow chart too many end run error" + describe(new String[] {"end of run name"}, new Object[] {endOfRunName});
  }

  public static String makeFlowChartTooManyStartRunError(Object startOfRunName)
  {
    return "Flow chart too many start run error" + describe(new String[] {"start of run name"}, new Object[] {startOfRunName});
  }

  public static String makeForceConnectionCloseMessage(Object name)
  {
    return "Force connection close" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeForLoopCreationError(Object value1)
  {
    return "For loop creation error" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeForLoopEndConditionError()
  {
    return "For loop end condition error.";
  }

  public static String makeForLoopInAnOrError()
  {
    return "For loop in an or error.";
  }

  public static String makeFormComponentCannotBeAddedToItself()
  {
    return "Form component cannot be added to itself.";
  }

  public static String makeFormComponentHasAlreadyBeenAddedToGroup()
  {
    return "Form component has already been added to group.";
  }

  public static String makeFormComponentHasNotBeenAddedToGroup()
  {
    return "Form component has not been added to group.";
  }

  public static String makeGetRawLoggersErrorForMultipleLoggers()
  {
    return "Get raw loggers error for multiple loggers.";
  }

  public static String makeGroupComponentMustHaveSubcomponents(Object id)
  {
    return "Group component must have subcomponents" + describe(new String[] {"id"}, new Object[] {id});
  }

  public static String makeGroupHasExpiredError()
  {
    return "Group has expired error.";
  }

  public static String makeGroupLockedByAnotherUser(Object groupname, Object lockHolder)
  {
    return "Group locked by another user" + describe(new String[] {"groupname", "lock holder"}, new Object[] {groupname, lockHolder});
  }

  public static String makeGroupNameIsReservedError(Object value1)
  {
    return "Group name is reserved error" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeGroupNeedsALabelIfGuarded()
  {
    return "Group needs a label if guarded.";
  }

  public static String makeHeartbeatLogMessage(Object value1)
  {
    return "Heartbeat log" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeHsqlVersionError(Object version)
  {
    return "Hsql version error" + describe(new String[] {"version"}, new Object[] {version});
  }

  public static String makeHttpShouldBeRecognizedProtocolError()
  {
    return "Http should be recognized protocol error.";
  }

  public static String makeIllegalAccessError(Object extensionFactoryClassNameStr)
  {
    return "Illegal access error" + describe(new String[] {"extension factory class name str"}, new Object[] {extensionFactoryClassNameStr});
  }

  public static String makeIllegalActionNameError(Object name)
  {
    return "Illegal action name error" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeIllegalBeanPropertyIndex(Object index, Object value2)
  {
    return "Illegal bean property index" + describe(new String[] {"index", "value2"}, new Object[] {index, value2});
  }

  /**
   * Example: ("minute", 0, 59, 75) gives "Illegal cron range (parameter name: minute, minimum: 0,
   * maximum: 59, value: 75)."
   */
  public static String makeIllegalCronRange(Object parameterName, Object minimum, Object maximum, Object value)
  {
    return "Illegal cron range" + describe(new String[] {"parameter name", "minimum", "maximum", "value"}, new Object[] {parameterName, minimum, maximum, value});
  }

  public static String makeIllegalCronStep()
  {
    return "Illegal cron step.";
  }

  /**
   * This overload and the next share one prefix. Only the labels show whether a date was given.
   */
  public static String makeIllegalDateSpecificationError(Object spec)
  {
    return "Illegal date specification error" + describe(new String[] {"spec"}, new Object[] {spec});
  }

  public static String makeIllegalDateSpecificationError(Object spec, Object date)
  {
    return "Illegal date specification error" + describe(new String[] {"spec", "date"}, new Object[] {spec, date});
  }

  public static String makeIllegalEnumerationError(Object enumeration, Object name)
  {
    return "Illegal enumeration error" + describe(new String[] {"enumeration", "name"}, new Object[] {enumeration, name});
  }

  public static String makeIllegalFormComponentName(Object id)
  {
    return "Illegal form component name" + describe(new String[] {"id"}, new Object[] {id});
  }

  public static String makeIllegalJobPriority(Object value1)
  {
    return "Illegal job priority" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeIllegallyDeletedAction(Object name, Object name2)
  {
    return "Illegally deleted action" + describe(new String[] {"name", "name2"}, new Object[] {name, name2});
  }

  public static String makeIllegallyModifiedActionClass(Object name)
  {
    return "Illegally modified action class" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeIllegallyModifiedFlowChartActionError()
  {
    return "Illegally modified flow chart action error.";
  }

  public static String makeIllegallyModifiedFlowsError()
  {
    return "Illegally modified flows error.";
  }

  public static String makeIllegalMessagePriorityError(Object obj)
  {
    return "Illegal message priority error" + describe(new String[] {"obj"}, new Object[] {obj});
  }

  public static String makeIllegalName(Object whatIsTheNameFor)
  {
    return "Illegal name" + describe(new String[] {"what is the name for"}, new Object[] {whatIsTheNameFor});
  }

  public static String makeIllegalNamespace()
  {
    return "Illegal namespace.";
  }

  public static String makeIllegalPkError(Object value1, Object value2)
  {
    return "Illegal pk error" + describe(new String[] {"value1", "value2"}, new Object[] {value1, value2});
  }

  public static String makeIllegalSet(Object name)
  {
    return "Illegal set" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeIllegalTimeZoneError(Object timeZone)
  {
    return "Illegal time zone error" + describe(new String[] {"time zone"}, new Object[] {timeZone});
  }

  /**
   * Shares its prefix with the two-value overload below. The text has only the key label.
   */
  public static String makeIllegalTypeRemap(Object key)
  {
    return "Illegal type remap" + describe(new String[] {"key"}, new Object[] {key});
  }

  public static String makeIllegalTypeRemap(Object key, Object value)
  {
    return "Illegal type remap" + describe(new String[] {"key", "value"}, new Object[] {key, value});
  }

  public static String makeIllegalValueInCronColumn(Object month, Object name)
  {
    return "Illegal value in cron column" + describe(new String[] {"month", "name"}, new Object[] {month, name});
  }

  public static String makeInstantiationError(Object extensionFactoryClassNameStr)
  {
    return "Instantiation error" + describe(new String[] {"extension factory class name str"}, new Object[] {extensionFactoryClassNameStr});
  }

  public static String makeInvalidConfirmationType(Object type)
  {
    return "Invalid confirmation type" + describe(new String[] {"type"}, new Object[] {type});
  }

  public static String makeInvalidCronColumnError(Object name)
  {
    return "Invalid cron column error" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeInvalidDatabaseType(Object value1)
  {
    return "Invalid database type" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeInvalidDateFormat()
  {
    return "Invalid date format.";
  }

  public static String makeInvalidFlowChartName(Object namespace)
  {
    return "Invalid flow chart name" + describe(new String[] {"namespace"}, new Object[] {namespace});
  }

  public static String makeInvalidFlowChartNamespaceEndsWithSlashOrHasWildcardCharacter(Object namespace)
  {
    return "Invalid flow chart namespace ends with slash or has wildcard character" + describe(new String[] {"namespace"}, new Object[] {namespace});
  }

  public static String makeInvalidLoggerType(Object error)
  {
    return "Invalid logger type" + describe(new String[] {"error"}, new Object[] {error});
  }

  public static String makeInvalidPattern(Object str)
  {
    return "Invalid pattern" + describe(new String[] {"str"}, new Object[] {str});
  }

  public static String makeInvalidRuntimeDataMapError(Object value1)
  {
    return "Invalid runtime data map error" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeInvalidRuntimeDataMapTargetName(Object name)
  {
    return "Invalid runtime data map target name" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeInvalidSteppingValueError(Object stepping)
  {
    return "Invalid stepping value error" + describe(new String[] {"stepping"}, new Object[] {stepping});
  }

  public static String makeInvalidSupervisor(Object rolename, Object groupname)
  {
    return "Invalid supervisor" + describe(new String[] {"rolename", "groupname"}, new Object[] {rolename, groupname});
  }

  public static String makeInvalidThreadError()
  {
    return "Invalid thread error.";
  }

  public static String makeInvalidTimeExpressionError(Object timeExpression)
  {
    return "Invalid time expression error" + describe(new String[] {"time expression"}, new Object[] {timeExpression});
  }

  public static String makeInvalidUseOfExternalLoggerTypes()
  {
    return "Invalid use of external logger types.";
  }

  public static String makeInvalidValue(Object column, Object month)
  {
    return "Invalid value" + describe(new String[] {"column", "month"}, new Object[] {column, month});
  }

  public static String makeIsImmutableError()
  {
    return "Is immutable error.";
  }

  public static String makeIsLoggableErrorForMultipleLoggers()
  {
    return "Is loggable error for multiple loggers.";
  }

  public static String makeIsLoggableWithTypeErrorForLoggers(Object type)
  {
    return "Is loggable with type error for loggers" + describe(new String[] {"type"}, new Object[] {type});
  }

  public static String makeJ2seSessionError()
  {
    return "J2se session error.";
  }

  public static String makeJbossAndJGroupDependentFilesAreNotAvailable()
  {
    return "Jboss and j group dependent files are not available.";
  }

  public static String makeJmsConnectionFactoryNotSet()
  {
    return "Jms connection factory not set.";
  }

  public static String makeJmsDoesNotHaveAPublisher()
  {
    return "Jms does not have a publisher.";
  }

  public static String makeJmsInboundMustHaveQueueOrTopicSet()
  {
    return "Jms inbound must have queue or topic set.";
  }

  public static String makeJoinExpressionCannotBeEmpty()
  {
    return "Join expression cannot be empty.";
  }

  public static String makeJoinTimeoutExpressionLowerThanPollingDelay(Object maximumWaitTimeExpression, Object pollingDelayTimeExpression)
  {
    // Example: ("+1s", "+5s") gives "Join timeout expression lower than polling delay (maximum
    // wait time expression: +1s, polling delay time expression: +5s)."
    return "Join timeout expression lower than polling delay" + describe(new String[] {"maximum wait time expression", "polling delay time expression"}, new Object[] {maximumWaitTimeExpression, pollingDelayTimeExpression});
  }

  public static String makeJVMVersionNotSupportedError(Object supportedJvmsString)
  {
    return "Jvm version not supported error" + describe(new String[] {"supported jvms string"}, new Object[] {supportedJvmsString});
  }

  public static String makeLeadingOperandOfInMustBeAStringLiteralOrAIdentifier()
  {
    return "Leading operand of in must be a string literal or a identifier.";
  }

  /**
   * A throwable passed as e appears as its class name and message.
   */
  public static String makeLikelyOutdatedFlowChartError(Object e)
  {
    return "Likely outdated flow chart error" + describe(new String[] {"e"}, new Object[] {e});
  }

  public static String makeLineItemCannotHaveGroupsOrLineItems()
  {
    return "Line item cannot have groups or line items.";
  }

  public static String makeListenerSignatureIncorrect(Object sig)
  {
    return "Listener signature incorrect" + describe(new String[] {"sig"}, new Object[] {sig});
  }

  public static String makeListenerSignatureNullOrBlankError()
  {
    return "Listener signature null or blank error.";
  }

  public static String makeLoadedUsingContextClassLoaderInformationMessage()
  {
    return "Loaded using context class loader information.";
  }

  public static String makeLoadedUsingCurrentClassLoaderInformationMessage()
  {
    return "Loaded using current class loader information.";
  }

  public static String makeLocalEngineOnly()
  {
    return "Local engine only.";
  }

  public static String makeLogoutError()
  {
    return "Logout error.";
  }

  public static String makeLogoutWithoutLogin()
  {
    return "Logout without login.";
  }

  public static String makeMaximumYearError()
  {
    return "Maximum year error.";
  }

  public static String makeMaxMessagesError(Object maxMessages)
  {
    return "Max messages error" + describe(new String[] {"max messages"}, new Object[] {maxMessages});
  }

  public static String makeMessageIteratorAlreadyClosedError()
  {
    return "Message iterator already closed error.";
  }

  public static String makeMessageSelectorCannotBeEmpty()
  {
    return "Message selector cannot be empty.";
  }

  public static String makeMinimumYearError()
  {
    return "Minimum year error.";
  }

  public static String makeModifiedFtpUrlForProxy()
  {
    return "Modified ftp url for proxy.";
  }

  public static String makeMultipleErrorFlowsError()
  {
    return "Multiple error flows error.";
  }

  public static String makeMultipleSecureEnginesInSaveJVMWithSameName()
  {
    return "Multiple secure engines in save jvm with same name.";
  }

  public static String makeNamespaceMustEndWithSlash()
  {
    return "Namespace must end with slash.";
  }

  public static String makeNamespaceMustStartWithSlash()
  {
    return "Namespace must start with slash.";
  }

  public static String makeNeedMoreCronSlicesForOr()
  {
    return "Need more cron slices for or.";
  }

  public static String makeNegativeNumberError(Object name)
  {
    return "Negative number error" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeNegativeTimeExpressionError(Object businessIntervalName)
  {
    return "Negative time expression error" + describe(new String[] {"business interval name"}, new Object[] {businessIntervalName});
  }

  public static String makeNetworkCacheTimedOut(Object exception)
  {
    // An exception passed here is shown through its toString, without a trace.
    return "Network cache timed out" + describe(new String[] {"exception"}, new Object[] {exception});
  }

  public static String makeNextWasNotCalled()
  {
    return "Next was not called.";
  }

  public static String makeNoConnectionForRmi()
  {
    return "No connection for rmi.";
  }

  public static String makeNoFilesFoundForPathOnHost(Object path, Object hostname)
  {
    return "No files found for path on host" + describe(new String[] {"path", "hostname"}, new Object[] {path, hostname});
  }

  public static String makeNoGroupLockHeld()
  {
    return "No group lock held.";
  }

  public static String makeNoMoreResultsError()
  {
    return "No more results error.";
  }

  public static String makeNonNullMessageDefWitNullPublisher()
  {
    return "Non null message def wit null publisher.";
  }

  public static String makeNoPublicFieldsCloneableError(Object name)
  {
    return "No public fields cloneable error" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeNoPublicFieldsError(Object name)
  {
    return "No public fields error" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeNoRoleLockHeld()
  {
    return "No role lock held.";
  }

  public static String makeNoRunAsUserSpecified(Object flowChartName)
  {
    return "No run as user specified" + describe(new String[] {"flow chart name"}, new Object[] {flowChartName});
  }

  public static String makeNoSuchActionError(Object permName, Object action, Object value3)
  {
    return "No such action error" + describe(new String[] {"perm name", "action", "value3"}, new Object[] {permName, action, value3});
  }

  public static String makeNotAChoiceError(Object nonFormComponentType, Object value2, Object value3)
  {
    return "Not a choice error" + describe(new String[] {"non form component type", "value2", "value3"}, new Object[] {nonFormComponentType, value2, value3});
  }

  public static String makeNotAFluxPermission(Object name)
  {
    return "Not an engine permission" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeNotAStringStringMapError(Object value1)
  {
    return "Not a string string map error" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeNotLoggedInError()
  {
    return "Not logged in error.";
  }

  public static String makeNotSupportedError()
  {
    return "Not supported error.";
  }

  public static String makeNoUserLockHeld()
  {
    return "No user lock held.";
  }

  public static String makeNullConcurrencyThrottleAtRoot()
  {
    return "Null concurrency throttle at root.";
  }

  public static String makeNullError(Object name)
  {
    return "Null error" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeNullMessageDefWithNonNullPublisher()
  {
    return "Null message def with non null publisher.";
  }

  /**
   * Example: ("JAVA_ACTION") gives "Null or empty error (name: JAVA_ACTION)."
   */
  public static String makeNullOrEmptyError(Object name)
  {
    return "Null or empty error" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeNullPreparedStatementError(Object sql)
  {
    return "Null prepared statement error" + describe(new String[] {"sql"}, new Object[] {sql});
  }

  public static String makeOldAndNewNamesAreSame(Object value1)
  {
    return "Old and new names are same" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeOldAndNewNamespacesAreSame()
  {
    return "Old and new namespaces are same.";
  }

  public static String makeOracleDoesNotSupportAutoIncrement()
  {
    return "Oracle does not support auto increment.";
  }

  public static String makeOrInAForLoopError()
  {
    return "Or in a for loop error.";
  }

  public static String makeOutdatedFlowChartError(Object name)
  {
    return "Outdated flow chart error" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeOwnerDoesNotExistInGroup(Object owner, Object name, Object groupName)
  {
    return "Owner does not exist in group" + describe(new String[] {"owner", "name", "group name"}, new Object[] {owner, name, groupName});
  }

  public static String makeParameterMapMustHaveFlowChartTriggerNameAndExternalParticipant(Object value1, Object value2, Object value3)
  {
    return "Parameter map must have flow chart trigger name and external participant" + describe(new String[] {"value1", "value2", "value3"}, new Object[] {value1, value2, value3});
  }

  public static String makeParticipantDoesNotExistInGroup(Object participant, Object name, Object groupName)
  {
    return "Participant does not exist in group" + describe(new String[] {"participant", "name", "group name"}, new Object[] {participant, name, groupName});
  }

  public static String makeParticipantIsNotAString(Object name, Object external)
  {
    return "Participant is not a string" + describe(new String[] {"name", "external"}, new Object[] {name, external});
  }

  public static String makePreviousTransactionIsFinishing(Object transactionStatus)
  {
    return "Previous transaction is finishing" + describe(new String[] {"transaction status"}, new Object[] {transactionStatus});
  }

  public static String makePropertyMustEvaluateToABooleanInThisContext(Object selector)
  {
    return "Property must evaluate to a boolean in this context" + describe(new String[] {"selector"}, new Object[] {selector});
  }

  public static String makePublisherDoesNotExists(Object oldName)
  {
    return "Publisher does not exists" + describe(new String[] {"old name"}, new Object[] {oldName});
  }

  /**
   * Without a name the text is "Publisher in use." with no parentheses. With a name, the overload
   * below adds " (name: ...)".
   */
  public static String makePublisherInUse()
  {
    return "Publisher in use.";
  }

  public static String makePublisherInUse(Object name)
  {
    return "Publisher in use" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makePublishingStylesMustMatch()
  {
    return "Publishing styles must match.";
  }

  public static String makeReadCommittSnapShotDisabled(Object databaseName)
  {
    return "Read committ snap shot disabled" + describe(new String[] {"database name"}, new Object[] {databaseName});
  }

  public static String makeRepositoryElementIsNotABusinessProcess()
  {
    return "Repository element is not a business process.";
  }

  public static String makeRepositoryElementIsNotAFlowChart()
  {
    return "Repository element is not a flow chart.";
  }

  public static String makeRequiredCheckListDataMissing(Object id)
  {
    return "Required check list data missing" + describe(new String[] {"id"}, new Object[] {id});
  }

  public static String makeRequiredDataMissing(Object nameToUseForErrorMessage)
  {
    return "Required data missing" + describe(new String[] {"name to use for error message"}, new Object[] {nameToUseForErrorMessage});
  }

  public static String makeReservedPropertyAtRootCannotBeRemoved(Object value1)
  {
    return "Reserved property at root cannot be removed" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeRetrievingFlowChartError(Object flowChartPk)
  {
    return "Retrieving flow chart error" + describe(new String[] {"flow chart pk"}, new Object[] {flowChartPk});
  }

  public static String makeRmiAndSecurityEnabledError()
  {
    return "Rmi and security enabled error.";
  }

  public static String makeRoleCannotBeAdded(Object role)
  {
    return "Role cannot be added" + describe(new String[] {"role"}, new Object[] {role});
  }

  public static String makeRoleCannotBeNull()
  {
    return "Role cannot be null.";
  }

  public static String makeRoleDoesNotExist(Object filteredRoleName)
  {
    return "Role does not exist" + describe(new String[] {"filtered role name"}, new Object[] {filteredRoleName});
  }

  public static String makeRoleLockedByAnotherUser(Object holdeeId, Object existingLockHolder)
  {
    return "Role locked by another user" + describe(new String[] {"holdee id", "existing lock holder"}, new Object[] {holdeeId, existingLockHolder});
  }

  public static String makeRoleNotPresent(Object roleName)
  {
    return "Role not present" + describe(new String[] {"role name"}, new Object[] {roleName});
  }

  public static String makeRunAsUserDoesNotExist(Object username)
  {
    return "Run as user does not exist" + describe(new String[] {"username"}, new Object[] {username});
  }

  public static String makeRunAsUserNotFound(Object flowChartName, Object username)
  {
    return "Run as user not found" + describe(new String[] {"flow chart name", "username"}, new Object[] {flowChartName, username});
  }

  /**
   * The one-value and two-value overloads share a prefix. Only the labels tell them apart.
   */
  public static String makeRunHistoryUpdateError(Object namespace)
  {
    return "Run history update error" + describe(new String[] {"namespace"}, new Object[] {namespace});
  }

  public static String makeRunHistoryUpdateError(Object flowChartName, Object actionOrTriggerName)
  {
    return "Run history update error" + describe(new String[] {"flow chart name", "action or trigger name"}, new Object[] {flowChartName, actionOrTriggerName});
  }

  public static String makeRuntimeConfigurationDefaultErrorHandlerError(Object name)
  {
    return "Runtime configuration default error handler error" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeRuntimeConfigurationDefaultErrorHandlerLoadingError(Object urlPath)
  {
    return "Runtime configuration default error handler loading error" + describe(new String[] {"url path"}, new Object[] {urlPath});
  }

  public static String makeRuntimeConfigurationLoadingError(Object file)
  {
    return "Runtime configuration loading error" + describe(new String[] {"file"}, new Object[] {file});
  }

  public static String makeRuntimeConfigurationSourceNameError(Object name)
  {
    return "Runtime configuration source name error" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeRuntimeConfigurationUnqualifiedNameError(Object value1)
  {
    return "Runtime configuration unqualified name error" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeRuntimeSealUpdateFailed(Object flowChartName, Object flowChartPk)
  {
    return "Runtime seal update failed" + describe(new String[] {"flow chart name", "flow chart pk"}, new Object[] {flowChartName, flowChartPk});
  }

  public static String makeRuntimeSecurityViolation()
  {
    return "Runtime security violation.";
  }

  public static String makeSecureFtpURLNotSupported()
  {
    return "Secure ftp url not supported.";
  }

  public static String makeSecurityMustBeEnabledForThisMethodError(Object value1)
  {
    return "Security must be enabled for this method error" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeSecurityNotEnabled()
  {
    return "Security not enabled.";
  }

  public static String makeSeedError(Object value1)
  {
    return "Seed error" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeSettingNonRootRuntimeConfigNode()
  {
    return "Setting non root runtime config node.";
  }

  /**
   * A null value in the overload below still prints the parentheses, as " (value1: null)."
   */
  public static String makeShouldNotOccurError()
  {
    return "Should not occur error.";
  }

  public static String makeShouldNotOccurError(Object value1)
  {
    return "Should not occur error" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeSignalConditionParseError()
  {
    return "Signal condition parse error.";
  }

  public static String makeSourceAndTargetPublisherNameAreEqual(Object newName)
  {
    return "Source and target publisher name are equal" + describe(new String[] {"new name"}, new Object[] {newName});
  }

  public static String makeSourceDoesNotExist(Object value1, Object oldName)
  {
    return "Source does not exist" + describe(new String[] {"value1", "old name"}, new Object[] {value1, oldName});
  }

  public static String makeSourceNameSpaceHasWildCard(Object sourceNamespace)
  {
    return "Source name space has wild card" + describe(new String[] {"source namespace"}, new Object[] {sourceNamespace});
  }

  public static String makeSpecifiedActionNotABusinessProcessTrigger(Object bPTriggerName)
  {
    return "Specified action not a business process trigger" + describe(new String[] {"b p trigger name"}, new Object[] {bPTriggerName});
  }

  public static String makeSpecifiedBpTriggerIsNotCurrentAction(Object bPTriggerName)
  {
    return "Specified bp trigger is not current action" + describe(new String[] {"b p trigger name"}, new Object[] {bPTriggerName});
  }

  public static String makeSqlUpdateError(Object value1, Object rows)
  {
    // Example: ("UPDATE T", 0) gives "Sql update error (value1: UPDATE T, rows: 0)."
    return "Sql update error" + describe(new String[] {"value1", "rows"}, new Object[] {value1, rows});
  }

  public static String makeSqlWrongType(Object type, Object value2)
  {
    return "Sql wrong type" + describe(new String[] {"type", "value2"}, new Object[] {type, value2});
  }

  public static String makeStartOfRunNotAvailable()
  {
    return "Start of run not available.";
  }

  public static String makeStaticTextComponentMustHaveText(Object id)
  {
    return "Static text component must have text" + describe(new String[] {"id"}, new Object[] {id});
  }

  public static String makeStringComparisonError()
  {
    return "String comparison error.";
  }

  public static String makeTableCreateError(Object name, Object sql)
  {
    return "Table create error" + describe(new String[] {"name", "sql"}, new Object[] {name, sql});
  }

  public static String makeTableUpdateError(Object sql, Object value2, Object rows)
  {
    // Example: ("UPDATE T", "k", 2) gives "Table update error (sql: UPDATE T, value2: k, rows:
    // 2)."
    return "Table update error" + describe(new String[] {"sql", "value2", "rows"}, new Object[] {sql, value2, rows});
  }

  public static String makeTableValidateError(Object name)
  {
    return "Table validate error" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeTargetAlreadyExists(Object value1, Object newName)
  {
    return "Target already exists" + describe(new String[] {"value1", "new name"}, new Object[] {value1, newName});
  }

  public static String makeTickOrQuoteInTypeName(Object name)
  {
    return "Tick or quote in type name" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeTimeExpressionCannotBeEmpty()
  {
    return "Time expression cannot be empty.";
  }

  public static String makeTimeExpressionDoesNotEnsureProgress(Object timeExpression)
  {
    return "Time expression does not ensure progress" + describe(new String[] {"time expression"}, new Object[] {timeExpression});
  }

  public static String makeTimeFormatError(Object timestamp)
  {
    return "Time format error" + describe(new String[] {"timestamp"}, new Object[] {timestamp});
  }

  public static String makeTooManyInstancesError()
  {
    return "Too many instances error.";
  }

  public static String makeTransientSourceWarning(Object name)
  {
    return "Transient source warning" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeTryingToAcquireSecondGroupLock()
  {
    return "Trying to acquire second group lock.";
  }

  public static String makeTryingToAcquireSecondUserOrRoleLock()
  {
    return "Trying to acquire second user or role lock.";
  }

  public static String makeTypeNotAllowedInRuntimeMessageMap()
  {
    return "Type not allowed in runtime message map.";
  }

  public static String makeUnableToAccessPropertyMessage(Object name, Object message)
  {
    return "Unable to access property" + describe(new String[] {"name", "message"}, new Object[] {name, message});
  }

  public static String makeUnableToAddRepositoryFlowChart(Object newNamespace)
  {
    return "Unable to add repository flow chart" + describe(new String[] {"new namespace"}, new Object[] {newNamespace});
  }

  public static String makeUnableToCalculateRunHistoryAverage(Object flowChartName, Object value2)
  {
    return "Unable to calculate run history average" + describe(new String[] {"flow chart name", "value2"}, new Object[] {flowChartName, value2});
  }

  public static String makeUnableToDecodeVariable(Object url, Object message)
  {
    return "Unable to decode variable" + describe(new String[] {"url", "message"}, new Object[] {url, message});
  }

  public static String makeUnableToEncodeVariable(Object elementString, Object message)
  {
    return "Unable to encode variable" + describe(new String[] {"element string", "message"}, new Object[] {elementString, message});
  }

  public static String makeUnableToExecuteWorkOnAgent()
  {
    return "Unable to execute work on agent.";
  }

  public static String makeUnableToListDirectory(Object path)
  {
    return "Unable to list directory" + describe(new String[] {"path"}, new Object[] {path});
  }

  public static String makeUnableToListFilesAndDirectories(Object value1)
  {
    return "Unable to list files and directories" + describe(new String[] {"value1"}, new Object[] {value1});
  }

  public static String makeUnableToLoadClassError(Object className)
  {
    return "Unable to load class error" + describe(new String[] {"class name"}, new Object[] {className});
  }

  public static String makeUnableToParseFlowChartXmlError(Object namespace)
  {
    return "Unable to parse flow chart xml error" + describe(new String[] {"namespace"}, new Object[] {namespace});
  }

  public static String makeUnableToRenameRepositoryFlowChart(Object sourceNamespace, Object destinationNamespace)
  {
    return "Unable to rename repository flow chart" + describe(new String[] {"source namespace", "destination namespace"}, new Object[] {sourceNamespace, destinationNamespace});
  }

  /**
   * Without a flow chart name the sentence ends at the period. The overload below adds the name in
   * parentheses.
   */
  public static String makeUnableToRetrieveFlowChartFromDatabase()
  {
    return "Unable to retrieve flow chart from database.";
  }

  public static String makeUnableToRetrieveFlowChartFromDatabase(Object flowChartName)
  {
    return "Unable to retrieve flow chart from database" + describe(new String[] {"flow chart name"}, new Object[] {flowChartName});
  }

  /**
   * The two-value and three-value overloads share a prefix. The three-value one adds a "name2"
   * label between name and message.
   */
  public static String makeUnableToSubstituteVariableMessage(Object name, Object message)
  {
    return "Unable to substitute variable" + describe(new String[] {"name", "message"}, new Object[] {name, message});
  }

  public static String makeUnableToSubstituteVariableMessage(Object name, Object name2, Object message)
  {
    return "Unable to substitute variable" + describe(new String[] {"name", "name2", "message"}, new Object[] {name, name2, message});
  }

  public static String makeUnknownFile()
  {
    return "Unknown file.";
  }

  public static String makeUnmatchingParenthesisOnTimeExpression()
  {
    return "Unmatching parenthesis on time expression.";
  }

  public static String makeUnrecognizedAgent(Object host, Object registryPort, Object registryBindName)
  {
    return "Unrecognized agent" + describe(new String[] {"host", "registry port", "registry bind name"}, new Object[] {host, registryPort, registryBindName});
  }

  public static String makeUnsupportedClassForVariableSubstitutionError(Object variableToReplaceWith, Object name)
  {
    return "Unsupported class for variable substitution error" + describe(new String[] {"variable to replace with", "name"}, new Object[] {variableToReplaceWith, name});
  }

  /**
   * Example: (10, 5) gives "Upper bound cannot be less than lower bound (lower bound: 10, upper
   * bound: 5)."
   */
  public static String makeUpperBoundCannotBeLessThanLowerBound(Object lowerBound, Object upperBound)
  {
    return "Upper bound cannot be less than lower bound" + describe(new String[] {"lower bound", "upper bound"}, new Object[] {lowerBound, upperBound});
  }

  public static String makeURLProtocolHandlersNotRegistered()
  {
    return "Url protocol handlers not registered.";
  }

  public static String makeUserCannnotBeAdded(Object user)
  {
    return "User cannnot be added" + describe(new String[] {"user"}, new Object[] {user});
  }

  public static String makeUserCannotBeNull()
  {
    return "User cannot be null.";
  }

  public static String makeUserDoesNotBelongToRoleError(Object role)
  {
    return "User does not belong to role error" + describe(new String[] {"role"}, new Object[] {role});
  }

  public static String makeUserDoesNotExist(Object username)
  {
    return "User does not exist" + describe(new String[] {"username"}, new Object[] {username});
  }

  public static String makeUserDoesNotExistInExpectedGroup(Object name, Object groupname)
  {
    return "User does not exist in expected group" + describe(new String[] {"name", "groupname"}, new Object[] {name, groupname});
  }

  public static String makeUserLockedByAnotherUser(Object holdeeId, Object existingLockHolder)
  {
    return "User locked by another user" + describe(new String[] {"holdee id", "existing lock holder"}, new Object[] {holdeeId, existingLockHolder});
  }

  public static String makeUserOrRoleDoesNotExist(Object name)
  {
    return "User or role does not exist" + describe(new String[] {"name"}, new Object[] {name});
  }

  public static String makeValidCronDayNotFound(Object cronString, Object time)
  {
    // time is printed through its toString, so the text depends on the class of the object passed.
    return "Valid cron day not found" + describe(new String[] {"cron string", "time"}, new Object[] {cronString, time});
  }

  public static String makeVariableSubstitutionNotSupported()
  {
    return "Variable substitution not supported.";
  }

  public static String makeWrongConstructorForActionError(Object actionClass)
  {
    return "Wrong constructor for action error" + describe(new String[] {"action class"}, new Object[] {actionClass});
  }

  public static String makeWrongRemoteType(Object targetType, Object value2)
  {
    return "Wrong remote type" + describe(new String[] {"target type", "value2"}, new Object[] {targetType, value2});
  }

  public static String makeInvalidExceptionCondition(Object condition)
  {
    return "Invalid exception condition" + describe(new String[] {"condition"}, new Object[] {condition});
  }

  public static String makeEngineTableAccessError(Object table)
  {
    // The only prefix written as a full clause rather than from the method name. The table still
    // follows in parentheses, as in the other messages.
    return "The engine's own tables can't be used through this connection" + describe(new String[] {"table"}, new Object[] {table});
  }


  public static String makeThrottleParseError(Object expression, Object found, Object position)
  {
    // position is an Object, so a primitive int from the caller is boxed. Example: ("a+", "+", 2)
    // gives "Throttle parse error (expression: a+, found: +, position: 2)."
    return "Throttle parse error" + describe(new String[] {"expression", "found", "position"}, new Object[] {expression, found, position});
  }

  public static String makeJoinExpressionParseError(Object expression, Object position)
  {
    // Example: ("a &", 3) gives "Join expression parse error (expression: a &, position: 3)."
    return "Join expression parse error" + describe(new String[] {"expression", "position"}, new Object[] {expression, position});
  }
  public static String makeUnknownScriptingLanguage(Object language)
  {
    // Example: ("lua") gives "Unknown scripting language (language: lua)."
    return "Unknown scripting language" + describe(new String[] {"language"}, new Object[] {language});
  }
}
