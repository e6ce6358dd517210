package prisato;

import flux.bpm.FormResponseStyle;

/**
 * Creates error messages.
 */
public class ActionError {

    /**
     * Makes a cleanup after an operation error.
     * @param host
     * @return The error message.
     */
    public static String makeCleanupAfterOperationError(final String host) {
        // String concatenation prints a null argument as "null", so these builders accept null
        // except where they call a method on it. There is no space after "host class :", e.g.
        // "host class :Ftp".
        return "Error occurs when trying to perform cleanup after operation for "
            + "host class :"
            + host
            + ". This error may be generated when it has difficulty "
            + "closing input/output stream.";
    }


    /**
     * Returns the Business Calendar / Business Interval conflict error message.
     * @return the error message.
     */
    public static String makeBusinessCalendarIntervalConflictError() {
        return "You cannot use both a BusinessCalendar and a BusinessInterval. "
            + "Use a BusinessInterval by itself. BusinessCalendar is deprecated.";
    }


    /**
     * Returns the error message when the could not rename file error occurred.
     * @param sourceFileName The source file name.
     * @param targetFileName The target file name.
     * @return the error message.
     */
    public static String makeCouldNotRenameFileError(
        final String sourceFileName,
        final String targetFileName) {
        // Quotes around both names keep leading and trailing spaces visible.
        return "Could not rename \""
            + sourceFileName
            + "\" to \""
            + targetFileName
            + "\".";
    }


    /**
     * Returns the error message when creating directories.
     * @param targetDir
     * @param originalErrorMessage
     * @return the error message.
     */
    public static String makeCreateDirsError(
        final String targetDir,
        final String originalErrorMessage) {
        // Unlike the other builders, this text starts with "WARNING:" and passes the caller's
        // original message through unchanged.
        return "WARNING: Could not create directory "
            + targetDir
            + ". Original error message : "
            + originalErrorMessage;
    }


    /**
     * Returns the error message for not being able to create a file.
     * @param targetFileName The target file name.
     * @return the error message.
     */
    public static String makeCreateFileError(final String targetFileName) {
        return "Could not create file " + targetFileName + ".";
    }


    /**
     * Returns the error message for database corruption.
     * @param actionName The action name.
     * @return The error message.
     */
    public static String makeDatabaseCorruption(final String actionName) {
        return "Data for action " + actionName + " has been corrupted in the database.";
    }


    /**
     * Returns the error message for a file error.
     * @param actionName The name of the action.
     * @param totalErrors The total errors.
     * @return The error message.
     */
    public static String makeFileActionError(
        final String actionName,
        final long totalErrors) {
        // totalErrors is a long printed in decimal: "The file action "Copy" failed on 3 individual
        // file operations."
        return "The file action \""
            + actionName
            + "\" failed on "
            + totalErrors
            + " individual file operations.";
    }


    /**
     * Gets the make file delimitm error message.
     * @param actionName The action name.
     * @return The error message.
     */
    public static String makeFileDelimitmError(final String actionName) {
        return "Could not delimit the file \"" + actionName + "\".";
    }


    /**
     * Gets the make file copy error message.
     * @param sourceFileName The source file name.
     * @param targetFileName The target file name.
     * @return The error message.
     */
    public static String makeFileCopyError(
        final String sourceFileName,
        final String targetFileName) {
        return "Could not copy file "
            + sourceFileName
            + " to "
            + targetFileName
            + "."
            + " Double check your file sources/targets and make "
            + "sure that you are "
            + "not copying a folder to a file.";
    }


    /**
     * Returns the error message "Could not rename file to".
     * @param sourceFileName The source file name.
     * @param targetFileName The target file name.
     * @return the error message.
     */
    public static String makeFileRenameToError(
        final String sourceFileName,
        final String targetFileName) {
        // Same meaning as makeCouldNotRenameFileError, but without quotes around the names.
        return "Could not rename file "
            + sourceFileName
            + " to "
            + targetFileName
            + ".";
    }


