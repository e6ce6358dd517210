/*
 * Wraps a JSCAPE Ftp or Ftps client, held in the untyped client field, behind the FtpClientAdapter
 * operations: connecting, changing and creating directories, listing, deleting, renaming,
 * uploading and opening transfer streams. Each operation that talks to the server tests whether
 * client is an Ftp and otherwise casts it to Ftps, so both protocols share the same logic. In
 * issue-cd mode a path is walked one directory at a time by changeDirectoryRecursively or its
 * parent-only variant, and the command then runs on the bare name. Afterwards the starting
 * directory is restored, either by climbing back the counted levels or by one change to the saved
 * directory. Raw library listing entries are renamed to full paths and turned into FtpFile objects
 * by makeFluxFtpFile, which also works out the last-modified time.
 */
package prisato.ftp;

import com.jscape.inet.ftp.Ftp;
import com.jscape.inet.ftp.FtpException;
import com.jscape.inet.ftps.Ftps;

import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.FtpHost;
import flux.logging.Level;
import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.ErrorMessages;
import prisato.dev.file.FileSystemDev;
import prisato.file.FileCriteriaHelper;
import prisato.file.FtpClientAdapter;
import prisato.file.FtpFile;
import prisato.file.streaming.input.FtpInputStream;
import prisato.file.streaming.output.FtpOutputStream;
import prisato.logging.messages.action.FileMessages;
import prisato.util.RegularExpressionEvaluator;
import prisato.variables.file.Ftp_Host;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Adapts JSCAPE Ftp and Ftps operations to our own operations.
 */

public abstract class AbstractFtpAdapter extends FtpClientAdapter {

    /**
     * Implemented by subclasses to open the connection to host and port, given a configuration
     * node listing TLS protocols to disable.
     */
    protected abstract void connect(String host, int port, RuntimeConfigurationNode disabledTLSProtocols) throws SocketException, FileActionException;

    /**
     * Implemented by subclasses to connect and authenticate in one call, reporting failures as
     * FileActionException.
     */
    public abstract void connectAndLogin(String host, int port, String username, String password, RuntimeConfigurationNode disabledTLSProtocols, Logger log) throws FileActionException;

    /**
     * Sends one directory change for the whole pathname, relative or absolute; a library
     * FtpException is logged and turned into false instead of being thrown, so callers must check
     * the result.
     */
    public boolean changeWorkingDirectory(String pathname)
            throws FileActionException {

        try {
            if (client instanceof Ftp) {
                ((Ftp) client).setDir(pathname);
            } else {
                ((Ftps) client).setDir(pathname);
            }
            return true;
        } catch (FtpException e) {

            log("Could not change directory.\n" + e.getMessage());
            return false;
        }
    }

    /**
     * Deletes a file, or a directory when isFile is false, and returns true unless the library
     * raises FtpException. In issue-cd mode a file is deleted by its bare name from inside its
     * parent, and a directory by its last path component from inside that component's parent; the
     * finally block then changes back to the starting directory.
     */
    public boolean delete(String pathname, boolean isFile,
                          boolean issueCdCommand) throws FileActionException {

        boolean result;

        FileVariable file = null;

        try {
            if (isFile) {

                if (issueCdCommand) {
                    // For "/a/b/c.txt" this enters a and b and yields the name "c.txt", which
                    // deleteFile then receives.
                    file =
                            changeDirectoryRecursively(pathname);
                    if (client instanceof Ftp) {
                        ((Ftp) client).deleteFile(file.
                                getFile());
                    } else {
                        ((Ftps) client).deleteFile(file.
                                getFile());
                    }
                } else {

                    if (client instanceof Ftp) {
                        ((Ftp) client).deleteFile(pathname);
                    } else {
                        ((Ftps) client).deleteFile(pathname);
                    }
                }

            } else {
                if (issueCdCommand) {
                    // For "/a/b/old" this enters a and b and yields "old" as the name to remove; a
                    // FileActionException raised here is not caught below and leaves file null.
                    file =
                            changeDirectoryRecursivelyToParentOfLastSubDirectory(
                                    pathname);
                    if (client instanceof Ftp) {
                        ((Ftp) client).deleteDir(file.
                                getFile());
                    } else {
                        ((Ftps) client).deleteDir(file.
                                getFile());
                    }
                    // Restores the starting directory right after the removal; the finally block
                    // repeats the restore, which also covers a failed deleteDir.
                    if (client instanceof Ftp) {
                        ((Ftp) client).setDir(file.
                                getDirectory());
                    } else {
                        ((Ftps) client).setDir(file.
                                getDirectory());
                    }
                } else {

                    if (client instanceof Ftp) {
                        ((Ftp) client).deleteDir(pathname);
                    } else {
                        ((Ftps) client).deleteDir(pathname);
                    }
                }

            }
            result = true;
        } catch (FtpException e) {
            log("Could not delete the file " + pathname + ".\n" +
                        e.getMessage());
            result = false;
        } finally {
            // The restore runs whether or not the delete succeeded, but only when a FileVariable
            // was obtained and its starting directory is not empty, since an empty directory is
            // what changeDirectoryRecursively returns after a failed descent.
            if (issueCdCommand) {
                try {
                    // An Ftp client with a null file also takes this first branch, but its null
                    // check makes it do nothing, so the outcome matches the Ftp branch.
                    if (!(client instanceof Ftp) || file == null) {
                        if (file != null &&
                                !file.getDirectory().
                                        equalsIgnoreCase("")) {
                            ((Ftps) client).setDir(file.
                                    getDirectory());
                        }
                    } else {
                        if (file != null &&
                                !file.getDirectory().
                                        equalsIgnoreCase("")) {
                            ((Ftp) client).setDir(file.
                                    getDirectory());
                        }
                    }
                } catch (FtpException e) {
                    // A failed restore is logged at SEVERE and does not change the result of the
                    // delete.
                    log(e.getMessage(), e, Level.SEVERE);
                }
            }
        }

        return result;
    }

    /**
     * Changes into each directory of the given path's parent and returns the
     * starting directory, the file name and the number of levels descended.
     */
    protected FileVariable changeDirectoryRecursively(String remote) {

        // Both start as the whole path: in the trailing-separator case the whole path is
        // descended, and in the no-separator case the whole path is the file name.
        String temp_path = remote;
        String file_name = remote;

        int levels = 0;

        // Unless the path ends with a separator, its last component is taken as a file name and
        // not entered: "/a/b/c.txt" splits at the last "/" into "/a/b" and "c.txt", while "a/b/"
        // keeps the whole path to descend and an empty name.
        if (!FileCriteriaHelper.isEndedWithSlash(remote)) {
            String seperator =
                    FileCriteriaHelper.determineSlash(remote);
            if (seperator != null) {

                int beginFileIndex = remote.lastIndexOf(seperator);
                temp_path = remote.substring(0, beginFileIndex);
                file_name = remote.substring(beginFileIndex + 1);
            } else {
                // A bare name such as "c.txt" means no directory is entered and zero levels are
                // counted.
                temp_path = "";
            }

        } else {
            file_name = "";
        }

        String temp_dir = null;

        try {
            if (client instanceof Ftp) {
                // The starting directory is read before any change so callers can change straight
                // back to it.
                temp_dir = ((Ftp) client).getDir();
            } else {
                temp_dir = ((Ftps) client).getDir();
            }

            // Splitting on both slash kinds drops empty tokens, so "/a/b" yields "a" and "b" and a
            // leading separator adds no level; each token is sent as its own relative change.
            StringTokenizer st =
                    new StringTokenizer(temp_path, "/\\");

            while (st.hasMoreTokens()) {
                if (client instanceof Ftp) {
                    String token = st.nextToken();
                    ((Ftp) client).setDir(token);
                } else {
                    ((Ftps) client).setDir(st.nextToken());
                }

                // levels counts only successful changes, so it is exactly how far a failure has to
                // climb back.
                levels++;
            }
        } catch (FtpException e) {
            // On the first failed change the entered levels are climbed back and a FileVariable of
            // empty directory, empty file and zero levels is returned; callers recognise this by
            // the empty directory, and a failed climb is only logged.
            log.log(Level.INFO, e);
            try {
                setCurrentDirectoryUp(levels);
            } catch (FileActionException exception) {
                log.log(Level.INFO, exception);
            }
            return new FileVariable("", "", 0);
        }

        return new FileVariable(temp_dir, file_name, levels);
    }


