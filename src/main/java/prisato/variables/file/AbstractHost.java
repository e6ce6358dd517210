package prisato.variables.file;

import flux.EngineException;
import flux.FlowContext;
import flux.file.FileActionException;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ActionError;
import prisato.dev.file.FileCriteriaDev;
import prisato.dev.file.HostDev;
import prisato.dev.file.HostFile;
import prisato.file.TreeRootAndIncludePatterns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Base of the hosts: a file system whose files are HostFile objects made by the host, so one
 * delete serves every host.
 */
public abstract class AbstractHost extends AbstractFileSystem implements HostDev {

    /**
     * The implementation of the "Delete" action: deletes the files the criteria match, then the
     * matched directories, deepest first. A directory that still holds files the criteria
     * exclude is not empty, so it stays.
     * @return the number of files that could not be deleted
     */
    public long delete(FileCriteriaDev criteria, FlowContext flowContext) throws EngineException, FileActionException {
        long errorCount = 0;
        try {
            // A failure in setup is wrapped before anything is searched or deleted.
            setup(flowContext);
        } catch (Exception e) {
            throw new FileActionException(e, null, null);
        }
        Logger log = flowContext.getLogger();
        ((AbstractFileCriteria) criteria).setLogger(log);

        Set files = new HashSet();
        List dirs = new ArrayList();
        if (this instanceof AbstractNetworkHost) {
            // Network scans hand back tree roots holding the HostFile objects found, files and
            // directories together, and the excluded entries separately (as copyTo takes them).
            for (Iterator it = criteria.searchExistingFilesAndDirs().iterator(); it.hasNext();) {
                Object entry = it.next();
                // A tree root adds every HostFile it holds; any other entry is added as it is.
                files.addAll(entry instanceof TreeRootAndIncludePatterns ? ((TreeRootAndIncludePatterns) entry).getHostFiles() : Collections.singleton(entry));
            }
            // Excluded entries are removed by equality with the HostFile objects found.
            files.removeAll(criteria.searchExcludedFilesAndDirs());
            for (Iterator it = files.iterator(); it.hasNext();) {
                HostFile file = (HostFile) it.next();
                // Directories move to dirs as paths, leaving only files in the set.
                if (file.isDirectory()) {
                    dirs.add(file.getAbsolutePath());
                    it.remove();
                }
            }
        } else {
            // The second set is filled by the search and then dropped; only the files are kept.
            criteria.searchExistingFilesAndDirsForDelete(files, new HashSet());
            for (Iterator it = criteria.searchExistingDirs().iterator(); it.hasNext();) {
                dirs.add(toHostFile(it.next()).getAbsolutePath());
            }
        }
        // Only files count towards the returned error count; each failure is logged as a warning
        // and recorded as unsuccessful.
        for (Iterator it = files.iterator(); it.hasNext();) {
            HostFile file = toHostFile(it.next());
            if (file.delete()) {
                addDeletedFilesMessage(criteria, file);
                addSuccessfulFiles(file.getAbsolutePath(), criteria, null, null, log);
            } else {
                log.log(Level.WARNING, ActionError.makeFileDeleteError(file.getAbsolutePath()));
                addUnsuccessfulFiles(file.getAbsolutePath(), criteria, null, null);
                errorCount++;
            }
        }

        // Reverse order puts a directory after everything below it.
        Collections.sort(dirs, Collections.reverseOrder());
        // For example, "/d", "/d/e" and "/d/e/f" are tried as "/d/e/f", then "/d/e", then "/d".
        for (Iterator it = dirs.iterator(); it.hasNext();) {
            HostFile dir = makeFileObject((String) it.next());
            // A directory that cannot be deleted, for example one still holding excluded files, is
            // neither logged nor counted.
            if (dir.delete()) {
                addDeletedDirectoriesMessage(criteria, dir);
            }
        }

        try {
            // Cleanup runs after every file and directory has been tried, whatever their results.
            cleanup(criteria);
        } catch (Exception e) {
            throw new FileActionException(e, null, null);
        }
        return errorCount;
    }

    /**
     * Scans of local hosts hand back path names, scans of network hosts HostFile objects.
     */
    private final HostFile toHostFile(Object entry) throws FileActionException {
        if (entry instanceof HostFile) {
            return (HostFile) entry;
        }
        return makeFileObject((String) entry);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
