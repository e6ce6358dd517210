package prisato.oss.ant;

import flux.file.FileActionException;
import flux.logging.Logger;

import prisato.dev.file.FileSystemDev;
import prisato.dev.file.HostFile;
import prisato.file.FileCriteriaHelper;
import prisato.variables.file.Ftp_Host;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * <DL>
 * <DT><b>Purpose:</b>
 * <DD>This class is a base class that scans a file system using a single include
 *     pattern and the provided base directory.  Exclude patterns are not applied
 *     in this class.  The real functionality is provided by subclasses via
 *     the processResults() method.
 * </DD> 
 * </DL>
 */
public abstract class SinglePatternScanner {

    private String includePattern;

    protected Set includeFiles;

    protected Set includeDirectories;

    private String baseDir;

    protected FileSystemDev fileSystem;

    protected Logger log;

    public String getBaseDir() {
        return baseDir;
    }

    public Set getIncludedDirectories() {
        return includeDirectories;
    }

    public Set getIncludedFiles() {
        return includeFiles;
    }

    public String getPattern() {
        return includePattern;
    }

    /**
     * A missing base directory, or one that is not a directory, ends in IllegalStateException. It
     * is swallowed here, which leaves the result sets empty. processResults sees the normalized
     * user pattern, not the processed one.
     */
    public void scan() throws FileActionException {
        DirectoryScanner scanner = buildScanner();

        try {
            scanner.scan();
            processResults(scanner, getNormalizedPattern());
        } catch (IllegalStateException e) {
            // if basedir does not exist, return empty sets.
        }
    }

    /**
     * FTP base directories are kept as given. Others get a trailing separator so that names can be
     * appended directly.
     */
    public void setBaseDir(String base) {
        if (fileSystem instanceof Ftp_Host) {
            baseDir = base;
        } else {
            baseDir = FileCriteriaHelper.appendSlash(base, fileSystem.getSeparator());
        }
    }

    public void setPattern(String pattern) {
        includePattern = pattern;
    }

    /**
     * Append "**" to the pattern or directory passed in.
     * A value ending with a separator gets "**" appended; a value that ends
     * neither with a slash nor with a star gets a separator and "**" appended.
     * Anything else is returned unchanged.
     */
    protected String appendStarStar(String arg) {
        String retval = arg;
        String separator = fileSystem.getSeparator();

        if (arg.endsWith(separator)) {
            arg = arg + "**";
            retval = arg;
        } else if (FileCriteriaHelper.isEndedWithSlash(arg) || arg.endsWith("*")) {
            // pattern is kept as is
        } else {
            retval = arg + fileSystem.getSeparator() + "**";
        }

        return retval;
    }

    /**
     * Build directory scanner initialized with fields from this class.
     * 
     * @return Directory scanner ready to scan for included files.
     */
    protected DirectoryScanner buildScanner() throws FileActionException {
        HostFile f = fileSystem.makeFileObject(includePattern);
        DirectoryScanner ds = new DirectoryScanner(fileSystem, log);
        String processedPattern = processPattern();

        if (f.isAbsolute()) {
            String root = f.getRootFile().getAbsolutePath();
            ds.setBasedir(root);

            // The offset is computed on processedPattern itself, so it matches the text it is
            // applied to.
            String newPattern = processedPattern.substring(processedPattern.indexOf(root) + root.length());

            if (newPattern.startsWith(fileSystem.getSeparator())) {
                newPattern = newPattern.substring(fileSystem.getSeparator().length());
            }

            String[] stringArray = { newPattern };
            ds.setIncludes(stringArray);
        } else {
            ds.setBasedir(baseDir);

            String[] stringArray = { processedPattern };
            ds.setIncludes(stringArray);
        }

        return ds;
    }

    /**
     * Do custom pattern processing based on type of scanning.  Target scanning
     * should not be effected by appendStarStar, whereas source scanning needs
     * to have this appended.
     * 
     * @param pattern - pattern to be appended.
     * 
     * @return appended pattern.
     */
    abstract protected String customProcessing(String pattern);

    /**
     * Return pattern normalized with proper slashes for current file system.
     * 
     * @return normalized pattern.
     */
    protected String getNormalizedPattern() {
        return FileCriteriaHelper.replaceHostSlashes(getPattern(), fileSystem.getSeparatorChar());
    }

