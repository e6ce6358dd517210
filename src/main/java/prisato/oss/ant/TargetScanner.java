package prisato.oss.ant;

import flux.file.FileActionException;
import flux.logging.Logger;

import prisato.dev.file.FileSystemDev;
import prisato.file.FileCriteriaHelper;

/**
 * <DL>
 * <DT><b>Purpose:</b>
 * <DD>This class provide the ability to scan target file systems for files/directories.
 * </DD> 
 * </DL>
 */
public class TargetScanner extends SinglePatternScanner {
    /**
     * A pattern ending in star and separator reports directories only, with no files.
     */
    protected void processResults(DirectoryScanner scanner, String originalPattern) throws FileActionException {
        // if pattern ends with a star and a separator, find all directories
        if (originalPattern.equals("*" + fileSystem.getSeparator())
                || originalPattern.endsWith("*" + fileSystem.getSeparator())) {
            includeDirectories.addAll(processDirectories(scanner, scanner.getIncludedDirectories()));
        }
        //if pattern ends with star star, we need to go searching for all the directories
        else if (originalPattern.endsWith("**" + fileSystem.getSeparator())) {
            DirectoryScanner newScanner = new DirectoryScanner(fileSystem, log);
            String[] dirs = scanner.getIncludedDirectories();
            String newBaseDir = scanner.getBasedir().getAbsolutePath();
            newScanner.setBasedir(newBaseDir);
            newScanner.setIncludes(FileCriteriaHelper.removeAbsoluteBaseDir(newBaseDir, dirs, true,
                    fileSystem.getSeparator()));
            newScanner.scan();

            includeDirectories.addAll(processDirectories(newScanner, newScanner.getIncludedDirectories()));
        }
        //if pattern does not end with a separator, it can represent a file
        else {
            //pattern ends with just a plain star, then just find files under this directory
            if (originalPattern.endsWith("*") && !originalPattern.endsWith("**")) {
                // A single trailing star reports files only. Directories it matched are left out.
                includeFiles.addAll(processFiles(scanner, scanner.getIncludedFiles()));
            }
            //anything else, we have to read all
            else {
                includeFiles.addAll(processFiles(scanner, scanner.getIncludedFiles()));
                includeDirectories.addAll(processDirectories(scanner, scanner.getIncludedDirectories()));
            }
        }
    }

    /**
     * Target patterns get no appended "**", so the scan stays at the depth the pattern names.
     */
    protected String customProcessing(String pattern) {
        return pattern;
    }

    public TargetScanner(FileSystemDev host, Logger log) {
        super(host, log);
    }
}