    /**
     * Gets the make file delete error message.
     * @param actionName The action name.
     * @return The error message.
     */
    public static String makeFileDeleteError(final String actionName) {
        return "Could not delete file "
            + actionName
            + ".  Make sure the file is not read only or held onto by "
            + "another process.";
    }


    /**
     * Returns an error saying that the file set is not setup correctly.
     * @return the error message.
     */
    public static String makeFileSetError() {
        return "To use a file action, at least one FileCriteria must be added.";
    }


    /**
     * Returns the illegal variable error message.
     * @param actionName The action name.
     * @param varName The variable name.
     * @return the error message.
     */
    public static String makeIllegalVariableName(
        final String actionName,
        final String varName) {
        return actionName
            + " uses the name \""
            + varName
            + "\" for storing its status information. Use another name "
            + "for the variable";
    }


    /**
     * Returns the error message for a FTP connection error.
     * @param host
     * @param port
     * @return the error message.
     */
    public static String makeFTPConnectionError(
        final String host,
        final int port) {
        // The port prints as a plain decimal number: "Could not connect to FTP server host with
        // port 21. ..."
        return "Could not connect to FTP server "
            + host
            + " with port "
            + port
            + ". "
            + "Double check your hostname and port number.";
    }


    /**
     * Returns the error message for an invalid value.
     * @param variableName The variable name.
     * @param value The value.
     * @return The error message.
     */
    public static String makeInvalidValueError(
        final String variableName,
        final String value) {
        return "Invalid value \""
            + value
            + "\" specified for variable \""
            + variableName
            + "\".";
    }


    /**
     * Returns the FTP login error message.
     * @param host
     * @return the error message.
     */
    public static String makeFTPLoginError(final String host) {
        return "Could not login to FTP server " + host + ". Check your username "
            + "and password.";
    }


    /**
     * Returns the error message for an FTP disconnection.
     * @param host The host name.
     * @return the error message.
     */
    public static String makeFTPDisconnectionError(final String host) {
        return "Could not disconnect from FTP server "
            + host
            + ".";
    }


    /**
     * Returns the null or empty error message.
     * @param whatIsItSupposedToBe What property was expected to be not null
     * or empty.
     * @return the error message.
     */
    public static String makeNullOrEmptyError(final String whatIsItSupposedToBe) {
        // makeNullOrEmptyError("flow chart") gives: Expected "flow chart" to be non-null or
        // non-empty, but it was null or empty.
        return "Expected \""
            + whatIsItSupposedToBe
            + "\" to be non-null or non-empty, but it was null or empty.";
    }


    /**
     * Returns the rename error.
     * @param temporaryFullyQualifiedFileToRenameFrom
     * @param fullyQualifiedFileToRenameTo
     * @return the error message.
     */
    public static String makeRenameError(
        final String temporaryFullyQualifiedFileToRenameFrom,
        final String fullyQualifiedFileToRenameTo) {
        // Both paths are quoted and printed exactly as given.
        return "Could not rename the temporary file \""
            + temporaryFullyQualifiedFileToRenameFrom
            + "\" to the file \""
            + fullyQualifiedFileToRenameTo
            + "\".";
    }


    /**
     * Returns an error message about how the Time Expression is not positive.
     * @param timeExpression
     * @return the error message.
     */
    public static String makeTimeExpressionNotPositiveError(
        final String timeExpression) {
        return "The Time Expression \""
            + timeExpression
            + "\" is not positive. That is, it goes"
            + " backwards in time. It must be positive. For example, \"+3m\" is a"
            + " positive Time Expression that represents three minutes.";
    }


    /**
     * Returns an error message about there is no file matching
     * a pattern specified in the zip file(s).
     * @param pattern file name pattern.
     * @param zipfile zip filename(s)
     * @return the error message
     */
    public static String makeZipStreamError(
        final String pattern,
        final String zipfile) {

        // Neither the pattern nor the zip file name is quoted.
        return pattern + " does not exsist in zip file " + zipfile;
    }