    /**
     * Enters every component of remote except the last and returns the starting directory, the
     * last component and the number of levels entered; for "/a/b/c" it enters a and b and returns
     * "c" with 2 levels. An empty path yields an empty name and zero levels. An FtpException is
     * rethrown as FileActionException without climbing back.
     */
    protected FileVariable changeDirectoryRecursivelyToParentOfLastSubDirectory(
            String remote) throws FileActionException {

        try {
            String temp_dir = null;

            if (client instanceof Ftp) {
                temp_dir = ((Ftp) client).getDir();
            } else {
                temp_dir = ((Ftps) client).getDir();
            }
            StringTokenizer st =
                    new StringTokenizer(remote, "/\\");

            // The count is taken before any token is consumed so the loop can stop one short and
            // leave the final token for the name.
            int count = st.countTokens();

            int levels = 0;

            for (int i = 0; i < count - 1; i++) {
                if (client instanceof Ftp) {
                    ((Ftp) client).setDir(st.nextToken());
                } else {
                    ((Ftps) client).setDir(st.nextToken());
                }
                levels++;
            }

            String directory = "";
            if (count != 0) {
                directory = st.nextToken();
            }

            return new FileVariable(temp_dir, directory, levels);

        } catch (FtpException e) {
            throw new FileActionException(e.getMessage(), null, null);
        }
    }

    /**
     * Sends one change-up per level; zero or a negative count sends nothing. The first failure
     * stops the loop and is rethrown as FileActionException with empty maps, leaving the directory
     * only partly climbed.
     */
    protected void setCurrentDirectoryUp(int levels)
            throws FileActionException {

        for (int i = 0; i < levels; i++) {
            if (client instanceof Ftp) {
                try {
                    ((Ftp) client).setDirUp();
                } catch (FtpException e) {

                    Map map1 = new HashMap();
                    Map map2 = new HashMap();
                    throw new FileActionException(e, map1, map2);
                }
            } else {
                try {
                    ((Ftps) client).setDirUp();
                } catch (FtpException e) {

                    Map map1 = new HashMap();
                    Map map2 = new HashMap();
                    throw new FileActionException(e, map1, map2);
                }
            }
        }

    }

    /**
     * Disconnects the client and then, if the client's debug flag is set, interrupts the object
     * returned by getDebuger().
     */
    public void disconnect() throws FileActionException {
        if (client instanceof Ftp) {
            ((Ftp) client).disconnect();
            if (((Ftp) client).getDebug()) {
                getDebuger().interrupt();
            }
        } else {
            ((Ftps) client).disconnect();
            if (((Ftps) client).getDebug()) {
                getDebuger().interrupt();
            }
        }
    }

    /**
     * Reports whether listing filePath returns at least one entry, so a missing name counts as
     * absent and any FtpException yields false instead of an error. In issue-cd mode the parent is
     * entered first and only the bare name is listed. If changeDirectoryRecursively signals
     * failure with an empty starting directory, the full path is listed instead.
     */
    public boolean fileExists(String filePath, boolean issueCdCommand) {

        Enumeration enumeration;
        try {
            if (client instanceof Ftp) {
                if (!issueCdCommand) {
                    enumeration =
                            ((Ftp) client).
                                    getDirListing(filePath);
                } else {
                    FileVariable fileVariable =
                            changeDirectoryRecursively(filePath);
                    if (fileVariable != null &&
                            !fileVariable.getDirectory().equalsIgnoreCase("")) {
                        enumeration =
                                ((Ftp) client).
                                        getDirListing(fileVariable.getFile());
                        try {
                            // The Ftp client goes back by climbing the entered levels, and a
                            // failed climb is only logged; the Ftps branch below instead changes
                            // straight back to the saved starting directory.
                            setCurrentDirectoryUp(fileVariable.
                                    getLevels());
                        } catch (FileActionException e) {
                            log(e.getMessage(), e,
                                    Level.INFO);
                        }
                    } else {
                        enumeration =
                                ((Ftp) client).
                                        getDirListing(filePath);
                    }
                }
            } else {
                if (!issueCdCommand) {
                    enumeration =
                            ((Ftps) client).
                                    getDirListing(filePath);
                } else {
                    FileVariable fileVariable =
                            changeDirectoryRecursively(filePath);
                    if (fileVariable != null &&
                            !fileVariable.getDirectory().equalsIgnoreCase("")) {
                        enumeration =
                                ((Ftps) client).
                                        getDirListing(fileVariable.getFile());
                        ((Ftps) client).
                                setDir(fileVariable.getDirectory());
                    } else {
                        enumeration =
                                ((Ftps) client).
                                        getDirListing(filePath);
                    }
                }
            }
        } catch (FtpException e) {
            return false;
        }

        return enumeration.hasMoreElements();
    }

    /**
     * Returns one FtpFile for file_path, or null when the listing fails or is empty. A path that
     * can be entered is handled as a directory by getDirectoryAsFtpFile; otherwise the path is
     * listed and only the first entry is used.
     */
    public FtpFile getSingleFtpFile(String file_path, FileSystemDev host,
                                    boolean issueCdCommand) throws FileActionException {

        Enumeration listing;
        try {
            if (doesPathDenoteDirectory(file_path)) {
                return getDirectoryAsFtpFile(file_path, host);
            }

            if (client instanceof Ftp) {
                listing = ((Ftp) client).getDirListing(file_path);
            } else {
                listing = ((Ftps) client).getDirListing(file_path);
            }
        } catch (FtpException e) {
            log(FileMessages.failedToListDirectory(e.getMessage(), file_path));
            return null;
        }

        if (!listing.hasMoreElements()) {
            log(
                    "No matches were found for the path " +
                            file_path + ".");
            return null;
        }

        com.jscape.inet.ftp.FtpFile file =
                (com.jscape.inet.ftp.FtpFile) listing.nextElement();

        // The listing entry's name is replaced by the path the caller gave, so the result's path
        // is file_path as passed and not the bare name the server returned.
        file.setFilename(file_path);
        return makeFluxFtpFile(file, host);
    }

