package prisato.oss.ant;

import flux.file.FileActionException;
import flux.logging.Logger;

import prisato.dev.file.FileSystemDev;
import prisato.dev.file.HostFile;

import java.util.Vector;

/**
 * Class for scanning a directory for files/directories which match certain criteria.
 */
public class DirectoryScanner {

    protected HostFile basedir;

    /* Patterns which should be included */
    private String[] includes;

    /**
     * A copy made in setIncludes, so later changes to the caller's array do not affect it.
     */
    private String[] originalIncludes;

    /* Patterns which should be excluded */
    String[] excludes;

    /* Names of files which matched at least one of the include and 
     * none of the exclude patterns 
     */
    Vector filesIncluded;

    /* Names of files which matched none of the include patterns */
    private Vector filesNotIncluded;

    /**
     * Stays empty while isExcluded is as defined here, since it always returns false.
     */
    Vector filesExcluded;

    /* Names of directories which matched at least one of the include and none of the exclude patterns */
    Vector dirsIncluded;

    /* Names of directories which matched none of the include patterns */
    private Vector dirsNotIncluded;

    Vector dirsExcluded;

    private boolean haveSlowResults = false;

    /**
     * Matching ignores case unless setCaseSensitive(true) is called.
     */
    private boolean isCaseSensitive = false;

    private FileSystemDev fileSystem;

    private Logger log;

    /**
     * Both slash styles become the host separator before the file object is made. For example,
     * "a/b\c" on a host using '/' becomes "a/b/c".
     */
    public void setBasedir(String basedir) throws FileActionException {
        setBasedir(fileSystem.makeFileObject(basedir.replace('/', fileSystem.getSeparatorChar()).replace(
                '\\', fileSystem.getSeparatorChar())));
    }

    public void setBasedir(HostFile basedir) {
        this.basedir = basedir;
    }

    public HostFile getBasedir() {
        return basedir;
    }

    public void setCaseSensitive(boolean isCaseSensitive) {
        this.isCaseSensitive = isCaseSensitive;
    }

    public String[] getOriginalIncludes() {
        return originalIncludes;
    }

    public void setIncludes(String[] includes) {
        this.includes = includes;
        if (includes != null) {
            this.originalIncludes = new String[includes.length];
            System.arraycopy(includes, 0, this.originalIncludes, 0, includes.length);
        }
    }

    public void setExcludes(String[] excludes) {
        this.excludes = excludes;
    }

    /**
     * Returns an array of strings with one entry for each element in the
     * given array, with "**" appended to each entry that ends with a separator,
     * unless the entry is a single star followed by a separator or ends with
     * separator, star, separator.
     */
    private final String[] appendStarStar(String[] s) {

        String[] retval = null;

        if (s != null) {
            retval = new String[s.length];

            for (int i = 0; i < s.length; i++) {
                String separator = fileSystem.getSeparator();
                String pattern = s[i];

                if (!pattern.equals("*" + separator) && !pattern.endsWith(separator + "*" + separator)
                        && pattern.endsWith(separator)) {
                    pattern = pattern + "**";
                }

                retval[i] = pattern;
            }
        }

        return retval;
    }

    /**
     * scans the base directory for files which match at least one include
     * pattern and don't match any exclude patterns.
     * 
     * @exception IllegalStateException if the base directory was set
     *      incorrectly (i.e. if it is <code>null</code>,
     *      doesn't exist,
     *      or isn't a directory)
     */
    public void scan() throws FileActionException {

        if (basedir == null) {
            throw new IllegalStateException("No basedir set");
        }
        if (!basedir.exists()) {
            throw new IllegalStateException("basedir " + basedir + " does not exist");
        }
        if (!basedir.isDirectory()) {
            throw new IllegalStateException("basedir " + basedir + " is not a directory");
        }

        // These defaults replace the fields themselves, so they also apply to later scans. A null
        // include means match everything; an empty array matches nothing.
        if (includes == null) {
            // No includes supplied, so set it to 'matches all'
            includes = new String[1];
            includes[0] = "**";
        }
        if (excludes == null) {
            excludes = new String[0];
        }

        // The lists are recreated on every scan, so results of an earlier scan are discarded.
        filesIncluded = new Vector();
        filesNotIncluded = new Vector();
        filesExcluded = new Vector();
        dirsIncluded = new Vector();
        dirsNotIncluded = new Vector();
        dirsExcluded = new Vector();

        // The base directory itself is classified under the empty path before its contents.
        if (isIncluded("")) {
            if (!isExcluded("")) {
                dirsIncluded.addElement("");
            } else {
                dirsExcluded.addElement("");
            }
        } else {
            dirsNotIncluded.addElement("");
        }
        // Always a fast scan, so the unconditional descent for slow scans is not taken from here.
        scandir(basedir, "", true);
    }

