/*
 * Hands out, one per execute call, the names of files found by a set of file criteria, placing
 * each under the loop index in the flow context. The criteria and a counter of names already
 * handed out are persisted in a For_Each_File under "FOR_EACH_FILE", while the name iterator is a
 * transient field. When the iterator is null, execute collects the names into a sorted set and
 * skips as many as the counter shows, so a new pass continues after the last name delivered. When
 * the names run out, the counter is reset and the result is false.
 */
package prisato.file;

import flux.EngineException;
import flux.FlowContext;
import flux.ForEachAction;
import flux.file.FileActionException;
import flux.file.FileCriteria;
import flux.file.ForEachFileAction;
import flux.logging.Logger;

import prisato.ActionError;
import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.ForEachActionImpl;
import prisato.dev.file.FileCriteriaDev;
import prisato.logging.messages.action.FileMessages;
import prisato.logging.messages.action.ForEachFileActionMessages;
import prisato.variables.For_Each;
import prisato.variables.file.AbstractFileCriteria;
import prisato.variables.file.File_Pattern;
import prisato.variables.file.For_Each_File;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ForEachFileActionImpl extends ForEachActionImpl implements
        ForEachFileAction {

    /**
     * Iterator over the sorted names; null forces a rebuild and repositioning on the next execute.
     */
    private Iterator fileNameIterator;
    
    public void add(FileCriteria files) {
        if (files == null)
            throw new IllegalArgumentException(ErrorMessages.makeFileCriteriaNullError("files", getName()));

        For_Each_File variable = getVariablePrivate();
        variable.files.add(files);
        setVariable(variable);
    }

    public void clear() throws EngineException {
        For_Each_File variable = getVariablePrivate();
        variable.files.clear();
        setVariable(variable);
    }

    /**
     * Each true result increments the counter once, which is what advanceIteratorToCurrentLocation
     * relies on. For example, with names a, b, c and a counter of 2 after a rebuild, a and b are
     * skipped and c is returned.
     */
    public Object execute(FlowContext flowContext) throws Exception {
        Logger log = flowContext.getLogger();
        if (fileNameIterator == null)
            firstPassOrPostTransactionBreak(log);
        ForEachAction.For_Each_Res retval = new ForEachAction.For_Each_Res();

        if (fileNameIterator.hasNext()) {
            String fileName = (String) fileNameIterator.next();
            ForEachFileActionMessages.currentFile(log, getClass(), fileName);
            flowContext.put(getVariablePrivate().loop_index, fileName);
            incrementCounter();
            retval.result = true;
        } else {
            ForEachFileActionMessages.noMoreFiles(log, getClass());
            expireOldData();
            retval.result = false;
        }

        return retval;
    }

    public Set get() {
        For_Each_File variable = getVariablePrivate();
        return variable.files;
    }

    public FileCriteria getFileCriteria(int index) throws EngineException {
        return SingleFileParameterImpl.getFileCriteria(index, this);
    }

    public FileCriteria[] getFileCriteria() throws EngineException {
        return SingleFileParameterImpl.getFileCriteria(this);
    }

    public void setFileCriteria(int index, FileCriteria source) 
       throws EngineException, FileActionException
    {
       SingleFileParameterImpl.setFileCriteria(index, source, this);
    }

    /**
     * Clears the stored criteria first, so the array replaces the set instead of adding to it.
     */
    public void setFileCriteria(FileCriteria[] source) 
       throws EngineException, FileActionException
    {
       clear();
       SingleFileParameterImpl.setFileCriteria(source, this);
    }

    /**
     * Requires at least one file criterion, reporting its absence as an EngineException, and has
     * each criterion check its base directory.
     */
    public void verify() throws EngineException, FileActionException {
        super.verify();
        For_Each_File variable = getVariablePrivate();

        if (variable.files.size() == 0) {
             throw new EngineException(ActionError.makeFileSetError());
        }
        
        Iterator it = variable.files.iterator();
        
        while(it.hasNext()) {
            ((AbstractFileCriteria) it.next()).checkCriteriaBaseDirectoryForPeriods();
        }
    }

    public Set getHiddenVariableNames() {
        Set set = super.getHiddenVariableNames();
        set.add("FOR_EACH_FILE");
        return set;
    }

    protected For_Each getVariable() {
        return getVariablePrivate();
    }

    protected void setVariable(For_Each variable) {
        getVariableManager().put("FOR_EACH_FILE", variable);
    }
    
    /**
     * Stops at the counter value or at the end of the names, whichever comes first.
     */
    private final void advanceIteratorToCurrentLocation(Logger log) {
        long currentCount = (long) getCurrentCount();
        ForEachFileActionMessages.currentCount(log, getClass(), currentCount);

        for (long i = 0; i < currentCount && fileNameIterator.hasNext(); i++) {
            String name = (String) fileNameIterator.next(); // exclude - we skip
                                                            // up to the counter
                                                            // value
            ForEachFileActionMessages.skipFile(log, getClass(), name);
        }
    }

    /**
     * A TreeSet keeps the names in natural order and lists a file found by overlapping criteria
     * only once. Each criterion is given the flow's logger before its search runs.
     */
    private final void initFileIterator(Logger log) throws FileActionException {
        SortedSet fileNameList = new TreeSet();

        FileMessages.buildFileList(log, getClass());
        Iterator it = getVariablePrivate().files.iterator();

        while (it.hasNext()) { 
           FileCriteriaDev files = (FileCriteriaDev) it.next();
           ((AbstractFileCriteria) files).setLogger(log);
           addFileNames(fileNameList, files.searchExistingFilesAndDirs());
        }

        log.finest(FileMessages.filesFound(fileNameList));

        fileNameIterator = fileNameList.iterator();
    }

    /**
     * Local scans give include patterns that hold their matching file names; those names are
     * added in place of the pattern.
     */
    static void addFileNames(Collection names, Set found) {
        // Any File_Pattern entry is replaced by its matching file names; any other entry is added
        // as it is.
        for (Iterator it = found.iterator(); it.hasNext();) {
            Object entry = it.next();
            if (entry instanceof File_Pattern) {
                names.addAll(((File_Pattern) entry).getMatchingFiles());
            } else {
                names.add(entry);
            }
        }
    }

    /**
     * With the iterator null and the counter at zero, the next execute starts again from the first
     * name.
     */
    private final void expireOldData() {
        fileNameIterator = null;

        For_Each_File variable = getVariablePrivate();
        variable.current_count = 0d;
        setVariable(variable);
    }

    private final void firstPassOrPostTransactionBreak(Logger log) throws FileActionException {
        initFileIterator(log);
        advanceIteratorToCurrentLocation(log);
    }

    /**
     * Creates the state variable on first access, so the getters and setters also work on a
     * freshly built action.
     */
    private final For_Each_File getVariablePrivate() {
        if (!getVariableManager().contains("FOR_EACH_FILE"))
            getVariableManager().put("FOR_EACH_FILE", new For_Each_File());
        return (For_Each_File) getVariableManager().get("FOR_EACH_FILE");
    }

    public ForEachFileActionImpl() {
        super();
    }

    public ForEachFileActionImpl(FlowChartImpl fc, String actionName) {
        super(fc, actionName);
    }
}