    /**
     * Returns an error message about some listener used is not implemented.
     * @param listenerName
     * @param listenerInterfaceName
     * @return the error message
     */
    public static String makeListenerNotImplementedError(
        final String listenerName,
        final String listenerInterfaceName) {
        // Lists three possible causes; makeListenerError below drops the interface cause because
        // no interface name is given.
        return "The listener class \""
            + listenerName
            + "\" (a) does not implement the \""
            + listenerInterfaceName
            + "\" interface, "
            + "(b) does not have a public default constructor, "
            + "or (c) could not be instantiated.";
    }


    /**
     * Returns an error message about some listener used is not instantiatable.
     * @param listenerName
     * @return the error message
     */
    public static String makeListenerError(final String listenerName) {
        return "The listener class \""
            + listenerName
            + "\""
            + " does not have a public default constructor, "
            + "or could not be instantiated.";
    }


    /**
     * Returns an error message about some class not having a public default
     * constructor.
     * @param className
     * @return error message.
     */
    public static String makeNoDefaultConstructorError(final String className) {

        return "The class \""
            + className
            + "\""
            + " does not have a public default constructor"
            + " or could not be instantiated.";
    }


    /**
     * Returns an error about an unsupported API call.
     * @param className
     * @param methodName
     * @return a not supported error message.
     */
    public static String makeUnsupportedApiCall(
        final String className,
        final String methodName) {
        // No quotes or spacing are added; the text reads "Cls.method is not supported yet."
        return className + "." + methodName + " is not supported yet.";
    }


    /**
     * Returns an error message about listener and method signature being
     * required.
     * @param className
     * @return the error message.
     */
    public static String makeListenerAndSigError(final String className) {
        // The class name appears twice, once before each setter name, e.g. "Foo.setListener()".
        return "A listener and a method signature are required. You must "
            + "set a listener using "
            + className
            + ".setListener()"
            + " and a method signature using "
            + className
            + ".setListenerSignature()"
            + ".";
    }


    /**
     * Returns an error message about a listener is required.
     * @param className
     * @return the error message.
     */
    public static String makeListenerMissingError(final String className) {

        return "A listener is required. You must " +
            "set a listener using " + className + ".setListener().";
    }


    /**
     * Returns an error message about a bad signature.
     * @param signature
     * @return the error message.
     */
    public static String makeBadSignatureError(final String signature) {
        return "The method signature \"" + signature + "\" is invalid.";
    }


    /**
     * Returns an error message about an invalid argument index.
     * @param index The index that was invalid.
     * @param actualNumberOfArguments The actual number of arguments.
     * @return The error message.
     */
    public static String makeInvalidArgumentIndex(
        final int index,
        final int actualNumberOfArguments) {
        // Only builds text; nothing here checks the index. With index 5 and 3 arguments: "Invalid
        // argument index 5 ... less than 3."
        return "Invalid argument index " + index + " used to retrieve a "
            + "method argument. The index must be greater than 0 and "
            + "less than " + actualNumberOfArguments + ".";
    }


    /**
     * Returns an error message about an invalid EJB Home method.
     * @param signature
     * @return the error message.
     */
    public static String makeInvalidHomeMethod(final String signature) {

        return "A valid EJB Home method definition is required. The current "
            + "signature is \""
            + signature
            + "\". This signature is not valid.";
    }


    /**
     * Returns an error message about an EJB that fails to implement a certain
     * interface class type.
     * @param jndiName
     * @param interfaceName
     * @return the error message.
     */
    public static String makeInvalidEjbError(
        final String jndiName,
        final String interfaceName) {
        return "An EJB with JNDI name \""
            + jndiName
            + "\" does not implement the required interface "
            + interfaceName
            + ".";
    }


    /**
     * Returns an error message about the EJB being expected to be a session
     * bean.
     * @param jndiName
     * @return the error message.
     */
    public static String makeIsNotASessionBeanError(final String jndiName) {

        return "An EJB with JNDI name \""
            + jndiName
            + "\" is not a session bean, but it is expected to be a session bean.";
    }