    /**
     * Copies a raw listing entry into a new FtpFile: path, with a trailing slash for directories,
     * directory flag, last-modified time, size, host, and read and write flags. The time comes
     * from the entry's date and time text. If that text cannot be parsed, it comes from a server
     * timestamp request.
     */
    private FtpFile makeFluxFtpFile(
            com.jscape.inet.ftp.FtpFile file, FileSystemDev host) throws FileActionException {
        FtpFile fluxFile = new FtpFile();

        // The cast requires host to be an FtpHost; any other FileSystemDev throws
        // ClassCastException.
        fluxFile.setHost((FtpHost) host);

        if (file.isDirectory()) {
            fluxFile.setPath(FileCriteriaHelper.appendSlash(
                    file.getFilename(), "/"));
        } else {
            fluxFile.setPath(file.getFilename());
        }
        fluxFile.setIsDir(file.isDirectory());


        // The date and time parts are joined with one space, so a listing date such as "Mar 05"
        // with time "14:30" becomes "Mar 05 14:30", the form the first pattern expects.
        String dateMod = file.getDate() + " " + file.getTime();

        // The no-argument formatter uses the default locale, so month names are parsed in that
        // locale's language.
        SimpleDateFormat format = new SimpleDateFormat();
        format.applyLocalizedPattern("MMM dd HH:mm");
        Date date = null;

        boolean hasYear = false;

        try {
            date = format.parse(dateMod);
        } catch (ParseException e) {
            // The second pattern accepts a four-digit year between the day and the time; a match
            // sets hasYear so the year adjustment below is skipped.
            format.applyLocalizedPattern("MMM dd yyyy HH:mm");
            try {
                date = format.parse(dateMod);
                hasYear = true;
            } catch (ParseException parseException) {
                // A directory whose text fits neither pattern skips the server request and keeps a
                // null date, so its last-modified time is not updated.
                if (!file.isDirectory()) {
                    try {
                        // In issue-cd mode the file's parent is entered, the timestamp is asked
                        // for by name, and the entered levels are climbed back; otherwise the full
                        // path is sent.
                        if (issueCDCommands) {
                            FileVariable fileVariable =
                                    changeDirectoryRecursively(
                                            fluxFile.getPath());
                            if (client instanceof Ftp) {
                                date =
                                        ((Ftp) client).
                                                getFileTimestamp(fluxFile.
                                                        getName());
                            } else {
                                date =
                                        ((Ftps) client).
                                                getFileTimestamp(fluxFile.
                                                        getName());
                            }
                            setCurrentDirectoryUp(fileVariable.
                                    getLevels());
                        } else {
                            if (client instanceof Ftp) {
                                date =
                                        ((Ftp) client).
                                                getFileTimestamp(fluxFile.
                                                        getPath());
                            } else {
                                date =
                                        ((Ftps) client).
                                                getFileTimestamp(fluxFile.
                                                        getPath());
                            }
                        }
                    } catch (Exception exception) {
                        // Any failure of the request, including a failed change of directory, ends
                        // here: the stack trace goes to standard error, the message is logged at
                        // INFO and the current time is used, with hasYear set so that time is left
                        // as it is.
                        System.out.println(
                                "fluxFile.getName() = " +
                                        fluxFile.getName());
                        exception.printStackTrace();
                        log("The \"Last Modified\" field could not be initialized. The date format your server returns is not supported by Flux. The field will be set to the current date and time.",
                                exception, Level.INFO);
                        hasYear = true;
                        date = new Date();
                    }
                }
            }
        }
        if (date != null) {

            // A date parsed without a year has year 1970, so it is moved to the current year. For
            // example "Mar 05 14:30" becomes 5 March 14:30 of this year, or of last year if that
            // would lie more than a day in the future (a day allows for clock and time zone skew).
            if (!hasYear) {
                Calendar calendar = new GregorianCalendar();
                int currentYear = calendar.get(java.util.Calendar.YEAR);
                // With the clock in early January, "Dec 30 10:00" placed in the current year lies
                // months past latest, so the block below moves it to the previous year.
                Date latest = new Date(calendar.getTimeInMillis() + 24L * 60 * 60 * 1000);

                calendar.setTime(date);
                calendar.set(java.util.Calendar.YEAR, currentYear);
                if (calendar.getTime().after(latest)) {
                    calendar.add(java.util.Calendar.YEAR, -1);
                }

                date = calendar.getTime();
            }

            fluxFile.
                    updateLastModified(date.getTime());
        }

        // Size, host and permission flags are filled in even when no time could be derived.
        fluxFile.setSize(file.getFilesize());
        fluxFile.setHost((FtpHost) host);

        // permissionsAnalyzer is asked separately for 'r' and 'w' over the same permission text,
        // giving the read and write flags.
        fluxFile.setRead(permissionsAnalyzer('r',
                file.getPermission()));
        fluxFile.setWrite(permissionsAnalyzer('w',
                file.getPermission()));

        return fluxFile;
    }

    /**
     * A path that cannot be entered as a directory is treated as a pattern, and its matching
     * entries are listed. A directory path yields a one-element array holding
     * getDirectoryAsFtpFile's result, which is null when that entry was not found.
     */
    public FtpFile[] listFiles(FileSystemDev host, String path,
                               boolean issueCdCommands) throws FileActionException {

        // The evaluator is built from the whole path; listCurrentDirectory sends its file pattern
        // for the server-side regex listing.
        RegularExpressionEvaluator analyst = new RegularExpressionEvaluator(path);

        log(
                "Listing file for path: \"" + path +
                        "\"");

        if (!doesPathDenoteDirectory(path)) {
            List list = listCurrentDirectory(analyst, path, host);
            FtpFile[] array = new FtpFile[list.size()];
            array =
                    (FtpFile[]) list.toArray(
                            array);

            return array;
        } else {
            FtpFile file = getDirectoryAsFtpFile(path, host);
            return new FtpFile[] {file};
        }
    }


    /**
     * Lists the entries of path's directory that match the evaluator's file pattern, names them by
     * parent plus bare name, drops "." and "..", and converts them through setupFtpFileList. The
     * host must be an Ftp_Host, whose issue-cd flag picks between walking into the directory and
     * changing to the parent in one step. An FtpException becomes a FileActionException with empty
     * maps.
     */
    public List listCurrentDirectory(RegularExpressionEvaluator analyst,
                                     String path, FileSystemDev host) throws FileActionException {

        try {
            String parent = "";
            String seperator = FileCriteriaHelper.determineSlash(path);
            if (seperator != null) {
                parent = path.substring(0, Math.max(path.lastIndexOf(seperator), 1));
            }
            Enumeration files;
            if (client instanceof Ftp) {
                {
                    if (((Ftp_Host) host).
                            isIssueCdCommandsMode()) {
                        // Walking the path enters its directory part and leaves the last component
                        // as the pattern; after the regex listing the entered levels are climbed
                        // back.
                        FileVariable fileVariable =
                                changeDirectoryRecursively(
                                        path);
                        if (fileVariable != null) {
                            files =
                                    ((Ftp) client).
                                            getDirListingRegex(
                                                    analyst.
                                                            getFilePattern());
                            setCurrentDirectoryUp(
                                    fileVariable.
                                            getLevels());
                        } else {
                            files =
                                    ((Ftp) client).
                                            getDirListing(path);
                        }
                    } else {
                        // Without cd mode the current directory is saved, the parent is entered in
                        // one change, and the saved directory is restored after listing; an empty
                        // parent lists the current directory as it is.
                        String dir =
                                ((Ftp) client).getDir();
                        if (!parent.
                                equalsIgnoreCase("")) {
                            ((Ftp) client).
                                    setDir(parent);
                        }
                        files =
                                ((Ftp) client).
                                        getDirListingRegex(
                                                analyst.
                                                        getFilePattern());
                        if (!parent.
                                equalsIgnoreCase("")) {
                            ((Ftp) client).setDir(dir);
                        }
                    }
                }
            } else {
                if (((Ftp_Host) host).isIssueCdCommandsMode()) {
                    {
                        FileVariable fileVariable =
                                changeDirectoryRecursively(
                                        path);
                        if (fileVariable != null) {
                            files =
                                    ((Ftps) client).
                                            getDirListingRegex(
                                                    analyst.
                                                            getFilePattern());
                            setCurrentDirectoryUp(
                                    fileVariable.
                                            getLevels());
                        } else {
                            files =
                                    ((Ftps) client).
                                            getDirListing(path);
                        }
                    }
                } else {
                    String dir =
                            ((Ftps) client).getDir();
                    if (!parent.
                            equalsIgnoreCase("")) {
                        ((Ftps) client).setDir(parent);
                    }
                    files =
                            ((Ftps) client).
                                    getDirListingRegex(
                                            analyst.
                                                    getFilePattern());
                    if (!parent.
                            equalsIgnoreCase("")) {
                        ((Ftps) client).setDir(dir);
                    }
                }
            }


            // An empty result is only logged together with the host name; processing continues and
            // an empty list is returned.
            if (!files.hasMoreElements()) {
                if (client instanceof Ftp) {
                    log(
                            ErrorMessages.makeNoFilesFoundForPathOnHost(
                                    path,
                                    ((Ftp) client).
                                            getHostname()));
                } else {
                    log(
                            ErrorMessages.makeNoFilesFoundForPathOnHost(
                                    path,
                                    ((Ftps) client).
                                            getHostname()));
                }
            }


            // Passing parent renames each raw entry to parent plus bare name, so "a.csv" listed
            // under "/data/in" becomes "/data/in/a.csv".
            List foundFiles = buildListFromEnum(files, parent, analyst, true);

            // buildListFromEnum keeps "." and ".." directory entries, so drop them here
            Iterator iter = foundFiles.iterator();
            while (iter.hasNext()) {
                String name = FileCriteriaHelper.getFileName(
                        ((com.jscape.inet.ftp.FtpFile) iter.next()).getFilename());
                if (name.equals(".") || name.equals("..")) {
                    iter.remove();
                }
            }

            return setupFtpFileList(host, foundFiles, path);
        } catch (FtpException e) {
            throw new FileActionException(e, new HashMap(),
                    new HashMap());
        }
    }

