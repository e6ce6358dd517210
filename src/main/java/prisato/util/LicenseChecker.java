/*
 * Runs a background thread that re-reads the license properties again and again and checks them
 * against this machine. It also offers a one-time check through isLicenseValid and the
 * two-argument constructor. Each pass runs the signature, host-match, expiry, version, module and
 * agent-count checks in that order, and any of them may throw LicenseException. run then uses the
 * static strict and isInterrupted flags and the per-instance private flag to decide whether to
 * report at once or allow one failure. A report prints a message from makeLicenseError, may end
 * the JVM, and disposes the Master.
 */
package prisato.util;

import flux.EngineException;
import flux.Version;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.VersionImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Holds the reader being checked in license and the Master to act on. The Master-taking
 * constructor starts the thread itself, so calling start again would throw
 * IllegalThreadStateException.
 */
public class LicenseChecker extends Thread {
    /**
     * Thread name passed to super by the Master-taking constructor.
     */
    private static final String NAME = "Flow Handler";
    /**
     * Static, so interrupt on any one instance stops the loop of every checker at its next check.
     * It also cuts short the sleep helpers.
     */
    private static boolean isInterrupted = false;

    /**
     * Set by the Master-taking constructor: the first instance goes into one, and every later
     * instance overwrites two.
     */
    public static Thread one;
    public static Thread two;
    /**
     * When true, a failed check always takes the delayed report path and the business-process
     * module check is enforced. sleepForRandomSeconds also keeps sleeping after the shared flag is
     * set.
     */
    public static boolean strict = false;
    /**
     * Per-instance flag, set by interruptPrivately and cleared by the next passing check. While it
     * is set, failures go straight to the report path and the wait between passes drops to about
     * two minutes.
     */
    private boolean isPrivatelyInterrupted = false;

    private Master master;
    private LicensePropertiesReader license;

    /**
     * Sets the shared flag before waking the thread, so the catch around the interrupted sleep
     * sees it and breaks out of run.
     */
    public void interrupt() {
        isInterrupted = true;
        super.interrupt();
    }
    /**
     * Wakes only this thread's current sleep and leaves the loop running; the loop then takes its
     * short-wait branch.
     */
    public void interruptPrivately() {
        isPrivatelyInterrupted = true;
        super.interrupt();
    }

    /**
     * lastLicenseCheckSuccessful allows one grace failure. It starts false, so a failure on the
     * very first pass is reported. After a passing pass, the first failure only clears the flag,
     * and a second failure in a row is reported.
     */
    public void run() {
        boolean lastLicenseCheckSuccessful = false;
        try {
            int count = 0;
            while (true) {
                if (isInterrupted) {
                    break;
                }
                int licenseType = -1;
                try {
                    // Rebuilt on every pass so the checks read the current license data; every
                    // verify method below reads this field.
                    license = new LicensePropertiesReader();
                    verifySignature();
                    // licenseType stays -1 if this check or the signature check throws, and the
                    // count checks below rely on that.
                    licenseType = lookForValidLicense(false);
                    verifyNotExpired(licenseType);
                    verifyAppVersion();
                    verifyBpModuleEnabled();
                    verifyAgentCount();
                    isPrivatelyInterrupted = false;
                    lastLicenseCheckSuccessful = true;
                } catch (LicenseException e) {
                    // Immediate path: wait about 105 to 135 seconds, report with its own code,
                    // then still fall through to the grace check below.
                    if (isPrivatelyInterrupted || strict) {
                        try {
                            sleepForRandomSeconds();
                        } catch (InterruptedException e1) {
                            // Second wait after an interrupt. An interrupt here escapes to the
                            // outer Throwable handler, which ends the thread.
                            sleepForRandomSeconds();
                        }
                        licenseViolation(license,
                            new LicenseException("4538"), licenseType);
                    } else {
                        // Lenient path: pause one to four seconds before deciding. If an interrupt
                        // arrives with the shared flag set, run ends; otherwise the pause is
                        // followed by a wait of about two minutes.
                        try {
                            randomSleep();
                        } catch (InterruptedException e1) {
                            if (isInterrupted) {
                                break;
                            }
                            try {
                                sleepForRandomSeconds();
                            } catch (Exception e2) {
                            }
                        }
                    }
                    // Example: pass 1 succeeds and pass 2 fails, so the flag only resets. If pass
                    // 3 also fails, the flag is already false and the failure is reported.
                    if (!lastLicenseCheckSuccessful) {
                        licenseViolation(license, e, licenseType);
                    } else {
                        lastLicenseCheckSuccessful = false;
                    }
                }
                // Wait before the next pass: about two minutes while privately interrupted,
                // otherwise 5h45m to 6h15m.
                if (isPrivatelyInterrupted) {
                    try {
                        sleepForRandomSeconds();
                    } catch (Exception e1) {
                    }
                } else {
                    try {
                        sleepForOnePeriod();
                    } catch (Exception e) {
                        if (isInterrupted) {
                            break;
                        }
                        try {
                            sleepForRandomSeconds();
                        } catch (Exception e1) {
                        }
                    }
                }
                // count is the number of finished passes; it becomes 1 after the first pass.
                ++count;
                if (!isInterrupted) {
                    // When no host type matched, reaching the limit reports with a dedicated code.
                    // The general report below can follow in the same pass.
                    if (licenseType == -1 && isCountExceeded(count, licenseType)) {
                        licenseViolation(license, new LicenseException("4539"), licenseType);
                    }
                    if (isCountExceeded(count, licenseType)) {
                        licenseViolation(license, (LicenseException) null, licenseType);
                    }
                }
            }
        } catch (Throwable e) {
            // Any unexpected error leaves the loop and ends the thread. It is reported with the
            // short restart message, and the code is put before the cause's message.
            final LicenseException le = new LicenseException("4540 " + e.getMessage());
            licenseViolation(license, le, -1, makeLicenseErrorAbbreviated(le.getMessage()));
        }
    }

