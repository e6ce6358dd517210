/*
 * Implements a polling file trigger that fires only once matched files have stayed unmodified for
 * a configured stable period. execute first calls init, which records a baseline timestamp per
 * file criterion: the newest modification time on network hosts, otherwise the current time. It
 * then searches each criterion, keeps files the subclass test counts as changed after that
 * baseline, and collects those whose modification time plus the stable period has already passed.
 * All state lives in a File_Stable object read with getVariable and written back with setVariable
 * after each change. calculatePollingDate uses the stored remainder to schedule the next poll, and
 * getResult sorts the matches and resets that state when the trigger fires.
 */
package prisato.file;

import flux.EngineException;
import flux.FlowContext;
import flux.dev.NotTriggeredException;
import flux.file.FileInfo;
import flux.file.FileStableTrigger;
import flux.file.FileTrigger;
import flux.file.SortOrder;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ActionError;
import prisato.FlowChartImpl;
import prisato.audittrail.AuditTrailConstants;
import prisato.dev.file.FileCriteriaDev;
import prisato.dev.file.FileSystemDev;
import prisato.dev.file.HostFile;
import prisato.logging.messages.action.FileTriggerMessages;
import prisato.util.FileCriteriaSortingUtility;
import prisato.variables.file.AbstractFileCriteria;
import prisato.variables.file.AbstractFileSystem;
import prisato.variables.file.AbstractNetworkHost;
import prisato.variables.file.File_Pattern;
import prisato.variables.file.File_Stable;
import prisato.variables.file.File_T;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractFileStableTrigger extends AbstractFileTriggerImpl implements FileStableTrigger {


    /**
     * Returns relativeTo plus the polling delay, unless a stable countdown is running
     * (ready_to_fire) and ends sooner, in which case the countdown's end is returned instead;
     * returns null if a time expression cannot be applied.
     */
    protected Date calculatePollingDate(Date relativeTo) {
        File_Stable variable = (File_Stable) getVariable();
        try {
            Date nextPoll = getHelper().applyTimeExpression(relativeTo, getPollingDelay(), null, null);
            //if there was a change in last poll and we have a remainder for the next poll,
            // use the smaller one
            if (variable.ready_to_fire) {
                // Splits the remainder in milliseconds into days, hours, minutes, seconds and
                // milliseconds so it can be written as a time expression; for example 90061001 ms
                // gives 1 day, 1 hour, 1 minute, 1 second and 1 ms.
                long long_test_duration = variable.remainder;
                long seconds = long_test_duration / 1000;
                long minutes = seconds / 60;
                long hours = minutes / 60;
                long days = hours / 24;
                // Each unit has the larger units subtracted so it holds only its own share; the
                // order matters because each line uses the already reduced values above it.
                hours = hours - (days * 24);
                minutes = minutes - ((hours * 60) + (days * 24 * 60));
                seconds = seconds - ((minutes * 60) + (hours * 60 * 60) + (days * 24 * 60 * 60));
                long milliseconds = long_test_duration
                        - ((seconds * 1000) + (minutes * 60 * 1000) + (hours * 60 * 60 * 1000)
                        + (days * 24 * 60 * 60 * 1000));
                // Builds an expression such as "+1d+1H+1m+1s+1S" from the parts above and applies
                // it to relativeTo.
                String nextStableTimeExpression =
                        new StringBuffer().append("+").append(days).append("d")
                                .append("+").append(hours).append("H")
                                .append("+").append(minutes).append("m")
                                .append("+").append(seconds).append("s")
                                .append("+").append(milliseconds).append("S").toString();
                Date nextStablePeriod = getHelper().applyTimeExpression(relativeTo, nextStableTimeExpression, null, null);
                // The countdown ends after the next regular poll, so poll normally and keep only
                // the part of the remainder still left after that poll, clamped at zero.
                if (nextStablePeriod.after(nextPoll)) {
                    //set remainder to diff b/t 2 dates
                    variable.remainder = nextStablePeriod.getTime() - nextPoll.getTime();
                    if(variable.remainder<0){
                    	variable.remainder=0;
                    }
                    setVariable(variable);
                    return nextPoll;
                } else {
                    // The countdown ends first, so the poll is scheduled at its end and nothing is
                    // carried over.
                    variable.remainder = 0l;
                    setVariable(variable);
                    return nextStablePeriod;
                }
            } else {
                return nextPoll;
            }
        } catch (EngineException e) {
            return null;
        }
    }


    /**
     * Supplies the File_Stable state object that getVariable stores when none exists yet.
     */
    protected File_T getNewVariableInstance() {
        return new File_Stable();
    }


    /**
     * Rebuilds the baselines only when some criterion in the files set has no start_times entry;
     * otherwise the stored timestamps are kept, so repeated polls measure against the same
     * baseline.
     */
    protected void init(FlowContext flowContext) throws Exception {
        File_Stable variable = (File_Stable) getVariable();
        Map time_map = variable.start_times;
        Set filesSet = variable.files;
        boolean reinit_needed = false;
        //if all of the criteria are in the map, then we're done.
        Iterator iterator = filesSet.iterator();
        while (iterator.hasNext()) {
            FileCriteriaDev fileCriteria = (FileCriteriaDev) iterator.next();
            ((AbstractFileCriteria)fileCriteria).setLogger(flowContext.getLogger());
            if (time_map.size() == 0 || !time_map.containsKey(fileCriteria)) {
                reinit_needed = true;
                break;
            }
        }
        // Once a rebuild is needed, every criterion is re-initialised in the order from
        // sortSingleMatchingCriterias, including those that already had an entry.
        if (reinit_needed) {
            List sortedCriteria = FileCriteriaSortingUtility.sortSingleMatchingCriterias(filesSet);

            Iterator iterator1 = sortedCriteria.iterator();
            while (iterator1.hasNext()) {
                FileCriteriaDev fileCriteria = (FileCriteriaDev) iterator1.next();
                FileSystemDev host = (FileSystemDev) fileCriteria.getHost();
                // For network hosts the baseline is the newest modification time among the files
                // present now, so only later changes count; if no file is found the baseline stays
                // 0.
                if (host instanceof AbstractNetworkHost) {
                    host.setup(flowContext);
                    Set searchedFiles = fileCriteria.searchExistingFilesAndDirs();

                    // The first element of the search result is taken as the
                    // TreeRootAndIncludePatterns that holds the host files.
                    TreeRootAndIncludePatterns myTreeRootAndIncludePatterns = (TreeRootAndIncludePatterns) searchedFiles.iterator().next();
                    searchedFiles = myTreeRootAndIncludePatterns.getHostFiles();
                    
                    long maxTime = 0l;
                    Iterator iter = searchedFiles.iterator();
                    while (iter.hasNext()) {
                        HostFile hostFile = (HostFile) iter.next();

                        long lastModified = hostFile.lastModified();
                        if (lastModified > maxTime) {
                            maxTime = lastModified;
                        }

                    }
                    time_map.put(fileCriteria, new Long(maxTime));
                    // Any failure while releasing the host is rethrown as an EngineException.
                    try {
                        ((AbstractFileSystem) host).cleanup(fileCriteria);
                    } catch (Exception e) {
                        throw new EngineException(e);
                    }
                } else {
                    // Non-network criteria use the current clock time as their baseline.
                    time_map.put(fileCriteria, new Long(new Date().getTime()));
                }

                //reset the max time stamp of this criteria
                variable.max_times.put(fileCriteria, new Long(0l));

            }
        }
        setVariable(variable);
    }


    /** Gets the period of time a file remains unmodified before this 
     * action considers it be stable.
     * This method returns the time expression provided by setStablePeriod().
     * @return the period of time a file remains unmodified before this 
     * action considers it be stable.
     */
    public String getStablePeriod() {
        return ((File_Stable) getVariable()).period;
    }

    /**
     * Sets the period of time a file remains unmodified before this action
     * considers it be stable.
     * @param timeExpression the period of time a file remains unmodified before this action
     * considers it be stable.
     * @throws flux.EngineException if there was a problem with timeExpression.
     */
    public void setStablePeriod(String timeExpression) throws EngineException {
        // Applies the expression to the current time so periods landing in the past are rejected;
        // a zero delay is accepted, unlike setPollingDelay, which requires a positive one.
        Date now = new Date();
        Date date = getHelper().applyTimeExpression(now, timeExpression, null, null);
        long delay = date.getTime() - now.getTime();
        if (delay < 0) {
            throw new EngineException(ActionError.makeTimeExpressionNotPositiveError(timeExpression));
        }
        File_Stable variable = (File_Stable) getVariable();
        variable.period = timeExpression;
        setVariable(variable);
    }


    /**
     * Runs one poll: it initialises baselines, scans each criterion, and either returns a File_Res
     * with the stable files or throws NotTriggeredException. The result sets accumulate across all
     * criteria, while ready_to_fire, remainder and max_times live in the shared state and are
     * updated criterion by criterion.
     */
    public Object execute(FlowContext flowContext) throws Exception {
        init(flowContext);
        File_Stable variable = (File_Stable) getVariable();
        Set filesSet = variable.files;
        List sortedCriteria = FileCriteriaSortingUtility.sortSingleMatchingCriterias(filesSet);
        Set resultList = new HashSet();
        Set oldFileResultList = new HashSet();
        Set fileInfoResultList = new HashSet();
        Set oldFileInfoResultList = new HashSet();
        Logger log = flowContext.getLogger();
        boolean changed = false;
        boolean oldFileFound = false;
        StringBuffer sb = new StringBuffer();
        boolean foundAllFiles = true;

        Iterator iterator = sortedCriteria.iterator();
        while (iterator.hasNext()) {
            FileCriteriaDev fileCriteria = (FileCriteriaDev) iterator.next();
            ((AbstractFileCriteria) fileCriteria).setLogger(log);
            FileSystemDev host = (FileSystemDev) fileCriteria.getHost();
            host.setup(flowContext);
            // Both lookups depend on init having stored entries for this criterion; max_times
            // holds the newest change seen so far and is used to detect fresh modifications
            // between polls.
            long fc_time_stamp = ((Long) variable.start_times.get(fileCriteria)).longValue();
            long maxTimeStamp = ((Long) variable.max_times.get(fileCriteria)).longValue();
            if (isMaxTimeStampZero(maxTimeStamp)) {
                maxTimeStamp = fc_time_stamp;
            }

            // The search result may hold File_Pattern entries (matches plus a minimum-count
            // check), plain String paths, or a TreeRootAndIncludePatterns; the loop stops at the
            // first TreeRootAndIncludePatterns.
            Set filesByIncludes = fileCriteria.searchExistingFilesAndDirs();
            Set searchedFiles = new HashSet();

            boolean allMinimumNumberFound = true;
            boolean singleMinimumNumberFound = false;
            boolean setIsIncludePatterns = true;

            Iterator includeIterator = filesByIncludes.iterator();
            TreeRootAndIncludePatterns myTreeRootAndIncludePatterns = null;


            while (includeIterator.hasNext() && setIsIncludePatterns) {
                Object myObject = includeIterator.next();

                if (myObject instanceof File_Pattern) {

                    File_Pattern myFilePattern = (File_Pattern) myObject;

                    // Records whether any pattern met its minimum and whether every pattern did;
                    // both feed the ready_to_fire check after the file loop.
                    if (myFilePattern.hasMetMinimumLimit()) {

                        singleMinimumNumberFound = true;

                    } else {
                        allMinimumNumberFound = false;
                    }
                    searchedFiles.addAll(myFilePattern.getMatchingFiles());

                } else if (myObject instanceof String) {
                    searchedFiles.add(myObject);
                } else {
                    myTreeRootAndIncludePatterns = (TreeRootAndIncludePatterns) myObject;
                    setIsIncludePatterns = false;

                }
            }

            // When a TreeRootAndIncludePatterns was found, its host files replace whatever was
            // collected before it, and its include patterns go through the same minimum checks.
            if (!setIsIncludePatterns) {
                //using patterns
                //search existing directories
                searchedFiles = myTreeRootAndIncludePatterns.getHostFiles();

                Set extractedIncludePatterns = myTreeRootAndIncludePatterns.getIncludePatterns();
                Iterator extractedIncludeIterator = extractedIncludePatterns.iterator();

                while (extractedIncludeIterator.hasNext()) {
                    File_Pattern myExtractedFilePattern = (File_Pattern) extractedIncludeIterator.next();

                    if (myExtractedFilePattern.hasMetMinimumLimit()) {

                        singleMinimumNumberFound = true;
                    } else {
                        allMinimumNumberFound = false;
                    }
                }
            }

            if (searchedFiles.size() < 1) {
                foundAllFiles = false;
            }
            //format the host path if it's a network. We don't want the entire URL.
            if (host instanceof AbstractNetworkHost) {
                Set names = new HashSet();
                Iterator namesIter = searchedFiles.iterator();
                while (namesIter.hasNext()) {
                    names.add(((HostFile) namesIter.next()).getPath());
                }
                addNameValuePair(sb, AuditTrailConstants.FILESFOUND, names);
            } else {
                FileTriggerMessages.foundFiles(log, getClass(), searchedFiles);
                addNameValuePair(sb, AuditTrailConstants.FILESFOUND, searchedFiles);
            }
            Iterator iter = searchedFiles.iterator();
            while (iter.hasNext()) {
                //creates the files objects (regardless of if it's a network or not)
                HostFile file;
                // Network entries are already HostFile objects; other entries are path strings
                // turned into file objects by the host.
                if (host instanceof AbstractNetworkHost) {
                    file = (HostFile) iter.next();
                } else {
                    file = host.makeFileObject((String) iter.next());
                }
                long lastModified = file.lastModified();
                // Only files the subclass counts as changed after the baseline are candidates. Any
                // such file sets ready_to_fire, and one newer than the stored max marks the poll
                // as changed, which restarts the countdown below.
                if (isLastModifiedGreaterThanFcTimeStamp(lastModified, fc_time_stamp)) {
                    variable.ready_to_fire = true;
                    if (lastModified > maxTimeStamp) {
                        changed = true;
                        maxTimeStamp = lastModified;
                    }
                    //check old file condition
                    Date currentDate = new Date();
                    // Here remainder is the stable period in milliseconds. With a 5 minute period,
                    // a file last modified 6 minutes ago qualifies and one modified 3 minutes ago
                    // does not.
                    long remainder = getHelper().applyTimeExpression(currentDate, variable.period, null, null).getTime() - currentDate.getTime();
                    FileInfo info = host.makeFileInfoObject(file);
                    // Files for which the host returns no FileInfo are never added to the results.
                    if (info != null && (lastModified + remainder) <= new Date().getTime()) {
                        //found an older file
                        oldFileFound = true;
                        oldFileResultList.add(host.makeUrl(file.getAbsolutePath()));
                        oldFileInfoResultList.add(info);
                        //add all the matches.. 
                        fileInfoResultList.add(info);
                        resultList.add(host.makeUrl(file.getAbsolutePath()));
                    }

                } else {
                    //file has been modified recently. Output diagnostic and do not include it
                    log.log(Level.INFO, new StringBuffer().append("The file ").append(file.getName()).append(" has been modified ").append("recently. This file will be excluded from the results.").toString());
                }
            }

            FileTriggerMessages.newFiles(log, getClass(), searchedFiles);
            variable.max_times.put(fileCriteria, new Long(maxTimeStamp));
            // resultList holds matches from every criterion processed so far. The flag is
            // therefore cleared only when nothing has qualified yet, or when patterns exist and
            // none of them met its minimum.
            if (resultList.size() <= 0 || (!allMinimumNumberFound && !singleMinimumNumberFound)) {
                variable.ready_to_fire = false;
            }
            // A new modification restarts the countdown at the full stable period.
            if (changed) {
                setRemainder(variable);
            }
            setVariable(variable);
            ((AbstractFileSystem) host).cleanup(fileCriteria);
        }
        // Fires when the flag survived all criteria and either the countdown has run out or at
        // least one file has already been unmodified for the full period.
        if (variable.ready_to_fire && (variable.remainder <= 0 || oldFileFound)) {
            FileTrigger.File_Res result = getResult(variable, resultList, oldFileFound, oldFileResultList,
                    fileInfoResultList, oldFileInfoResultList, log);
            audit(flowContext, sb.toString());
            // Clearing POLLED_ONCE lets the next poll that does not fire be audited again.
            getVariableManager().remove(POLLED_ONCE);
            return result;
        } else {
            /*
             to reduce clutter only the first poll without a trigger is
             recorded in the audit trail.
            */
            if(getVariableManager().get(POLLED_ONCE)==null){
                audit(flowContext, sb.toString());
                getVariableManager().put(POLLED_ONCE,POLLED_ONCE);
            }
            // Signals that this poll did not fire; the state saved above is kept for the next
            // poll.
            throw new NotTriggeredException();
        }

    }

    /**
     * Builds the trigger result from the collected URLs and FileInfo objects, removes duplicates
     * and sorts them, then resets and saves the stored state.
     */
    private final FileTrigger.File_Res getResult(File_Stable variable, Set resultList, boolean oldFileFound, Set oldFileResultList, Set fileInfoResultList, Set oldFileInfoResultList, Logger log) {

        FileTrigger.File_Res result = new FileTrigger.File_Res();

        if (oldFileFound) {
            //keep the old files together with the other results
            resultList.addAll(oldFileResultList);
            fileInfoResultList.addAll(oldFileInfoResultList);
        }

        // execute calls this only while ready_to_fire is true, so the lists are always filled
        // here.
        if (variable.remainder == 0 || variable.ready_to_fire) {
            result.url_string_matches = new ArrayList(resultList);
            result.fileinfo_matches = new ArrayList(fileInfoResultList);
        }


        //code to remove duplicates from result.url_string_matches and result.fileinfo_matches
        //use set to add possible duplicates
        Set results = new HashSet();
        // Passing both lists through sets drops duplicate entries; their order is then fixed by
        // the sort below.
        Set infoResults = new HashSet();
        results.addAll(result.url_string_matches);
        infoResults.addAll(result.fileinfo_matches);

        //clear both lists
        result.url_string_matches.clear();
        result.fileinfo_matches.clear();

        //add the unique elements back to the lists
        result.url_string_matches.addAll(results);
        result.fileinfo_matches.addAll(infoResults);

        //sort the fileinfo_matches in the sort order and then synchronize the url_string_matches to fileinfo_matches.
        if (getSortOrder() == null) {
            // Without a sort order only the URL strings are sorted, in natural String order, and
            // fileinfo_matches keeps its set order.
            Collections.sort(result.url_string_matches);

        } else {

            // The FileInfo list is sorted first, and the URL list is then rearranged to match it
            // position by position.
            Collections.sort(result.fileinfo_matches, SortOrder.getComparator(getSortOrder().toString()));

            //reorder url_string_matches by the URLs of fileinfo_matches
            try {
                sortUrlMatches(result.url_string_matches, result.fileinfo_matches);
            } catch (MalformedURLException e) {
                //just sort with the default(natural) order
                log.warning(new StringBuffer("Unable to sort url_string_matches. The list will not be sorted in the specified order. The below message was generated:\n").append(e.getMessage()).toString());
                Collections.sort(result.url_string_matches);
            }
        }

        // Resets the state after firing, so the next poll does not reuse this poll's flags and
        // countdown.
        variable.reset();
        setVariable(variable);
        return result;
    }

    /**
     * Moves each URL string to the index of the FileInfo with the same URL, so both lists end up
     * in the same order. For example, urls [b, a] with infos [a, b] become [a, b] once a moves
     * from index 1 to 0. A string that cannot be parsed as a URL raises MalformedURLException.
     */
    private final void sortUrlMatches(List url_string_matches, List fileinfo_matches) throws MalformedURLException {

        //iterate fileinfo_matches
        for (int i = 0; i < fileinfo_matches.size(); i++) {

            URL info_url = ((FileInfo) fileinfo_matches.get(i)).url;

            for (int j = 0; j < url_string_matches.size(); j++) {
                URL url = new URL((String) url_string_matches.get(j));
                if (info_url.toString().equals(url.toString())) {
                    //now move the URL correspondingly
                    url_string_matches.add(i, url_string_matches.remove(j));
                }
            }
        }

    }

    /**
     * Sets remainder to the stable period in milliseconds measured from now, clamped at zero,
     * which restarts the countdown used by calculatePollingDate and execute.
     */
    private final void setRemainder(File_Stable variable) throws EngineException {
        Date currentDate = new Date();
        variable.remainder = getHelper().applyTimeExpression(currentDate, variable.period, null, null).getTime() - currentDate.getTime();
        if(variable.remainder<0L){
        	variable.remainder=0L;
        }
    }

    /**
     * Subclass rule deciding whether a file's modification time counts as a change after the
     * criterion's baseline.
     */
    protected abstract boolean isLastModifiedGreaterThanFcTimeStamp(long lastModified, long fcTimeStamp);

    /**
     * Subclass rule deciding whether the stored max time counts as unset, so that execute uses the
     * baseline instead.
     */
    protected abstract boolean isMaxTimeStampZero(long maxTimeStamp);

    public AbstractFileStableTrigger() { //required default constructor
        super(); //invoke super default constructor of AbstractFileTriggerImpl.java.
    }


    public AbstractFileStableTrigger(FlowChartImpl fc, String actionName, String variableName) {
        super(fc, actionName, variableName); //constructor of super (AbstractFileTriggerImpl)
    }


}