    /**
     * Returns the entries of files as a list, renaming each kept entry to parent, with a separator
     * added when parent is not empty, followed by its bare name. "." and ".." are skipped unless
     * includeDirectories is set and the entry is a directory. With includeDirectories false,
     * directories are dropped after renaming.
     */
    private List buildListFromEnum(Enumeration files, String parent, RegularExpressionEvaluator analyst, boolean includeDirectories) {
        List foundFiles = new ArrayList();
        while (files.hasMoreElements()) {
            com.jscape.inet.ftp.FtpFile file =
                    (com.jscape.inet.ftp.FtpFile) files.nextElement();

            if ((file.getFilename().equalsIgnoreCase(".") ||
                    file.getFilename().equalsIgnoreCase("..")) &&
                    !(includeDirectories &&
                            file.isDirectory())) {
                continue;
            } else {
                // A null or empty parent leaves names bare, as happens when the current directory
                // itself was listed.
                if (parent != null && !parent.equalsIgnoreCase("")) {
                    parent =
                            FileCriteriaHelper.appendSlash(parent,
                                    "/");
                }

                file.setFilename(
                        parent +
                                FileCriteriaHelper.getFileName(
                                        file.getFilename()));

                if (!includeDirectories && file.isDirectory()) {
                    continue;
                }

                foundFiles.add(file);
            }
        }
        return foundFiles;
    }

    /**
     * Enters path, collects the matching direct subdirectories and the matching files inside each
     * through listSubDirs, climbs back the entered levels and converts the entries. The Ftp and
     * Ftps branches run the same steps.
     */
    public List listDirectSubDirectories(RegularExpressionEvaluator analist,
                                         FileSystemDev host, String path) throws FileActionException {

        if (client instanceof Ftp) {
            {
                Ftp ftpClient =
                        (Ftp) client;

                List filesList = new ArrayList();
                FileVariable fileVariable = changeDirectoryRecursively(
                        path);
                if (fileVariable != null) {
                    listSubDirs(filesList, analist);
                    setCurrentDirectoryUp(fileVariable.getLevels());
                    return setupFtpFileList(host, filesList, path);
                } else {
                    return new ArrayList();
                }
            }
        } else {
            Ftps ftpsClient = (Ftps) client;

            List filesList = new ArrayList();
            FileVariable fileVariable = changeDirectoryRecursively(path);
            if (fileVariable != null) {
                listSubDirs(filesList, analist);
                setCurrentDirectoryUp(fileVariable.getLevels());
                return setupFtpFileList(host, filesList, path);
            } else {
                return new ArrayList();
            }
        }
    }

    /**
     * Enters path, gathers every matching file and directory beneath it depth-first through
     * listFilesRecursively, and converts the result. The finally block climbs back the entered
     * levels, also when listing or conversion throws. On a normal return, listFilesRecursively
     * with firstCall true ends in the directory it started in, so this climb returns to the
     * caller's directory.
     */
    public List listAllSubDirectories(RegularExpressionEvaluator analist,
                                      FileSystemDev host, String path) throws FileActionException {

        List filesList = new ArrayList();
        FileVariable fileVariable = null;
        try {
            fileVariable =
                    changeDirectoryRecursively(path);
            if (fileVariable != null) {
                listFilesRecursively(filesList, true, analist);
                return setupFtpFileList(host, filesList, path);
            } else {
                return new ArrayList();
            }
        } finally {
            setCurrentDirectoryUp(fileVariable.getLevels());
        }
    }


    /**
     * Adds to filesList each directory in the current directory whose bare name matches. It also
     * adds each matching plain file one level inside any directory, whether or not that
     * directory's own name matched. Each directory is entered by full path, listed and left with
     * one change-up, so the current directory is unchanged on return unless an FtpException
     * interrupts; that exception becomes a FileActionException.
     */
    private void listSubDirs(List filesList,
                             RegularExpressionEvaluator analyst)
            throws FileActionException {

        try {
            if (client instanceof Ftp) {
                {
                    Ftp ftpClient =
                            (Ftp) client;

                    com.jscape.inet.ftp.FtpFile file;
                    Enumeration dirListing =
                            ftpClient.getDirListing();
                    while (dirListing.hasMoreElements()) {
                        file =
                                (com.jscape.inet.ftp.FtpFile) dirListing.
                                        nextElement();
                        if (file.getFilename().
                                equalsIgnoreCase(".") ||
                                file.getFilename().
                                        equalsIgnoreCase("..") ||
                                !file.isDirectory()) {
                            continue;
                        } else {

                            if (analyst.matches(
                                    FileCriteriaHelper.
                                            getFileName(
                                                    file.getFilename()))) {
                                // The entry is added before it is renamed, but the list holds the
                                // same object, so the stored entry ends up with the full name set
                                // next.
                                filesList.add(file);
                            }

                            // If the current directory reads "/data", subdirectory "in" is renamed
                            // "/data/in/", a path that the following change uses to enter it.
                            file.setFilename(ftpClient.
                                    getDir() + "/" +
                                    FileCriteriaHelper.
                                            getFileName(
                                                    file.getFilename()) +
                                    "/");

                            ftpClient.setDir(file.
                                    getFilename());

                            Enumeration sub =
                                    ftpClient.
                                            getDirListing();
                            com.jscape.inet.ftp.FtpFile subfile;
                            while (sub.hasMoreElements()) {
                                subfile =
                                        (com.jscape.inet.ftp.FtpFile) sub.
                                                nextElement();
                                // Nested directories are skipped, so the search goes only one
                                // level below the current directory.
                                if (subfile.
                                        isDirectory()) {
                                    continue;
                                }


                                // A file "a.txt" inside "/data/in" is named "/data/in/a.txt" and
                                // then matched on its bare name.
                                subfile.setFilename(
                                        ftpClient.getDir() +
                                                "/" +
                                                FileCriteriaHelper.
                                                        getFileName(
                                                                subfile.
                                                                        getFilename()));
                                if (analyst.matches(
                                        FileCriteriaHelper.
                                                getFileName(
                                                        subfile.
                                                                getFilename()))) {
                                    filesList.add(subfile);
                                }
                            }
                            // One change-up returns from the entered subdirectory to the directory
                            // being listed, before its next entry is taken.
                            ftpClient.setDirUp();
                        }
                    }

                    return;
                }
            } else {
                Ftps ftpClient = (Ftps) client;

                com.jscape.inet.ftp.FtpFile file;
                Enumeration dirListing = ftpClient.getDirListing();
                while (dirListing.hasMoreElements()) {
                    file = (com.jscape.inet.ftp.FtpFile) dirListing.nextElement();
                    if (file.getFilename().equalsIgnoreCase(".") ||
                            file.getFilename().equalsIgnoreCase("..") ||
                            !file.isDirectory()) {
                        continue;
                    } else {

                        // Matching uses the bare listed name, before the raw listing name is
                        // built into current directory + "/" + name + "/".
                        if (analyst.matches(FileCriteriaHelper.getFileName(file.getFilename()))) {
                            filesList.add(file);
                        }

                        file.setFilename(ftpClient.getDir() + "/" +
                                file.getFilename() + "/");

                        ftpClient.setDir(file.getFilename());

                        Enumeration sub = ftpClient.getDirListing();
                        com.jscape.inet.ftp.FtpFile subfile;
                        while (sub.hasMoreElements()) {
                            subfile = (com.jscape.inet.ftp.FtpFile) sub.nextElement();
                            if (subfile.isDirectory()) {
                                continue;
                            }

                            subfile.setFilename(ftpClient.getDir() + "/" +
                                    FileCriteriaHelper.getFileName(subfile.getFilename()));
                            if (analyst.matches(FileCriteriaHelper.getFileName(
                                    subfile.getFilename()))) {
                                filesList.add(subfile);
                            }
                        }

                        // Returns to the directory being listed before the next entry is taken.
                        ftpClient.setDirUp();
                    }
                }

                return;
            }
        } catch (FtpException e) {
            throw new FileActionException(e.getMessage(),
                    new HashMap(), new HashMap());
        }
    }