    /**
     * A value of -1 from the reader means no limit. Otherwise the result is true once count
     * reaches the limit: with a limit of 4 and six-hour waits, the fourth pass, about a day in,
     * reports.
     */
    private final boolean isCountExceeded(int count, int licenseType) {
        final int licenseFileCount = license.getContinuousCount(licenseType);
        if (licenseFileCount == -1) {
            return false;
        }
        return license.getContinuousCount(licenseType) <= count;
    }

    private final void randomSleep() throws InterruptedException {
        // 1000 ms plus 0 to 2999 ms, so one to just under four seconds. The sleep is skipped
        // entirely once the shared flag is set.
        final int sleepTime = (int) (java.lang.Math.random() * 3000);
        if (!isInterrupted) {
            Thread.sleep(sleepTime + 1000);
        }
    }

    /**
     * Used only by run's Throwable handler, in place of the full message with host details.
     */
    private final static String makeLicenseErrorAbbreviated(String msg) {
        return "A fatal error has occurred. Restart your Flux engine. " + msg;
    }

    /**
     * Builds the full report from several parts: the license file location (quoted, or "unknown"
     * when there is no reader or no file name), then the exception's code or a default code when e
     * is null, then this machine's host names and addresses, then instructions for the key file
     * and the install directory.
     */
    public static String makeLicenseError(LicensePropertiesReader reader, LicenseException e) {
        final String UNKNOWN = "unknown";
        final StringBuffer msg = new StringBuffer("Your Flux license has expired.\n" + "\n" + "Flux license location: ");
        String licenseFileName = null;
        if (reader != null) {
            licenseFileName = reader.getLicenseFileName();
            if (licenseFileName != null) {
                msg.append("\"" + licenseFileName + "\"");
            } else {
                msg.append(UNKNOWN);
            }
        } else {
            msg.append(UNKNOWN);
        }
        String errorCode;
        if (e != null) {
            errorCode = e.getMessage();
        } else {
            errorCode = "4541";
        }
        msg.append(" " + errorCode);
        // The TreeSet removes duplicates and sorts alphabetically, so the list is deterministic
        // and each name or address appears once.
        final SortedSet hostNamesAndIps = new TreeSet();
        final InetAddress[] localhosts = LicensePropertiesReader.findLocalHosts();
        if (localhosts.length != 0) {
            for (int index = 0; index < localhosts.length; index++) {
                final String host = localhosts[index].getHostName().toLowerCase();
                final String address = localhosts[index].getHostAddress().toLowerCase();
                hostNamesAndIps.add(host);
                hostNamesAndIps.add(address);
            }
            msg.append("\n" + "\n" + "Host names and IP addresses: ");
        } else {
            // With no local addresses but a known file name, returns early with network-setup
            // advice and skips the install instructions. With no file name, it continues and
            // prints an empty host list.
            if (licenseFileName != null) {
                msg.append("\n" + "\n" + "Your Java Runtime Environment (JRE) could not find any host names or\n" + "IP addresses, due to a misconfiguration between your operating system\n" + "and your JRE. A possible fix for Linux is to move the \"127.0.0.1\" line\n" + "in your /etc/hosts file below your computer's real IP address and\n" + "name. If you are using DHCP, put your current IP address and host name\n" + "at the top of your /etc/hosts file. A possible fix for Windows is to\n" + "make sure you have a network card in your computer, to make sure your\n" + "network cable is plugged in, and to make sure your network connection\n" + "is live. If you need further help, email support@vendor.example.");
                return msg.toString();
            }
        }
        final Iterator hosts = hostNamesAndIps.iterator();
        if (hosts.hasNext()) {
            msg.append(hosts.next());
        }
        while (hosts.hasNext()) {
            msg.append(", ");
            msg.append(hosts.next());
        }
        msg.append("\n" + "\n" + "Send this entire message to support@vendor.example for an " + "updated license key." + "\n");
        final Version version = new VersionImpl();
        // Example: major 7 and minor 2 give a key file name ending in 7-2.txt and an install
        // folder suffix of 7-2 followed by the maintenance number.
        final String v = version.getMajorVersionNumber() + "-" + version.getMinorVersionNumber();
        final String licenseKeyFile = "fluxkey-" + v + ".txt";
        msg.append("\n" + "\n" + "Also, be sure the file \"" + licenseKeyFile + "\" is in a directory that is in your" + "\n");
        msg.append("Java class path. This directory is typically your Flux installation directory." + "\n");
        msg.append("On Windows, the Flux installation directory defaults to \"C:\\flux-" + version.getMajorVersionNumber() + "-" + version.getMinorVersionNumber() + "-" + version.getMaintenanceVersionNumber() + "\".");
        return msg.toString();
    }

