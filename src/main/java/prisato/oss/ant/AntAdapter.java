/*
 * Finds the files and directories that a set of include and exclude patterns select on one file
 * system, against a base directory. Each pattern is scanned on its own by a SourceScanner, or a
 * TargetScanner for scanTargets, and every hit is merged into sorted working sets, one pair for
 * includes and one for excludes. Entries matched by both kinds of pattern then go to the excluded
 * result sets, and the rest go to the included ones. Each include pattern also keeps its own
 * matches, minus the excluded files. The result sets are filled by each scan and never cleared, so
 * repeated scans add to them.
 */
package prisato.oss.ant;

import flux.file.FileActionException;
import flux.file.FilePattern;
import flux.logging.Logger;

import prisato.dev.file.FileSystemDev;
import prisato.file.Adapter;
import prisato.file.FileCriteriaHelper;
import prisato.variables.file.File_Pattern;
import prisato.variables.file.Ftp_Host;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class implements the flux file filtering and searching criteria using the Ant
 * file filter API
 */
public class AntAdapter implements Adapter {

    /**
     * Holds pattern objects, because scan casts every entry to File_Pattern; addIncludes wraps
     * plain strings before they get here.
     */
    private Set includePatterns;

    /**
     * Holds plain strings, though workOnPatterns also accepts File_Pattern entries.
     */
    private Set excludePatterns;

    /**
     * Sorted result set that only grows; applyExcludes fills it on each scan.
     */
    private Set includeFiles;

    private Set includeDirectories;

    private Set excludedFiles;

    private Set excludedDirectories;

    /**
     * Starts as "" and is passed to every scanner, so relative patterns resolve against it.
     */
    private String baseDir;

    private FileSystemDev fileSystem;

    private Logger log;

    public void addExclude(String pattern) {
        excludePatterns.add(pattern);
    }

    public void addExcludes(Set excludes) {
        Iterator it = excludes.iterator();
        while (it.hasNext()) {
            addExclude((String) it.next());
        }
    }

    public void addInclude(FilePattern pattern) {
        includePatterns.add(pattern);
    }

    /**
     * Adds each include; plain strings are wrapped in a File_Pattern.
     */
    public void addIncludes(Set includes) {
        Iterator iterator = includes.iterator();
        while (iterator.hasNext()) {
            Object myObject = iterator.next();
            if (myObject instanceof String) {
                this.addInclude(new File_Pattern((String) myObject, 0));
            } else {
                addInclude((File_Pattern) myObject);
            }
        }
    }

    public String getBaseDir() {
        return baseDir;
    }

    public Set getExcludes() {
        return excludePatterns;
    }

    public Set getExcludedDirectories() {
        return excludedDirectories;
    }

    public Set getExcludedFiles() {
        return excludedFiles;
    }

    public Set getIncludedDirectories() {
        return includeDirectories;
    }

    public Set getIncludedFiles() {
        return includeFiles;
    }

    public Set getIncludes() {
        return includePatterns;
    }

    public void scan() throws FileActionException {
        scan(false);
    }

    /**
     * Target scanning leaves the pattern as written, while source scanning appends "**" through
     * SourceScanner.customProcessing.
     */
    public void scanTargets() throws FileActionException {
        scan(true);
    }

    private final void scan(boolean target) throws FileActionException {

        // TreeSets sort the entries and drop duplicates when several patterns match the same path.
        Set inDirWorking = new TreeSet();
        Set inFileWorking = new TreeSet();
        Set exDirWorking = new TreeSet();
        Set exFileWorking = new TreeSet();

        workOnPatterns(target, this.includePatterns, inDirWorking, inFileWorking, "Include Pattern");
        workOnPatterns(target, this.excludePatterns, exDirWorking, exFileWorking, "Exclude Pattern");

        // For example, if includes match {a.txt, b.log} and excludes match {b.log, c.tmp}, then
        // includeFiles gains a.txt and excludedFiles gains b.log; c.tmp is dropped because no
        // include matched it.
        applyExcludes(inFileWorking, exFileWorking, includeFiles, excludedFiles);
        applyExcludes(inDirWorking, exDirWorking, includeDirectories, excludedDirectories);

        // This must run after applyExcludes, because excludedFiles is only complete at that point.
        Iterator it = includePatterns.iterator();
        while (it.hasNext()) {
            File_Pattern currentFilePattern = (File_Pattern) it.next();
            currentFilePattern.removeExcludedFiles(excludedFiles);
        }
    }

    /**
     * Scans each pattern separately and collects the matching directories and files.
     */
    private final void workOnPatterns(boolean target, Set patterns, Set dirWorking, Set fileWorking,
            String errorName) throws FileActionException {

        Iterator it = patterns.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            String s;

            if (next instanceof File_Pattern) {
                s = ((File_Pattern) next).getPattern();
            } else {
                s = (String) next;
            }

            // Checks the pattern text, with errorName as the label, before any scanning starts.
            FileCriteriaHelper.checkNullOrEmpty(s, errorName);

            // A new scanner for each pattern keeps its matches apart, so they can be stored on
            // that pattern alone.
            SinglePatternScanner scanner;
            if (target) {
                scanner = new TargetScanner(this.fileSystem, log);
            } else {
                scanner = new SourceScanner(this.fileSystem, log);
            }

            // On FTP hosts, an absolute pattern or base directory (one starting with the
            // separator) makes the separator the default base directory, and anything else clears
            // it; this must be set before the scan runs.
            if (fileSystem instanceof Ftp_Host) {
                if (s.startsWith(fileSystem.getSeparator()) || this.getBaseDir().startsWith(this.fileSystem.getSeparator())) {
                    ((Ftp_Host) fileSystem).setDefaultBaseDirectory(this.fileSystem.getSeparator());
                } else {
                    ((Ftp_Host) fileSystem).setDefaultBaseDirectory(null);
                }
            }

            scanner.setBaseDir(this.getBaseDir());
            scanner.setPattern(s);
            scanner.scan();
            if (next instanceof File_Pattern) {
                ((File_Pattern) next).setMatchingFiles(scanner.getIncludedFiles());
            }

            dirWorking.addAll(scanner.getIncludedDirectories());
            fileWorking.addAll(scanner.getIncludedFiles());

        }

    }

    public void setBaseDir(String base) {
        baseDir = base;
    }

    /**
     * Moves every excluded entry found in the working include set to the final exclude set,
     * then adds the remaining includes to the final include set.
     */
    private final void applyExcludes(Set inWorking, Set exWorking, Set inFinal, Set exFinal) {
        Iterator it = exWorking.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            // remove returns true only for entries that really were included, so excludes that
            // matched nothing included are not recorded.
            if (inWorking.remove(o)) {
                exFinal.add(o);
            }
        }

        // Whatever survives the exclude pass is final; entries already in inFinal from earlier
        // scans stay there.
        inFinal.addAll(inWorking);
    }

    /**
     * @param host specifies the file system to work on
     */
    public AntAdapter(FileSystemDev host) {
        this(host, null);
    }

    /**
     * Instantiates internal variables.
     * 
     * @param host specifies the file system to work on
     * @param log logger for scan output, may be null
     */
    public AntAdapter(FileSystemDev host, Logger log) {
        // Patterns use unordered HashSets, while results use TreeSets so they come out sorted.
        this.includePatterns = new HashSet();
        this.excludePatterns = new HashSet();
        this.includeFiles = new TreeSet();
        this.includeDirectories = new TreeSet();
        this.excludedFiles = new TreeSet();
        this.excludedDirectories = new TreeSet();
        this.fileSystem = host;
        this.log = log;
        this.baseDir = "";
    }

}