    /**
     * Returns an error message about the EJB home not being obtained.
     * @return the error message.
     */
    public static String makeIsNotARemoteHomeError() {

        return "Unable to obtain EJB meta data. This could be "
            + "due to using a local home interface rather than a remote home interface.";

    }


    /**
     * Returns an error message about the stepping can never stop.
     * @return the error message.
     */
    public static String makeZeroSteppingError(final String className) {
        // The argument goes in quotes after "Action", so it reads as an action name even though
        // the parameter is named className.
        return "Action \"" + className + "\" cannot have a zero stepping.";
    }


    /**
     * Returns an error message about the transform is missing.
     * @return the error message.
     */
    public static String makeMissingTransformError(final String actionName) {
        return "You must set a tranform for action \"" + actionName + "\".";
    }


    /**
     * Returns an error message about the message is missing.
     * @return the error message.
     */
    public static String makeConsoleVerifyError() {
        return "A message to display to the console must be specified"
            + " by setting the \"message\" property.";
    }


    /**
     * Returns an error message about an error when accessing files.
     * @param pathname The pathname.
     * @return the error message.
     */
    public static String makeFileListingError(final String pathname) {
        return "An error occured when accessing files at: " + "\"" +
            pathname + "\"";
    }


    /**
     * Returns an error message about a url string is malformed.
     * @param urlstring The url string.
     * @return the error message.
     */
    public static String makeMalformedUrlError(final String urlstring) {
        return "URL \"" + urlstring + "\" is malformed.";
    }


    /**
     * Returns an error message about a map key being a string.
     * @return the error message.
     */
    public static String makeMapKeyIsNotAString() {
        return "A key in the map is not a string.";
    }


    /**
     * Returns an error message about a value in a map is not a string or
     * primitive.
     * @param value
     * @param itIsTheValueForTheBody
     * @return the error message.
     */
    public static String makeValueIsNotAStringOrPrimitive(
        final Object value,
        final boolean itIsTheValueForTheBody) {
        // Calls value.toString(), so value must not be null.
        String errorMessage = "The value \""
            + value.toString()
            + "\" is not a string or primitive Java type";
        // A body value ends with a period; any other value is taken to be a JMS property and gets
        // " allowed in JMS properties." instead.
        if (itIsTheValueForTheBody) {
            errorMessage += ".";
        } else {
            errorMessage += " allowed in JMS properties.";
        }

        return errorMessage;
    }


    /**
     * Returns an error message about a value in a map is not an array of
     * strings or primitives.
     * @return the error message.
     */
    public static String makeBodyContentsIsArrayButNotArrayTypeOfStringOrPrimitive() {
        return "The contents of the body is an array type, but the array type is not a string or Java primitive.";
    }


    /**
     * Returns an error message about the body is not matching the message type
     * of the jms action.
     * @return the error message.
     */
    public static String makeBodyDoesNotMatchTypeError() {
        return "The body does not match the message type.";
    }


    /**
     * Returns an error message about the body is not serializable.
     * @return
     */
    public static String makeBodyIsNotSerializableError() {
        return "The body must be serializable.";
    }


    /**
     * Returns an error message about the priority is invalid
     * @return
     */
    public static String makePriorityInvalidError() {
        // The 0 to 9 range is only message text; no value is checked here.
        return "Invalid priority. Priority must be between 0 and 9.";
    }


    /**
     * Returns an error message about the time-to-live being invalid.
     * @return
     */
    public static String makeTimeToLiveInvalidError() {
        // Text only; no time-to-live value is checked here.
        return "Invalid time-to-live. Time-to-live must be greater than or equal to 0.";
    }


    /**
     * Returns an error message about the FROM email address is illegal.
     * @return the error message.
     */
    public static String makeFromAddressVerifyError() {
        return "The FROM email address is illegal.";
    }


    /**
     * Returns an error message about the url string is not convertable to a
     * URL object.
     * @param invalidUrlString The string that is not convertable to a URL.
     * @return the error message.
     */
    public static String makeURLConversionError(final String invalidUrlString) {
        return "Could not convert the URL string "
            + "\""
            + invalidUrlString
            + "\""
            + " to a URL object.";
    }


