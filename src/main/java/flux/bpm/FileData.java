/*
 * A serializable file attachment: a name, a content type and the raw bytes.
 */
package flux.bpm;

import java.io.Serializable;

public interface FileData extends Serializable {
    String getName();
    String getContentType();
    byte[] getContents();
}
