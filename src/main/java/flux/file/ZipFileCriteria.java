/*
 * File criteria that also name the zip file to read from.
 */
package flux.file;

public interface ZipFileCriteria extends FileCriteria {
    String getZipFilename();
    void setZipFilename(String zipFilename);
}
