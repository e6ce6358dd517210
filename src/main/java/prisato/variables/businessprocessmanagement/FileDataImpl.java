/*
 * Holds a file's name, content type and bytes for the FileData interface. getContents returns the
 * stored array itself rather than a copy, so a caller's edits show in this object. The no-argument
 * constructor leaves every field null.
 */
package prisato.variables.businessprocessmanagement;

import flux.bpm.FileData;

public class FileDataImpl implements FileData {

    public String name;
    public String contentType;
    public byte[] content;
    public Long userVariable;

    public FileDataImpl() {}

    public FileDataImpl(
        final String name,
        final String contentType,
        final byte[] content
    ) {
        this.name = name;
        this.contentType = contentType;
        this.content = content;
    }

    public String getName() {
        return this.name;
    }

    public String getContentType() {
        return this.contentType;
    }

    public byte[] getContents() {
        return this.content;
    }

}