    /**
     * Decides whether path is a directory by trying to change into it and then back to the saved
     * directory. It returns true only when both changes succeed, and false on any FtpException.
     */
    private boolean doesPathDenoteDirectory(String path) {

        try {
            if (client instanceof Ftp) {
                String previousDir =
                        ((Ftp) client).getDir();
                ((Ftp) client).setDir(path);
                ((Ftp) client).setDir(previousDir);
                return true;
            } else {
                String previousDir =
                        ((Ftps) client).getDir();
                ((Ftps) client).setDir(path);
                ((Ftps) client).setDir(previousDir);
                return true;
            }
        } catch (FtpException e) {
            return false;
        }
    }

    /**
     * Builds an FtpFile for a directory by listing its parent and finding the entry whose name
     * equals the last path component; the result's path is absolutePath with a trailing slash. Any
     * FtpException or FileActionException, or the lack of a matching entry, gives null.
     */
    protected FtpFile getDirectoryAsFtpFile(String absolutePath,
                                            FileSystemDev host) {
        com.jscape.inet.ftp.FtpFile file;
        try {
            FileVariable fileVariable =
                    changeDirectoryRecursivelyToParentOfLastSubDirectory(
                            absolutePath);
            if (fileVariable != null) {
                Enumeration enumeration;
                if (client instanceof Ftp) {
                    // The parent's listing is taken while inside it, and the starting directory is
                    // restored before the entries are read and converted.
                    enumeration =
                            ((Ftp) client).getDirListing();
                    ((Ftp) client).
                            setDir(fileVariable.getDirectory());
                } else {
                    enumeration =
                            ((Ftps) client).getDirListing();
                    ((Ftps) client).
                            setDir(fileVariable.getDirectory());
                }
                while (enumeration.hasMoreElements()) {
                    file =
                            (com.jscape.inet.ftp.FtpFile) enumeration.
                                    nextElement();

                    // Names are compared exactly, case included, against the bare last component.
                    if (file.getFilename().
                            equals(fileVariable.getFile())) {
                        FtpFile fluxFile = makeFluxFtpFile(file,
                                host);

                        fluxFile.
                                setPath(FileCriteriaHelper.
                                        appendSlash(absolutePath,
                                                "/"));

                        return fluxFile;
                    }
                }
            } else {
                return null;
            }
        } catch (FtpException e) {
            return null;
        } catch (FileActionException exp) {
            return null;
        }

        return null;
    }


    /**
     * Walks the current directory depth-first and adds to filesList every directory and file whose
     * bare name matches. Each is renamed to current directory + "/" + name, with a trailing "/"
     * for directories. A directory is entered by its new full name before the recursive call, and
     * a nested call changes up once when its listing runs out, so each descent is paired with one
     * climb. The top-level call, with firstCall true, does not change up; an FtpException becomes
     * a FileActionException.
     */
    public void listFilesRecursively(List filesList, boolean firstCall,
                                     RegularExpressionEvaluator evaluator) throws FileActionException {

        try {
            Enumeration enumeration;
            if (client instanceof Ftp) {
                {
                    enumeration =
                            ((Ftp) client).
                                    getDirListing();
                }
            } else {
                enumeration = ((Ftps) client).getDirListing();
            }

            {
                com.jscape.inet.ftp.FtpFile file;
                // The loop ends only through the return below, once the listing is exhausted.
                do {
                    if (!enumeration.hasMoreElements()) {
                        {
                            if (!firstCall) {
                                if (client instanceof Ftp) {
                                    {
                                        ((Ftp) client).
                                                setDirUp();
                                    }
                                } else {
                                    ((Ftps) client).setDirUp();
                                }
                            }
                            return;
                        }
                    }
                    file =
                            (com.jscape.inet.ftp.FtpFile) enumeration.
                                    nextElement();

                    if (file.getFilename().
                            equalsIgnoreCase(".") ||
                            file.getFilename().
                                    equalsIgnoreCase("..")) {
                        continue;
                    }

                    // A directory is added first, if its name matches, and is then descended into
                    // whether or not it matched.
                    if (file.isDirectory()) {
                        if (client instanceof Ftp) {
                            file.setFilename(
                                    ((Ftp) client).
                                            getDir() +
                                            "/" +
                                            FileCriteriaHelper.
                                                    getFileName(
                                                            file.getFilename()) +
                                            "/");
                        } else {
                            file.setFilename(
                                    ((Ftps) client).
                                            getDir() +
                                            "/" +
                                            FileCriteriaHelper.
                                                    getFileName(
                                                            file.getFilename()) +
                                            "/");

                        }

                        if (evaluator.matches(
                                FileCriteriaHelper.
                                        getFileName(
                                                file.getFilename()))) {
                            filesList.
                                    add(file);
                        }
                        if (client instanceof Ftp) {
                            ((Ftp) client).
                                    setDir(file.
                                            getFilename());
                        } else {
                            ((Ftps) client).
                                    setDir(file.
                                            getFilename());
                        }
                        // For "/r" holding directory "a" (which holds "g.txt") and file "f.txt",
                        // listed in that order, the entries come out as "/r/a/", then "/r/a/g.txt"
                        // from the nested call, then "/r/f.txt" after the nested call has climbed
                        // back to "/r".
                        listFilesRecursively(filesList,
                                false,
                                evaluator);
                    } else {
                        if (client instanceof Ftp) {
                            file.setFilename(
                                    ((Ftp) client).
                                            getDir() +
                                            "/" +
                                            FileCriteriaHelper.
                                                    getFileName(
                                                            file.getFilename()));
                        } else {
                            file.setFilename(
                                    ((Ftps) client).
                                            getDir() +
                                            "/" +
                                            FileCriteriaHelper.
                                                    getFileName(
                                                            file.getFilename()));
                        }

                        if (evaluator.matches(
                                FileCriteriaHelper.
                                        getFileName(
                                                file.getFilename()))) {
                            filesList.add(file);
                        }
                    }
                } while (true);
            }
        } catch (FtpException e) {
            throw new FileActionException(e.getMessage(), null, null);
        }
    }

