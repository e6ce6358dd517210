/*
 * Base class for file triggers that keeps each trigger's settings and file criteria in one File_T
 * object, stored in the variable manager under variableName. getVariable creates that object on
 * first use through the subclass's getNewVariableInstance, and each setter changes it and writes
 * it back with setVariable. getNextPollingDate asks the subclass for a date through
 * calculatePollingDate and, if an active window is set, moves the date to the start of the next
 * allowed range. The window and a POLLED_ONCE marker are stored as separate variables, and their
 * names plus variableName are reported as hidden.
 */
package prisato.file;

import flux.AllowableBusinessInterval;
import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.FlowContext;
import flux.dev.AllowableBusinessIntervalDev;
import flux.file.FileActionException;
import flux.file.FileCriteria;
import flux.file.FileTrigger;
import flux.file.SingleFileParameter;
import flux.file.SortOrder;

import prisato.ActionError;
import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.TriggerImpl;
import prisato.variables.file.AbstractFileCriteria;
import prisato.variables.file.File_T;
import prisato.variables.file.Zip_File_Crit;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class AbstractFileTriggerImpl extends TriggerImpl implements SingleFileParameter, FileTrigger{

    /**
     * Variable names for the active window and for the marker that limits auditing to the first
     * poll that does not fire.
     */
    private static final String ACTIVE_WINDOW = "ACTIVE_WINDOW";
    protected static final String POLLED_ONCE = "POLLED_ONCE";
    private final String variableName;
    /**
     * Transient, so it is not serialized; getHelper recreates it whenever it is null.
     */
    private transient EngineHelper helper;
    /**
     * Set by getNextPollingDate when it had to move the date into the active window.
     */
    private boolean activeWindowCrossed;
    public SortOrder sortOrder;


    protected EngineHelper getHelper() {
        if (helper == null) {
            Factory fluxFactory = Factory.makeInstance();
            helper = fluxFactory.makeEngineHelper();
        }
        return helper;
    }


    //do not override this method
    public void add(FileCriteria sources) {
        // Rejects null criteria and zip criteria with IllegalArgumentException before anything is
        // stored.
        if (sources == null) {

            throw new IllegalArgumentException(ErrorMessages.makeFileCriteriaNullError("files", getName()));
        }
        if (sources instanceof Zip_File_Crit) {
            throw new IllegalArgumentException(ActionError.makeUnsupportedApiCall(getClass().getName(), "add(ZipFileCriteria sources"));
        }
        File_T variable = getVariable();
        variable.files.add(sources);
        setVariable(variable);   //put object in permanent variables map.

    }


    //do not override this method
    public Set get() {
        return getVariable().files;
    }


    //do not override this method
    public void clear() {
        File_T variable = getVariable();
        variable.files.clear();
        setVariable(variable);
    }



    public AllowableBusinessInterval getActiveWindow() {
        return (AllowableBusinessInterval) getVariableManager().get(ACTIVE_WINDOW);
    }



    public void setActiveWindow(AllowableBusinessInterval activeWindow) {
        getVariableManager().put(ACTIVE_WINDOW, activeWindow);
    }


    public FileCriteria getFileCriteria(int index) throws EngineException {
        return SingleFileParameterImpl.getFileCriteria(index, this);
    }


    public FileCriteria[] getFileCriteria() throws EngineException {
        return SingleFileParameterImpl.getFileCriteria(this);

    }


    public void setFileCriteria(int index, FileCriteria source) throws EngineException, FileActionException {
        SingleFileParameterImpl.setFileCriteria(index, source, this);
    }


    public void setFileCriteria(FileCriteria[] source) throws EngineException, FileActionException {
        // Clears the existing criteria first, so the array replaces the set instead of extending
        // it.
        clear();
        SingleFileParameterImpl.setFileCriteria(source, this);
    }


    public String getPollingDelay() {
        File_T variable = getVariable();
        return variable.polling_delay;
    }


    public void setPollingDelay(String timeExpression) throws EngineException {
        // Rejects expressions whose date is not after the current time, so the delay must be
        // strictly positive.
        Date date = getHelper().applyTimeExpression(timeExpression, null, null);
        long delay = date.getTime() - new Date().getTime();
        if (delay <= 0) {
            throw new EngineException(ActionError.makeTimeExpressionNotPositiveError(timeExpression));
        }
        File_T variable = getVariable();
        variable.polling_delay = timeExpression;
        setVariable(variable);
    }


    /**
    * Verify basic. Check that: <BR>
    * 1. at least one file/directory is defined for monitoring<BR>
    * 2. the base directory of each defined file/directory passes
    *    checkCriteriaBaseDirectoryForPeriods().<BR>
    * @throws  EngineException
    */
    public void verify() throws EngineException {
        // A trigger with no criteria fails verification; otherwise each criterion checks its own
        // base directory.
        if (this.getVariable().files.size() == 0) {
            throw new EngineException(ActionError.makeFileSetError());
        }

        Iterator it = this.getVariable().files.iterator();
        while (it.hasNext()) {
            ((AbstractFileCriteria) it.next()).checkCriteriaBaseDirectoryForPeriods();
        }
    }


    /*
     * Names of the variables that this trigger keeps hidden.
     */
    public Set getHiddenVariableNames() {

        Set set = new HashSet();

        set.add(ACTIVE_WINDOW);
        set.add(variableName);
        set.add(POLLED_ONCE);

        return set;
    }


    public final Date getNextPollingDate() {
        return getNextPollingDate(new Date());
    }


    public boolean isActiveWindowCrossed() {
        return activeWindowCrossed;
    }


    /**
     * Resets activeWindowCrossed on every call. If the window rejects the computed date, the date
     * moves to the next allowed start; if the window check throws, the date is returned unchanged.
     */
    public Date getNextPollingDate(Date date) {
        activeWindowCrossed = false;
        Date pollingDate = calculatePollingDate(date);
        AllowableBusinessIntervalDev bi = (AllowableBusinessIntervalDev) getActiveWindow();
        if (bi != null) {
            try {
                if (!bi.isAllowed(pollingDate, null)) {
                    pollingDate = bi.findStartOfNextAllowedRange(pollingDate, null);
                    activeWindowCrossed = true;
                }
            } catch (EngineException e) {
                // do not change pollingDate
            }
        }

        return pollingDate;
    }


    protected abstract Date calculatePollingDate(Date relativeTo);


    protected File_T getVariable() {
        // Creates and stores a fresh state object the first time it is requested, so callers never
        // receive null from a missing entry.
        if (!getVariableManager().contains(variableName)) {
            getVariableManager().put(variableName, getNewVariableInstance());
        }
        return (File_T) getVariableManager().get(variableName);
    }


    protected void setVariable(File_T variable) {
        getVariableManager().put(variableName, variable);
    }


    protected abstract File_T getNewVariableInstance();

    public SortOrder getSortOrder() {
        File_T variable = getVariable();
        return variable.sort_order;
    }


    public void setSortOrder(SortOrder sortOrder) {
        File_T variable = getVariable();
        variable.sort_order = sortOrder;
        setVariable(variable);

    }
    
    private static Class fileTriggerResultClass;

    /**
     * Loads the nested FileTriggerResult class by name on the first call and caches it in a static
     * field for later calls.
     */
    public Class getResultInfo() {
        return fileTriggerResultClass != null ? fileTriggerResultClass :
                    (fileTriggerResultClass = classForName("flux.file.FileTrigger$FileTriggerResult"));
    }


    public abstract Object execute(FlowContext flowContext) throws Exception;


    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need not
     * handle ClassNotFoundException.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    public AbstractFileTriggerImpl() { //must have a default constructor
        super(); //invoke super default constructor
        // variableName stays null here; the three-argument constructor sets it and also creates
        // the helper up front.
        variableName = null;
    }


    public AbstractFileTriggerImpl(FlowChartImpl fc, String actionName, String variableName) {
        super(fc, actionName); //call constructor of super class, "TriggerImpl"
        this.variableName = variableName;
        Factory fluxFactory = Factory.makeInstance();
        // The helper is created immediately; getHelper still recreates it if it is later null.
        helper = fluxFactory.makeEngineHelper();
    }


}