    /**
     * Passes no preset message, so the full text from makeLicenseError is printed.
     */
    private final void licenseViolation(LicensePropertiesReader reader, LicenseException e, int licenseType) {
        licenseViolation(reader, e, licenseType, null);
    }

    /**
     * Reports a violation in three steps, and each step swallows its own failures so the later
     * ones still run. It prints through prisato.Util.printToStandartError, found by reflection. It
     * may exit the JVM. It then disposes the Master.
     */
    private final void licenseViolation(LicensePropertiesReader reader, LicenseException e, int licenseType, String licensingErrorMessage) {
        try {
            final Class util = Class.forName("prisato.Util");
            // stringClass caches the String class object after the first report.
            final Method utilMethod = util.getMethod("printToStandartError", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
            utilMethod.invoke(null, "\n" + (licensingErrorMessage != null ? licensingErrorMessage : makeLicenseError(reader, e)));
        } catch (Exception ex) {
        }
        // License type 5 (OEM evaluation) never exits the JVM.
        if (5 != licenseType && master.exit) {
            // This runs only when the Master's exit flag is true, and type -1 also reaches it.
            // Failures are ignored here, including a security manager refusing in checkExit, so
            // disposeEngine still runs.
            try {
                attemptExit();
            } catch (Exception e1) {
            }
        }
        // Calls dispose(false) on the Master, looked up by reflection at run time.
        try {
            disposeEngine();
        } catch (Exception e2) {
        }
    }

    private final void sleepForRandomSeconds() throws InterruptedException {
        // 120000 ms, plus or minus up to 14999 ms on a coin flip, so roughly 105 to 135 seconds.
        // Only a non-strict checker with the shared flag set skips the sleep.
        final int baseTime = 120000;
        final int sleepTime = (int) (java.lang.Math.random() * 1000 * 15);
        if (isInterrupted && !strict) {
            return;
        }
        if (java.lang.Math.random() > 0.5) {
            Thread.sleep(baseTime - sleepTime);
        } else {
            Thread.sleep(baseTime + sleepTime);
        }
    }

    private final void sleepForOnePeriod() throws InterruptedException {
        // Six hours (21,600,000 ms), plus or minus up to fifteen minutes picked at random on each
        // call.
        final int baseTime = 60 * 60 * 6 * 1000;
        final int sleepTime = (int) (java.lang.Math.random() * 1000 * 60 * 15);
        if (isInterrupted) {
            return;
        }
        if (java.lang.Math.random() > 0.5) {
            Thread.sleep(baseTime - sleepTime);
        } else {
            Thread.sleep(baseTime + sleepTime);
        }
    }

    /**
     * Reaches System through reflection. The security manager is consulted first, so a refusal
     * comes back as an InvocationTargetException before exit is called.
     */
    private final void attemptExit() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        final Class system = Class.forName("java.lang.System");
        final Object manager = getSecurityManager(system);
        callExit(manager, system);
        isInterrupted = true;
    }