    /**
     * Converts each raw entry through makeFluxFtpFile into a new list of the same order and size,
     * logging the count and each entry's name, directory flag and new path. A conversion failure
     * propagates, and then no list is returned.
     */
    protected List setupFtpFileList(FileSystemDev host,
                                    List filesList,
                                    String path) throws FileActionException {
        log(
                "Found " + filesList.size() +
                        " files or directories in \"" + path +
                        "\":");

        List newFiles = new ArrayList(filesList.size());

        com.jscape.inet.ftp.FtpFile file;

        for (int i = 0; i < filesList.size(); i++) {
            file = (com.jscape.inet.ftp.FtpFile) filesList.get(i);

            newFiles.add(
                    makeFluxFtpFile(file, host));

            log("File name = " + file.getFilename());
            log("Is dir = " + file.isDirectory());
            log(
                    "New file path = " +
                            ((FtpFile) newFiles.
                                    get(i)).getPath());
        }
        return newFiles;
    }

    public boolean isConnected() {
        if (client instanceof Ftp) {
            return ((Ftp) client).isConnected();
        } else {
            return ((Ftps) client).isConnected();
        }
    }

    /**
     * Implemented by subclasses to authenticate with the given credentials on an open connection.
     */
    protected abstract boolean login(String username,
                                     String password) throws FileActionException;