    /**
     * Returns an error message about missing source or target for an action.
     * @param action
     * @return the error message.
     */
    public static String makeSimpleSourceOrTargetMissingError(
        final String action) {
        return "Simple File Source or Simple File Target property for action "
            + "\""
            + action
            + "\" is missing.";
    }


    /**
     * Returns an error message about no need for filecriteria.
     * @param action
     * @return the error message.
     */
    public static String makeFileCriteriaNotNeededError(final String action) {
        return "You should not set any file criteria because the "
            + "\"Simple File Source\" or \"Simple File Target\" property for "
            + "action "
            + "\""
            + action
            + "\" is being used.";
    }


    /**
     * Returns an error message about actions require FilesPair.
     * @param action
     * @return the error message.
     */
    public static String makeFilesPairSetError(final String action) {
        return "At least one file criteria source and target pair must be added in action "
            + "\""
            + action
            + "\".";
    }


    /**
     * Returns an error message about a base directory not allowing a period.
     * @param directory
     * @return the error message.
     */
    public static String makeFileCriteriaBaseDirForFtpNotAllowsPeriodError(
        final String directory) {
        // The directory is printed as given, inside double quotes.
        return "At least one of the directory components in the file criteria's "
            + "base directory "
            + "\""
            + directory
            + "\""
            + " contains \"..\", which is not allowed when using FTP or SFTP hosts.";
    }


    /**
     * Returns an error message about too few outbound flows for an action.
     * @param actionName
     * @return the error message.
     */
    public static String makeTooFewOutFlowsError(final String actionName) {
        return "At least two outbound flows are required for Split action "
            + "\""
            + actionName
            + "\".";
    }


    /**
     * Returns an error message about too few inbound flows for an action.
     * @param actionName
     * @return the error message.
     */
    public static String makeTooFewInFlowsError(final String actionName) {
        return "At least two inbound flows are required for Join action "
            + "\""
            + actionName
            + "\".";
    }


    /**
     * Returns an error message about too many outbound flows for an action.
     * @param actionName
     * @return the error message.
     */
    public static String makeTooManyOutFlowsError(final String actionName) {
        return "You cannot have more than one outbound flow for action "
            + "\""
            + actionName
            + "\".";
    }


    /**
     * Returns an error message about too many inbound flows for an action.
     * @param actionName
     * @return the error message.
     */
    public static String makeTooManyInFlowsError(final String actionName) {
        return "You cannot have more than one inbound flow for action "
            + "\""
            + actionName
            + "\".";
    }


    /**
     * An error indicating that Split actions cannot use Join.
     * @param actionName The action name.
     * @return The error message.
     */
    public static String makeSplitActionIsJoinPointError(final String actionName) {
        return "The Split action " + "\"" + actionName + "\" cannot contain a join point.";
    }


    /**
     * An error indicating that a Join action must be a join point.
     * @param actionName The action name.
     * @return The error message.
     */
    public static String makeJoinActionNotJoinPointError(final String actionName) {
        return "The Join action " + "\"" + actionName + "\" must contain a join point.";
    }


    /**
     * The error message for when the public key does not match.
     * @param knownHostsFile The known hosts file.
     * @param host The host name.
     * @param keyInFile The key in the file.
     * @param keyFromServer The key from the server.
     * @return The error message.
     */
    public static String makeMismatchKey(final String knownHostsFile,
        final String host,
        final String keyInFile,
        final String keyFromServer) {
        // Both fingerprints are inserted exactly as given, each in double quotes, so they can be
        // compared by eye.
        return "Fingerprint for " + host + " in file \"" + knownHostsFile
            + "\" was \"" + keyInFile + "\" but the server returned \""
            + keyFromServer + "\".";
    }


    /**
     * Returns an error message for an unknown host.
     * @param host The host.
     * @param knownHostsFile The know hosts file.
     * @return An error message for an unknown host.
     */
    public static String makeUnknownHost(final String host,
        final String knownHostsFile) {
        // The known hosts file is quoted; the host is not.
        return "Host " + host + " does not have an entry in \""
            + knownHostsFile + "\".";
    }