    /**
     * Method to do post processing of directory scanning results.
     * @param scanner - directory scanner of scan.
     * @param originalPattern - original pattern scanned for.
     * @throws FileActionException
     */
    abstract protected void processResults(DirectoryScanner scanner, String originalPattern)
            throws FileActionException;

    /**
     * Prefixes each non-empty directory name with the scanner's base directory
     * and makes sure it ends with a separator.
     */
    protected Set processDirectories(DirectoryScanner scanner, String[] strings) throws FileActionException {
        Set retval = new HashSet();
        String baseDir = makeBaseDir(scanner);

        for (int i = 0; i < strings.length; i++) {
            // The empty name stands for the base directory itself, so the base directory is never
            // reported.
            if (strings[i] != null && !strings[i].equals("")) {
                String dirName;
                // Every directory entry ends up with a trailing separator. Names already ending in
                // either slash are kept as they are.
                if ((strings[i].endsWith("\\")) || (strings[i].endsWith("/")) || strings[i].length() == 0) {
                    dirName = baseDir + strings[i];
                } else {
                    dirName = baseDir + strings[i] + fileSystem.getSeparator();
                }

                retval.add(dirName);
            }
        }

        return retval;
    }

    /**
     * Prefixes each file name with the scanner's base directory.
     */
    protected Set processFiles(DirectoryScanner scanner, String[] files) throws FileActionException {
        String baseDir = makeBaseDir(scanner);

        Set retval = new HashSet();
        for (int i = 0; i < files.length; i++) {
            retval.add(baseDir + files[i]);
        }

        return retval;
    }

    protected String[] appendStarStar(String[] values) {
        if (values == null) {
            return null;
        }

        String[] retval = new String[values.length];

        for (int i = 0; i < values.length; i++) {
            retval[i] = appendStarStar(values[i]);
        }

        return retval;
    }

    private final String makeBaseDir(DirectoryScanner scanner) throws FileActionException {
        String retval;
        // An empty base path adds no prefix. Otherwise a separator is appended, for example
        // "/data" gives "/data/".
        if ("".equals(scanner.getBasedir().getAbsolutePath())) {
            retval = "";
        } else {
            retval = FileCriteriaHelper.appendSlash(scanner.getBasedir().getAbsolutePath(), fileSystem
                    .getSeparator());
        }

        return retval;
    }

    /**
     * Replace a trailing run of stars (optionally followed by a separator) with
     * a single star, a separator and "**", keeping the trailing separator if
     * there was one.
     */
    private final String noramlizeStars(String pattern) {
        StringBuffer sb = new StringBuffer(pattern);

        if (pattern.endsWith("**" + fileSystem.getSeparator())) {
            int len = sb.length() - 2;
            sb.deleteCharAt(len + 1);

            for (; len >= 0 && sb.charAt(len) == '*'; --len) {
                sb.deleteCharAt(len);
            }

            sb.append("*" + fileSystem.getSeparator() + "**" + fileSystem.getSeparator());
        } else if (pattern.endsWith("**")) {
            int len = sb.length() - 2;
            sb.deleteCharAt(len + 1);

            for (; len >= 0 && sb.charAt(len) == '*'; --len) {
                sb.deleteCharAt(len);
            }

            sb.append("*");
            sb.append(fileSystem.getSeparator() + "**");
        }

        return sb.toString();
    }

    /**
     * Do whatever prepocessing for the pattern is required to adjust for FTP or
     * other file systems.
     * 
     * @return String
     */
    private final String processPattern() {
        // Slashes are converted before noramlizeStars because it compares against the host
        // separator. customProcessing runs last so that it sees the normalized stars.
        String filePattern = includePattern.trim();
        filePattern = FileCriteriaHelper.removeFileProtocolPrefix(filePattern);
        filePattern = FileCriteriaHelper.replaceHostSlashes(filePattern, fileSystem.getSeparatorChar());
        filePattern = noramlizeStars(filePattern);
        filePattern = customProcessing(filePattern);
        return filePattern;
    }

    public SinglePatternScanner(FileSystemDev host, Logger log) {
        // TreeSets keep the results sorted. They accumulate across scans of this instance.
        this.includeFiles = new TreeSet();
        this.includeDirectories = new TreeSet();
        this.fileSystem = host;
        this.log = log;
    }

}