    private final void disposeEngine() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        final Method dispose = master.getClass().getMethod("dispose", boolean.class);
        dispose.invoke(master, Boolean.FALSE);
    }

    /**
     * Passes status 0 to both checkExit and exit. When there is no security manager, exit is
     * called directly.
     */
    private final void callExit(Object manager, Class system) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        final Object[] args = new Object[1];
        args[0] = new Integer(0);
        final Class[] argClass = new Class[1];
        argClass[0] = java.lang.Integer.TYPE;
        if (manager != null) {
            final Method m = manager.getClass().getMethod("checkExit", argClass);
            m.invoke(manager, args);
        }
        final Method mExit = system.getMethod("exit", argClass);
        mExit.invoke(null, args);
    }

    private final Object getSecurityManager(Class system) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        final Object[] args = new Object[0];
        final Class[] argClass = new Class[0];
        final Method m = system.getMethod("getSecurityManager", argClass);
        final Object manager = m.invoke(null, args);
        return manager;
    }

    /**
     * Runs the signature, host, expiry and version checks once and returns the matched license
     * type. Unlike run, it checks neither the module flag nor the agent counts. license must
     * already be set.
     */
    public int isLicenseValid(boolean lookForGuiLicense) throws LicenseException {
        verifySignature();
        final int licenseType = lookForValidLicense(lookForGuiLicense);
        verifyNotExpired(licenseType);
        verifyAppVersion();
        return licenseType;
    }

    private final void verifySignature() throws LicenseException {
        LicenseSignature.verifySignature(license.getProperties());
    }

    private final void verifyNotExpired(int licenseType) throws LicenseException {
        license.checkExpired(licenseType);
    }

    private final void verifyAppVersion() throws LicenseException {
        final Version version = new VersionImpl();
        final String appVersion = version.getMajorVersionNumber() + "." + version.getMinorVersionNumber();
        license.checkVersion(appVersion);
    }

    /**
     * Enforced only when strict is true; otherwise the module flag is read and ignored.
     */
    private final void verifyBpModuleEnabled() throws LicenseException {
        final Boolean bp_module_enabled = license.getBusinessProcessModule();
        if (strict) {
            if (bp_module_enabled) {
                return;
            } else {
                throw new LicenseException("4542");
            }
        }
    }

    /**
     * Compares the agent counts the Master reports, read by reflection, with the allowances in the
     * license. Evaluation licenses skip this check.
     */
    private final void verifyAgentCount() throws LicenseException {
        if (isEvalOrOemEval()) {
            return;
        }
        int allRegisteredAgentsForThisMachine = 0;
        int allRegisteredAgents = 0;
        try {
            Method getAllAgentsForThisMachine = master.getClass().getMethod("getAllAgentsForThisMachine");
            final Integer allAgentsForThisMachine = (Integer) getAllAgentsForThisMachine.invoke(master);
            // A value of -1 from either Master count skips the check for this pass.
            if (allAgentsForThisMachine.intValue() == -1) {
                return;
            }
            allRegisteredAgentsForThisMachine = allAgentsForThisMachine;
            Method getAllAgents = master.getClass().getMethod("getAllAgents");
            final Integer allAgents = (Integer) getAllAgents.invoke(master);
            if (allAgents.intValue() == -1) {
                return;
            }
            allRegisteredAgents = allAgents;
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause == null) {
                throw new LicenseException("4545");
            } else if (cause instanceof EngineException) {
                EngineException temp = (EngineException) cause;
                if (!ErrorMessages.makeDisposedError().equals(temp.getMessage())) {
                    throw new LicenseException("4543");
                }
            } else {
                throw new LicenseException("4544");
            }
        } catch (Exception e) {
            throw new LicenseException("4546");
        }
        // Example: three agents registered on this machine against an allowance of 2 fails.
        // Otherwise the total is then compared with the sum of all allowances.
        final int agentCount = getAgentCount();
        if (allRegisteredAgentsForThisMachine > agentCount) {
            throw new LicenseException("4547");
        }
        if (allRegisteredAgents > getToatlAgentCount()) {
            throw new LicenseException("4548");
        }
    }

    /**
     * Reads the reader's properties field directly and looks for the first numbered evaluation key
     * of either kind.
     */
    private final boolean isEvalOrOemEval() {
        return (license.properties.containsKey("evaluation.1") || license.properties.containsKey("oem-evaluation.1"));
    }

    /**
     * Finds a key such as production.1.agent-count whose prefix property, here production.1, names
     * a host matching this machine, and returns that key's value. Hashtable order decides which
     * match is found first. Any parse or lookup error returns 0.
     */
    private final int getAgentCount() {
        final Properties properties = license.getProperties();
        try {
            for (Enumeration keys = properties.keys(); keys.hasMoreElements();) {
                final String propertyName = (String) keys.nextElement();
                if (propertyName.endsWith(".agent-count")) {
                    final String machineName = properties.getProperty(propertyName.substring(0, propertyName.indexOf(".agent-count")));
                    if (license.lookForMatchingHostNameOrIpAddress(machineName)) {
                        return Integer.parseInt(properties.getProperty(propertyName));
                    }
                }
            }
        } catch (Exception e) {
            // Just move on. It will automatically return 0.
        }
        return 0;
    }

    /**
     * Sums every agent-count value; for example, 3 and 5 give 8. An error stops the sum partway,
     * and Hashtable order decides which values were already added.
     */
    private final int getToatlAgentCount() {
        int retVal = 0;
        final Properties properties = license.getProperties();
        try {
            for (Enumeration keys = properties.keys(); keys.hasMoreElements();) {
                final String propertyName = (String) keys.nextElement();
                if (propertyName.endsWith(".agent-count")) {
                    retVal += Integer.parseInt(properties.getProperty(propertyName));
                }
            }
        } catch (Exception e) {
            // Just move on. It will return the sum counted so far.
        }
        return retVal;
    }

    // License types: 1 production, 2 development, 3 GUI, 6 disaster recovery,
    // 4 evaluation, 5 OEM evaluation.
    private final int lookForValidLicense(boolean lookForGuiLicense) throws LicenseException {
        // Types are tried in this fixed order, so a host listed under several types gets the first
        // one. GUI hosts count only when asked for, and no match throws.
        if (lookForHost(license.getProductionHosts())) {
            return 1;
        } else if (lookForHost(license.getDevelopmentHosts())) {
            return 2;
        } else if (lookForGuiLicense && lookForHost(license.getGuiHosts())) {
            return 3;
        } else if (lookForHost(license.getDisasterRecoveryHosts())) {
            return 6;
        } else if (lookForHost(license.getEvaluationHosts())) {
            return 4;
        } else if (lookForHost(license.getOemEvaluationHosts())) {
            return 5;
        }
        throw new LicenseException("4549");
    }

    /**
     * Returns true at the first LicensedHost whose name matches this machine; an empty list gives
     * false.
     */
    private final boolean lookForHost(List hosts) throws LicenseException {
        final Iterator iter = hosts.iterator();
        while (iter.hasNext()) {
            final LicensedHost lh = (LicensedHost) iter.next();
            if (license.lookForMatchingHostNameOrIpAddress(lh.getHostName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked Error, so callers need no
     * checked handling.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * One-time check that starts no thread and sets no Master. It validates with GUI licenses
     * allowed and rewraps any other throwable as a LicenseException carrying that throwable's
     * message.
     */
    public LicenseChecker(boolean guiLicense, int option) throws LicenseException {
        try {
            license = new LicensePropertiesReader();
            isLicenseValid(true);
        } catch (LicenseException e) {
            throw e;
        } catch (Throwable t) {
            throw new LicenseException(t.getMessage());
        }
    }

    public LicenseChecker(Master master) {
        super(NAME);
        final Class c;
        // The class object is cached in a static field and used as the lock that guards the one
        // and two assignment.
        if (licenseCheckerClass != null) {
            c = licenseCheckerClass;
        } else {
            c = loadClass("prisato.util.LicenseChecker");
            licenseCheckerClass = c;
        }
        synchronized (c) {
            this.master = master;
            if (one == null) {
                one = this;
            } else {
                two = this;
            }
        }
        // Starting the thread here means the first pass can begin as soon as the constructor
        // returns.
        start();
    }
    private static Class licenseCheckerClass;
    private static  Class stringClass;
}
