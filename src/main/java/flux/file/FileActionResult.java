package flux.file;

import flux.PersistentVariableListener;

import prisato.file.FileActionUtil;

import java.io.Serializable;
import java.util.Map;

/** 
 * The result, in persistent variables, of a FileAction such as FileCopy or Move
 */
public class FileActionResult implements Serializable, Cloneable, PersistentVariableListener {

    /**
     * Cloning is delegated to FileActionUtil rather than Object.clone.
     */
    public Object clone() throws CloneNotSupportedException {
        return FileActionUtil.makeClone( this );
    }

    public void createdVariable() throws Exception {
        FileActionUtil.createdVariable( this );
    }

    /**
     * Only url_strings is serialized. url_objects and filenames are transient and are absent after
     * deserialization.
     */
    public void persistingVariable() {
        FileActionUtil.persistingVariable( this );
    }

    // key->string [ actual String-to-String mappings. ]
    public Map url_strings;

    // key->URL [ if keys and values parseable as URLs. ]
    public transient Map url_objects;

    // key->filename [ filename mappings for file:// protocols. ]
    public transient Map filenames;

}