    /**
     * Returns an error message about not having enough information to
     * establish a database connection.
     * @return An error message about not having enough information to
     * establish a database connection.
     */
    public static String makeInsufficientDatabaseConnectionInfoError() {
        return "Insufficient database connection information was provided. "
            +
            "You must configure this action to use the built-in database connection, " +
            "a JDBC database connection, or a data source. None of these " +
            "configurations was set.";
    }


    /**
     * Returns an error message about the column property being less than 0.
     * @param columnValue The column number.
     * @return An error message about the column property being less than 0.
     */
    public static String makeColumnMustBeGreaterThanZeroError(final int columnValue) {
        // Only the value is printed; no comparison is made here.
        return
            "The column value " + columnValue + " must be greater than zero.";
    }


    /**
     * Returns an error message about the column property being less than
     * the returned column metadata size.
     * @param columnValue The column number.
     * @param resultsSize The size of the columns returned from the query.
     * @return An error message about the column property being less than the
     * returned column metadata size.
     */
    public static String makeColumnMustMatchReturnedColumns(
        final int columnValue,
        final int resultsSize) {
        // Both numbers print in decimal, e.g. "The column 4 must be less than or equal to 3, ...".
        return "The column "
            + columnValue
            + " must be less than or equal to "
            + resultsSize
            + ", the number of columns returned by the database exception detection query.";
    }

    /**
     * Returns an error message about not being able to convert a string to
     * a number.
     * @param number The string to convert to a number.
     * @return An error message about not being able to convert a string to a
     * number.
     */
    public static String makeCouldNotConvertToNumberError(final String number) {
        return "Could not convert " + number + " to a number.";
    }


    /**
     * Returns an error message about not being able to convert an object to
     * a number.
     * @param clazz The runtime class of the object that could not be converted.
     * @return An error message about not being able to convert an object to a
     * number.
     */
    public static String makeCouldNotConvertToNumberError(final Class clazz) {
        // Calls clazz.getName(), so clazz must not be null. For Boolean this reads "...class is
        // java.lang.Boolean to a number."
        return "Could not convert an object whose class is "
            + clazz.getName() + " to a number. That class is not supported.";
    }


    /**
     * Returns an error message about no database connection.
     * @return An error message about no database connection.
     */
    public static String makeNoDatabaseConnectionError() {
        return "No database connection is available. "
            +
            "Cannot check for database exceptions. Reconfigure this Database Exception "
            +
            "Action so that it (a) does not use the built-in in-memory database and "
            + "(b) is provided a valid database connection.";
    }


    /**
     * Returns an error message about an invalid mail protocol type.
     * @param mailProtocol The mail protocol.
     * @return An error message about an invalid mail protocol type.
     */
    public static String makeInvalidMailProtocolType(
        final String mailProtocol) {
        // Names flux.mail.MailProtocol in the text only; the protocol string is not checked here.
        return "The mail protocol \"" + mailProtocol + "\" is not valid. " +
            "See flux.mail.MailProtocol for " +
            "valid protocol types.";
    }


    /**
     * Returns an error message about a null or empty TO address.
     * @return A null or empty To address error message.
     */
    public static String makeNullOrEmptyToAddress() {
        return "The TO addresses are null or empty. " +
            "There must be at least one TO address.";
    }


    /**
     * Returns an error message about an invalid option being set.
     * @return An invalid option error message.
     */
    public static String makeInvalidOptionError() {
        // This and the next four messages all point the reader to flux.ProcessAction for the
        // allowed option combinations.
        return "You cannot set both DestroyOnInterrupt and Asynchronous " +
            "to true. See flux.ProcessAction for a valid configuration.";
    }


    /**
     * Returns an error message about an invalid option being set.
     * @return An invalid option error message.
     */
    public static String makeInvalidDestroyOnSignalError() {
        return "You cannot set both DestroyOnSignal and Asynchronous " +
            "to true. See flux.ProcessAction for a valid configuration.";
    }

