package prisato.oss.ant;

import flux.file.FileActionException;
import flux.logging.Logger;

import prisato.dev.file.FileSystemDev;
import prisato.file.FileCriteriaHelper;

/**
 * <DL>
 * <DT><b>Purpose:</b>
 * <DD>This class provide the ability to scan source file systems for files/directories.
 * </DD> 
 * </DL>
 */
public class SourceScanner extends SinglePatternScanner {
    /**
     * originalPattern has no appended "**", so these tests see the ending the user wrote.
     */
    protected void processResults(DirectoryScanner scanner, String originalPattern) throws FileActionException {
        //if pattern ends with a star and a separator, only directories have matched
        if (originalPattern.endsWith("*" + fileSystem.getSeparator())
                || originalPattern.endsWith("**" + fileSystem.getSeparator())) {
            //scan the matched directories further to find their directories and files
            DirectoryScanner newScanner = new DirectoryScanner(fileSystem, log);
            String[] dirs = scanner.getIncludedDirectories();
            String newBaseDir = scanner.getBasedir().getAbsolutePath();
            newScanner.setBasedir(newBaseDir);

            newScanner.setIncludes(appendStarStar(FileCriteriaHelper.removeAbsoluteBaseDir(newBaseDir, dirs,
                    true, fileSystem.getSeparator())));
            newScanner.scan();

            includeDirectories.addAll(processDirectories(newScanner, newScanner.getIncludedDirectories()));
            includeFiles.addAll(processFiles(newScanner, newScanner.getIncludedFiles()));
        } else
        //if pattern does not end with a separator, it can represent a file
        {
            //pattern ends with just a plain star, then just find files under this directory
            if (originalPattern.endsWith("*") && !originalPattern.endsWith("**")) {
                // A single trailing star reports files only. Directories it matched are left out.
                includeFiles.addAll(processFiles(scanner, scanner.getIncludedFiles()));
            }
            //anything else, we have to read all
            else {
                // Any other ending reports both files and directories from the first scan.
                includeFiles.addAll(processFiles(scanner, scanner.getIncludedFiles()));
                includeDirectories.addAll(processDirectories(scanner, scanner.getIncludedDirectories()));
            }
        }
    }

    protected String customProcessing(String pattern) {
        return appendStarStar(pattern);
    }

    public SourceScanner(FileSystemDev host, Logger log) {
        super(host, log);
    }
}