    /**
     * Creates pathname and any missing parents through makeDirRecursive; an FtpException is logged
     * and reported as false.
     */
    public boolean makeDirectory(String pathname) {

        try {
            if (client instanceof Ftp) {
                ((Ftp) client).makeDirRecursive(pathname);
            } else {
                ((Ftps) client).
                        makeDirRecursive(pathname);
            }
            return true;
        } catch (FtpException e) {

            log("Could not create directory " +
                        pathname + ".\n" + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the client's current directory; a failure is logged and rethrown as
     * FileActionException with null maps.
     */
    public String printWorkingDirectory() throws FileActionException {

        try {
            String directory;
            if (client instanceof Ftp) {
                directory =
                        ((Ftp) client).getDir();
            } else {
                directory =
                        ((Ftps) client).getDir();
            }
            return directory;
        } catch (FtpException e) {

            log(e.getMessage());
            throw new FileActionException(e.getMessage(), null,
                    null);
        }
    }

    /**
     * Renames on the server in one call; an FtpException is logged and reported as false, so
     * callers must check the result.
     */
    public boolean rename(String sourceFileName,
                          String targetFileName) {

        try {
            if (client instanceof Ftp) {
                ((Ftp) client).renameFile(
                        sourceFileName, targetFileName);
            } else {
                ((Ftps) client).renameFile(sourceFileName,
                        targetFileName);
            }
            return true;
        } catch (FtpException e) {

            log("Could not rename the file " +
                        sourceFileName + " to " +
                        targetFileName + ".\n" +
                        e.getMessage());
            return false;
        }
    }

    /**
     * Opens a download stream and wraps it in FtpInputStream together with the file's absolute
     * path and size; any exception is logged and null is returned.
     */
    public InputStream retrieveInputStream(String remote,
                                           boolean issueCdCommand, FlowContext flowContext) {

        try {
            // The absolute path and size are taken before any change of directory, because a
            // relative remote is resolved against the current directory and would no longer match
            // once the cd walk has moved.
            String absolutePath = getAbsolutePath(remote);

            long fileSize = getFileSize(remote);

            InputStream inputStream;
            if (issueCdCommand) {
                // In cd mode the stream is opened on the bare name from inside the parent, and
                // FtpInputStream also receives the starting directory.
                FileVariable fileVariable =
                        changeDirectoryRecursively(remote);
                if (client instanceof Ftp) {
                    inputStream =
                            ((Ftp) client).getInputStream(fileVariable.
                                    getFile(), 0);
                } else {
                    inputStream =
                            ((Ftps) client).getInputStream(fileVariable.
                                    getFile(), 0);
                }

                return new FtpInputStream(inputStream, absolutePath,
                        fileSize, this, fileVariable.getDirectory(), flowContext);
            } else {
                if (client instanceof Ftp) {
                    return new FtpInputStream(
                            ((Ftp) client).
                                    getInputStream(remote, 0),
                            absolutePath,
                            fileSize, this, flowContext);
                } else {
                    return new FtpInputStream(
                            ((Ftps) client).
                                    getInputStream(remote, 0),
                            absolutePath,
                            fileSize, this, flowContext);
                }
            }

        } catch (Exception exception) {
            log("Could not retrieve the input stream from the file " +
                        remote + ".\n" + exception.getMessage());
            return null;
        }
    }


    /**
     * Returns remotePath unchanged when it starts with a separator. Otherwise it joins remotePath
     * to the current directory, adding a "/" through appendSlash only when the directory does not
     * already end in one, so "x.txt" in "/" gives "/x.txt".
     */
    private String getAbsolutePath(String remotePath) throws FtpException {

        if (FileCriteriaHelper.isStartedWithSlash(remotePath)) {
            return remotePath;
        } else {
            if (client instanceof Ftp) {
                String baseDir = ((Ftp) client).getDir();

                if (FileCriteriaHelper.isEndedWithSlash(baseDir)) {
                    return baseDir + remotePath;
                } else {
                    return FileCriteriaHelper.appendSlash(baseDir, "/") + remotePath;
                }
            } else {
                String baseDir = ((Ftps) client).getDir();

                if (FileCriteriaHelper.isEndedWithSlash(baseDir)) {
                    return baseDir + remotePath;
                } else {
                    return FileCriteriaHelper.appendSlash(baseDir, "/") + remotePath;
                }
            }
        }
    }

    /**
     * Asks the server for the size of remotePath as given, so a relative path is resolved against
     * the current directory at call time.
     */
    private long getFileSize(String remotePath) throws FtpException {
        if (client instanceof Ftp) {
            return ((Ftp) client).getFilesize(remotePath);
        } else {
            return ((Ftps) client).getFilesize(remotePath);
        }
    }

    /**
     * Opens an upload stream on remote and wraps it in FtpOutputStream; when anything throws, it
     * logs the failure and returns null. In cd mode the stream is opened on the bare name from
     * inside the parent, and the wrapper receives the starting directory.
     */
    public OutputStream retrieveOutputStream(String remote,
                                             boolean issueCdCommand) {

        FileVariable fileVariable = null;
        // opened becomes true only once the wrapper exists, which tells the finally block whether
        // a stream has taken over the directory restore.
        boolean opened = false;

        try {
            OutputStream outputStream;
            if (issueCdCommand) {
                fileVariable = changeDirectoryRecursively(remote);
                if (client instanceof Ftp) {
                    outputStream =
                            ((Ftp) client).
                                    getOutputStream(fileVariable.getFile(),
                                            0,
                                            false);
                } else {
                    outputStream =
                            ((Ftps) client).
                                    getOutputStream(fileVariable.getFile(),
                                            0,
                                            false);
                }

                FtpOutputStream stream = new FtpOutputStream(outputStream, this,
                        fileVariable.getDirectory());
                opened = true;
                return stream;
            } else {
                if (client instanceof Ftp) {
                    return new FtpOutputStream(((Ftp) client).
                            getOutputStream(remote,
                                    0,
                                    false),
                            this);
                } else {
                    return new FtpOutputStream(((Ftps) client).
                            getOutputStream(remote,
                                    0,
                                    false),
                            this);
                }
            }
        } catch (Exception exception) {
            log("Could not retrieve an output stream from " +
                        remote + ".\n" + exception.getMessage());
        } finally {
            // This climbs back up by levels only when no stream was returned. An open stream
            // restores the starting directory itself.
            if (issueCdCommand && fileVariable != null && !opened) {
                try {
                    setCurrentDirectoryUp(fileVariable.getLevels());
                } catch (FileActionException exception) {
                    log.log(Level.SEVERE, exception);
                }
            }
        }
        return null;
    }

    /**
     * Sends a no-operation command; true when the server answers without an FtpException, and
     * false with the message logged otherwise.
     */
    public boolean sendNoOp() {

        try {
            if (client instanceof Ftp) {
                ((Ftp) client).noop();
            } else {
                ((Ftps) client).noop();
            }
            return true;
        } catch (FtpException e) {

            log(e.getMessage());
            return false;
        }
    }

    /**
     * Clears the client's passive flag, so later data connections use active mode.
     */
    public void setActiveMode() {

        if (client instanceof Ftp) {
            ((Ftp) client).setPassive(false);
        } else {
            ((Ftps) client).setPassive(false);
        }
    }

    /**
     * Sets the client's passive flag for later data connections.
     */
    public void setPassiveMode() {
        if (client instanceof Ftp) {
            {
                ((Ftp) client).setPassive(true);
            }
        } else {
            ((Ftps) client).setPassive(true);
        }

    }

    /**
     * In issue-cd mode the upload sends the bare file name from inside its directory and then
     * restores the starting directory, also when the upload fails.
     */
    public boolean storeFile(String remote, InputStream data,
                             boolean issueCdCommand) throws FileActionException {

        try {
            if (issueCdCommand) {
                // The starting directory is restored with one change to the saved directory
                // instead of climbing levels, and an FtpException from that restore is also caught
                // below and makes the result false.
                FileVariable fileVariable =
                        changeDirectoryRecursively(remote);
                try {
                    if (client instanceof Ftp) {
                        ((Ftp) client).upload(data, fileVariable.
                                getFile());
                    } else {
                        ((Ftps) client).upload(data, fileVariable.
                                getFile());
                    }
                } finally {
                    if (client instanceof Ftp) {
                        ((Ftp) client).setDir(fileVariable.
                                getDirectory());
                    } else {
                        ((Ftps) client).setDir(fileVariable.
                                getDirectory());
                    }
                }
            } else {
                if (client instanceof Ftp) {
                    ((Ftp) client).upload(data, remote);
                } else {
                    ((Ftps) client).upload(data, remote);
                }
            }
            return true;
        } catch (FtpException e) {
            log("Could not upload file " + remote + ".\n" +
                        e.getMessage());
            return false;
        }
    }

    /**
     * Hands the given stream to the client as its debug output.
     */
    protected void setDebugStream(PrintStream ftpDebugStream) {

        if (client instanceof Ftp) {
            ((Ftp) client).setDebugStream(ftpDebugStream);
        } else {
            ((Ftps) client).setDebugStream(ftpDebugStream);
        }
    }

    /**
     * Returns, as a set of FtpFile objects, the directories whose listed name matches token. The
     * listing is a server regex listing with the token's file pattern, and each entry is also
     * checked with isDirectory and matches on its raw name. A non-empty path is listed from inside
     * it, reached by the cd walk or by one change with restore; an empty path lists the current
     * directory. A listing failure gives an empty set.
     */
    public Set listMatchingDirectories(String token, FileSystemDev host, String path) {
        Set files = new HashSet();
        RegularExpressionEvaluator analyst = new RegularExpressionEvaluator(
                token);

        if (!(client instanceof Ftp)) {
            Ftps ftp_client = (Ftps) client;
            Enumeration listing;
            try {
                if (!path.equalsIgnoreCase("")) {
                    if (issueCDCommands) {
                        // The cd walk treats path's last component as a file name unless path ends
                        // with a separator, so only its directory part is entered; the starting
                        // directory is then restored in one change.
                        FileVariable fileVariable = changeDirectoryRecursively(path);
                        listing = ftp_client.getDirListingRegex(analyst.getFilePattern());
                        ftp_client.setDir(fileVariable.getDirectory());
                    }
                    else {
                        String start_dir = ftp_client.getDir();
                        ftp_client.setDir(path);
                        listing = ftp_client.getDirListingRegex(analyst.getFilePattern());
                        ftp_client.setDir(start_dir);
                    }
                }
                else {
                    listing = ftp_client.getDirListingRegex(analyst.getFilePattern());
                }
            } catch (FtpException e) {
                log.log(Level.SEVERE, "Could not list directory with expression \"" + token + "\".");
                return new HashSet();
            }

            while (listing.hasMoreElements()) {
                com.jscape.inet.ftp.FtpFile found = (com.jscape.inet.ftp.
                        FtpFile) listing.
                        nextElement();
                // An entry that fails conversion is logged and skipped, so the set can hold fewer
                // directories than matched.
                if (found.isDirectory() &&analyst.matches(found.getFilename())) {
                    try {
                        FtpFile fluxFile = makeFluxFtpFile(found,
                                host);
                        files.add(fluxFile);
                    } catch (FileActionException e) {
                        log.log(Level.SEVERE,
                                "Could not create Flux file from \"" +
                                found.getFilename() + "\".");
                    }
                }
            }
        }
        else {
            Ftp ftp_client = (Ftp) client;
            Enumeration listing = null;
            try {
                if (!path.equalsIgnoreCase("")) {
                    if (issueCDCommands) {
                        FileVariable fileVariable = changeDirectoryRecursively(path);
                        listing = ftp_client.getDirListingRegex(analyst.getFilePattern());
                        ftp_client.setDir(fileVariable.getDirectory());
                    }
                    else {
                        String start_dir = ftp_client.getDir();
                        ftp_client.setDir(path);
                        listing = ftp_client.getDirListingRegex(analyst.getFilePattern());
                        ftp_client.setDir(start_dir);
                    }
                }
                else {
                    listing = ftp_client.getDirListingRegex(analyst.getFilePattern());
                }
            } catch (FtpException e) {
                log.log(Level.SEVERE, "Could not list directory with expression \"" + token + "\".");
                return new HashSet();
            }

            while (listing != null && listing.hasMoreElements()) {
                com.jscape.inet.ftp.FtpFile found = (com.jscape.inet.ftp.
                        FtpFile) listing.
                        nextElement();
                if (found.isDirectory() &&analyst.matches(found.getFilename())) {
                    try {
                        FtpFile fluxFile =
                                makeFluxFtpFile(found, host);
                        files.add(fluxFile);
                    } catch (FileActionException e) {
                        log.log(Level.SEVERE,
                                "Could not create Flux file from \"" +
                                found.getFilename() + "\".");
                    }
                }
            }
        }
        return files;
    }

    /**
     * Collects every entry of path except "." and ".." as FtpFile objects, each named path plus
     * bare name by buildListFromEnum. An FtpException is logged at SEVERE and the entries gathered
     * so far are returned; a failed climb back propagates as FileActionException.
     */
    public Set listAllFilesAndDirectories(String token, String path, FileSystemDev host) throws FileActionException {
        Set files = new HashSet();
        try {


            RegularExpressionEvaluator wiz =
                    new RegularExpressionEvaluator(token);
            if (client instanceof Ftp) {
                Ftp ftp_client = (Ftp) client;

                Enumeration listing;
                if (issueCDCommands) {
                    FileVariable fileVariable =
                            changeDirectoryRecursively(path);
                    listing = ftp_client.getDirListing();

                    // Climbing back is skipped when the starting directory is empty, the sign that
                    // changeDirectoryRecursively has already climbed back after a failure.
                    if (fileVariable != null &&
                            !fileVariable.getDirectory().
                                    equalsIgnoreCase("")) {
                        setCurrentDirectoryUp(fileVariable.getLevels());
                    }
                }
                else {
                    // Without cd mode, a non-empty path is entered in one change and the saved
                    // directory is restored after listing.
                    if (!path.equalsIgnoreCase("")) {
                        String dir = ftp_client.getDir();
                        ftp_client.setDir(path);
                        listing = ftp_client.getDirListing();
                        ftp_client.setDir(dir);
                    }
                    else {
                        listing = ftp_client.getDirListing();
                    }

                }

                // path is passed as parent, so "a.txt" listed under "/in" becomes "/in/a.txt".
                List list = buildListFromEnum(listing, path, wiz, true);

                Iterator iter = list.iterator();
                while (iter.hasNext()) {

                    com.jscape.inet.ftp.FtpFile found = (com.jscape.inet.ftp.
                            FtpFile) iter.next();
                    try {
                        // buildListFromEnum keeps "." and ".." directory entries, so skip them here
                        String filename = FileCriteriaHelper.getFileName(found.getFilename());
                        if (!filename.equals(".") && !filename.equals("..")) {
                            FtpFile fluxFile =
                                    makeFluxFtpFile(found, host);
                            files.add(fluxFile);
                        }
                    } catch (FileActionException e) {
                        log.
                                log(Level.SEVERE,
                                "Could not create Flux file from \"" +
                                        found.
                                                getFilename() +
                                        "\".");
                    }
                }
            }
            else {
                Ftps ftp_client = (Ftps) client;

                Enumeration listing;
                if (issueCDCommands) {
                    FileVariable fileVariable =
                            changeDirectoryRecursively(path);
                    listing = ftp_client.getDirListing();

                    if (fileVariable != null &&
                            !fileVariable.getDirectory().
                                    equalsIgnoreCase("")) {
                        setCurrentDirectoryUp(fileVariable.getLevels());
                    }
                }
                else {
                    if (!path.equalsIgnoreCase("")) {
                        String dir = ftp_client.getDir();
                        ftp_client.setDir(path);
                        listing = ftp_client.getDirListing();
                        ftp_client.setDir(dir);
                    }
                    else {
                        listing = ftp_client.getDirListing();
                    }

                }

                List list = buildListFromEnum(listing, path, wiz, true);

                Iterator iter = list.iterator();
                while (iter.hasNext()) {

                    com.jscape.inet.ftp.FtpFile found = (com.jscape.inet.ftp.
                            FtpFile) iter.next();
                    try {
                        // buildListFromEnum keeps "." and ".." directory entries, so skip them here
                        String filename = FileCriteriaHelper.getFileName(found.getFilename());
                        if (!filename.equals(".") && !filename.equals("..")) {
                            FtpFile fluxFile =
                                    makeFluxFtpFile(found, host);
                            files.add(fluxFile);
                        }
                    } catch (FileActionException e) {
                        log.
                                log(Level.SEVERE,
                                "Could not create Flux file from \"" +
                                        found.
                                                getFilename() +
                                        "\".");
                    }
                }
            }
        } catch (FtpException e) {
            log.
                    log(Level.SEVERE,
                    "Could not retrieve path \"" + token + "\".");
        }
        return files;
    }

    /**
     * Returns every directory entry in path as an FtpFile object, keeping the raw listed names and
     * applying no name filter. An FtpException is logged at WARNING and a FileActionException at
     * INFO; in both cases the directories collected so far are returned.
     */
    public Set listDirectories(String path, FileSystemDev fileSystem) {
        Set files = new HashSet();
        try {
            if (client instanceof Ftp) {
                {
                    Ftp ftp_client = (Ftp) client;

                    Enumeration listing;
                    if (issueCDCommands) {
                        FileVariable fileVariable =
                                changeDirectoryRecursively(path);
                        listing = ftp_client.getDirListing();
                        {
                            try {
                                // In the Ftp branch a failed climb back is only logged and the
                                // listing is still processed; in the Ftps branch the failure
                                // reaches the outer catch before any entry is read.
                                setCurrentDirectoryUp(fileVariable.getLevels());
                            } catch (FileActionException e) {
                                log(e.getMessage(), e, Level.INFO);
                            }
                        }
                    }
                    else {
                        if (!path.equalsIgnoreCase("")) {
                            String dir = ftp_client.getDir();
                            ftp_client.setDir(path);
                            listing = ftp_client.getDirListing();
                            ftp_client.setDir(dir);
                        }
                        else {
                            listing = ftp_client.getDirListing();
                        }

                    }

                    while (listing.hasMoreElements()) {

                        com.jscape.inet.ftp.FtpFile found = (com.jscape.inet.ftp.
                                FtpFile) listing.nextElement();
                        // Only directories are kept; "." and ".." are not excluded here, so they
                        // appear whenever the listing reports them as directories.
                        if (found.isDirectory()) {
                            try {
                                FtpFile fluxFile = makeFluxFtpFile(found,
                                        fileSystem);
                                files.add(fluxFile);
                            } catch (FileActionException e) {
                                log.
                                        log(Level.SEVERE,
                                        "Could not create Flux file from \"" +
                                                found.
                                                        getFilename() +
                                                "\".");
                            }
                        }
                    }
                }
            }
            else {
                Ftps ftp_client = (Ftps) client;

                Enumeration listing;
                if (issueCDCommands) {
                    FileVariable fileVariable =
                            changeDirectoryRecursively(path);
                    listing = ftp_client.getDirListing();
                    setCurrentDirectoryUp(fileVariable.getLevels());
                }
                else {
                    if (!path.equalsIgnoreCase("")) {
                        String dir = ftp_client.getDir();
                        ftp_client.setDir(path);
                        listing = ftp_client.getDirListing();
                        ftp_client.setDir(dir);
                    }
                    else {
                        listing = ftp_client.getDirListing();
                    }

                }

                while (listing.hasMoreElements()) {

                    com.jscape.inet.ftp.FtpFile found = (com.jscape.inet.ftp.
                            FtpFile) listing.nextElement();
                    if (found.isDirectory()) {
                        try {
                            FtpFile fluxFile = makeFluxFtpFile(found,
                                    fileSystem);
                            files.add(fluxFile);
                        } catch (FileActionException e) {
                            log.
                                    log(Level.SEVERE,
                                    "Could not create Flux file from \"" +
                                            found.
                                                    getFilename() +
                                            "\".");
                        }

                    }
                }
            }
        } catch (FtpException e) {
            log.
                    log(Level.WARNING,
                    "Could not list directories for \"" + path +
                            "\".");
        } catch (FileActionException fileActionException) {
            log.
                    log(Level.INFO,
                    "Could not list directories for \"" + path +
                            "\".");
        }

        return files;
    }

    /**
     * Passes the cd-mode flag to the FtpClientAdapter constructor; the client itself is not
     * created here.
     */
    protected AbstractFtpAdapter(boolean issueCDCommands) {
        super(issueCDCommands);
    }

    /**
     * Holds the JSCAPE client. Each server-facing method treats it as Ftp when it is one and
     * otherwise casts it to Ftps, so any other type throws ClassCastException. Nothing in this
     * class assigns it, so it has to be set before those methods are called.
     */
    protected Object client;
}