    /**
     * Returns an error message about an invalid option being set.
     * @return An invalid option error message.
     */
    public static String makeInvalidDestroyOnTimeoutError() {
        return "You cannot set both DestroyOnTimeout and Asynchronous " +
            "to true. See flux.ProcessAction for a valid configuration.";
    }

    /**
     * Returns an error message about an invalid option being set.
     * @return An invalid option error message.
     */
    public static String makeDestroyOnTimeoutWithoutTimeoutExpressionError() {
        return "You cannot set DestroyOnTimeout without setting a TimeoutExpression. " +
            "See flux.ProcessAction for a valid configuration.";
    }

    /**
     * Returns an error message about an invalid option being set.
     * @return An invalid option error message.
     */
    public static String makeDestroyOnSignalWithoutSignalsToMonitor() {
        return "You cannot set DestroyOnSignal without setting SignalsToMonitor. " +
            "See flux.ProcessAction for a valid configuration.";
    }

    /**
     * Returns an error message about a property of an action being empty.
     * @param property The property that is "".
     * @return An error message about an empty string.
     */
    public static String makeEmptyStringError(final String property) {
        // The property name goes inside double quotes.
        return "Property \"" + property + "\" cannot be the empty string.";
    }


    /**
     * Returns an error message about a "business process" action that has
     * fewer than one form component.
     * @param action The business process action specified in the error message.
     * @return An error message about an invalid number of form components.
     */
    public static String makeFormMustHaveComponents(final String action) {
        return "The form specified for Business Process Trigger " + "\"" +
            action + "\" must contain at least one form component.";
    }


    /**
     * Returns an error message about a "business process" action having
     * needing to set a form in order for rendering to work correctly.
     * @return An error message about not having a form set.
     */
    public static String makeMustHaveFormForRenderingToWork() {
        return "A BusinessProcessTrigger must have a form set on it before " +
            "it can be used to render HTML or XHTML.";
    }


    /**
     * Returns an error message about a "business process" having additional
     * outflows where user decides which outflow should be taken. Thus, the
     * process trigger cannot take the "else" or "error" outflows.
     * @param action The business process action specified in the error message.
     * @return An error message about illegal outbound flows.
     */
    public static String
        makeElseOrErrorFlowsCannotBeUsedWithUserDecision(final String action) {
        // The response style constant is joined in through its string form, so the message changes
        // if that form changes.
        return "Action " + "\"" + action + "\" has an else or error flow " +
            "but its form uses response style " +
            FormResponseStyle.PARTICIPANT_DECISION + ". When using this kind " +
            "of response style, all outbound flow conditions from the business " +
            "process trigger must be of the form \"x = y\", where \"x\" is a " +
            "flow context variable that will be created automatically and \"y\" is " +
            "a string constant or a number.";
    }


    /**
     * Returns an error message about a "business process" having illegal
     * conditions on flows when the form uses the participant decides
     * response style.
     * @param action The business process action specified in the error message.
     * @return An error message about illegal flow conditions.
     */
    public static String makeIllegalConditionOnFlowWhenParticipantMakeDecision(
        final String action) {
        // The same rule as the message above, but it also excludes the string constant 'cancel'.
        return "Action " + "\"" + action + "\" has an illegal flow condition, " +
            "because it uses response style " +
            FormResponseStyle.PARTICIPANT_DECISION + ". Valid conditions are " +
            "of the form \"x = y\", where \"x\" is a " +
            "flow context variable that will be created automatically and \"y\" is " +
            "a string constant, but not 'cancel', or a number.";
    }


    /**
     * Returns an error message about when a file is not overwritten.
     * @param fileName The file that was not overwritten.
     * @return The message notifying the user that the file was not overwritten.
     */
    public static String makeFileNotOverwrittenMessage(
        final String fileName) {
        return "The file " + fileName + " was not overwritten.";
    }


    /**
     * Prevents instantiation.
     */
    private ActionError() {}
}