    /**
     * Scans the given directory and sorts its entries into the included,
     * excluded and not included lists, descending into subdirectories.
     * A fast scan only descends into directories that may hold included entries.
     * 
     * @param dir The HostFile representing the directory to scan.
     * @param vpath The path of dir relative to the base directory.
     * @param fast Whether to do a fast scan.
     */
    protected void scandir(HostFile dir, String vpath, boolean fast) throws FileActionException {
        log("Listing contents of: \"" + dir.getAbsolutePath() + "\", path is \"" + vpath + "\"");
        HostFile[] newfiles = dir.listFiles();

        // listFiles returning null is treated as an I/O failure rather than an empty directory.
        if (newfiles == null) {
            throw new BuildException("IO error scanning directory " + dir.getAbsolutePath());
        }
        log("The number of file or directories in \"" + dir.getAbsolutePath() + "\" is: "
                + newfiles.length);
        for (int i = 0; i < newfiles.length; i++) {
            // Names are relative to the base. vpath always ends with a separator, for example "a/"
            // + "b" gives "a/b".
            String name = vpath + newfiles[i].getName();
            HostFile file = newfiles[i];

            if (file.isDirectory()) {
                if (isIncluded(name)) {
                    if (!isExcluded(name)) {
                        dirsIncluded.addElement(name);
                        if (fast) {
                            scandir(file, checkEnding(name), fast);
                        }
                    } else {
                        dirsExcluded.addElement(name);
                        // An excluded directory is still entered when it could hold included
                        // entries deeper down.
                        if (fast && couldHoldIncluded(name)) {
                            scandir(file, checkEnding(name), fast);
                        }
                    }
                } else {
                    dirsNotIncluded.addElement(name);
                    // Pruning: a non-matching directory is entered only if some include pattern's
                    // start matches it.
                    if (fast && couldHoldIncluded(name)) {
                        scandir(file, checkEnding(name), fast);
                    }
                }
                // A slow scan enters every directory whatever its classification.
                if (!fast) {
                    scandir(file, checkEnding(name), fast);
                }
            } else if (file.isFile()) {
                if (isIncluded(name)) {
                    if (!isExcluded(name)) {
                        filesIncluded.addElement(name);
                    } else {
                        filesExcluded.addElement(name);
                    }
                } else {
                    filesNotIncluded.addElement(name);
                }
            }
        }

        // The lists are cumulative, so each directory logs everything found so far.
        log("The files that were included are: " + filesIncluded);
        log("The files that were excluded are: " + filesExcluded);
        log("The files that were not included are: " + filesNotIncluded);
        log("The directories that were included are: " + dirsIncluded);
        log("The directories that were excluded are: " + dirsExcluded);
        log("The directories that were not included are: " + dirsNotIncluded);
    }

    /**
     * Ensure that the path ends in a separator
     */
    private final String checkEnding(String name) {
        if (name.endsWith(fileSystem.getSeparator())) {
            return name;
        } else {
            return name + fileSystem.getSeparator();
        }
    }

    /**
     * Test whether or not a given path matches any of the include patterns.
     * 
     * @param name the path to match
     * @return <code>true</code> when any include pattern matches,
     *        <code>false</code> otherwise
     */
    protected boolean isIncluded(String name) {
        // One matching pattern is enough. Checking stops at the first match.
        for (int i = 0; i < includes.length; i++) {
            if (Matcher.matchPath(includes[i], name, isCaseSensitive, fileSystem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test whether or not a given path matches the start of any include pattern,
     * i.e. whether the directory may hold included entries.
     *
     * @param name The path to match.
     *
     * @return whether or not the start portion of an include pattern matches name.
     */
    protected boolean couldHoldIncluded(String name) {
        for (int i = 0; i < includes.length; i++) {
            if (Matcher.matchPatternStart(includes[i], name, isCaseSensitive, fileSystem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exclude patterns are not applied by this scanner.
     */
    protected boolean isExcluded(String name) {
        return false;
    }

    /**
     * 
     * @return The files that match at least one include
     *         and no excludes.
     */
    public String[] getIncludedFiles() {
        // Requires a prior scan; filesIncluded is null until then.
        int count = filesIncluded.size();
        String[] files = new String[count];

        for (int i = 0; i < count; i++) {
            files[i] = (String) filesIncluded.elementAt(i);
        }
        return files;
    }

    /**
     * 
     * @return The files that match at least one include
     *         and at least one exclude.
     */
    public String[] getExcludedFiles() throws FileActionException {
        // Scans on demand if no scan has run yet.
        if (filesExcluded == null) {
            scan();
        }
        int count = filesExcluded.size();
        String[] files = new String[count];

        for (int i = 0; i < count; i++) {
            files[i] = (String) filesExcluded.elementAt(i);
        }
        return files;
    }

    /**
     * 
     * @return The directories that match at least one include
     *         and no excludes.
     */
    public String[] getIncludedDirectories() {
        int count = dirsIncluded.size();
        String[] directories = new String[count];

        for (int i = 0; i < count; i++) {
            directories[i] = (String) dirsIncluded.elementAt(i);
        }
        return directories;
    }

    /**
     * 
     * @return The directories that match at least one include
     *         and at least one exclude.
     */
    public String[] getExcludedDirectories() throws FileActionException {
        // Scans on demand if no scan has run yet.
        if (dirsExcluded == null) {
            scan();
        }
        int count = dirsExcluded.size();
        String[] directories = new String[count];

        for (int i = 0; i < count; i++) {
            directories[i] = (String) dirsExcluded.elementAt(i);
        }
        return directories;
    }

    public void addDefaultExcludes() {
    }

    private final void log(String message) {
        if (log != null) {
            log.fine(message);
        }
    }

    public DirectoryScanner(FileSystemDev host, Logger log) {
        this.fileSystem = host;
        this.log = log;
    }
}
