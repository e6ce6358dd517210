/*
 * Extends Trigger with a file-criteria set, a polling delay given as a String, an active window
 * given as an AllowableBusinessInterval, and a sort order. Matches are reported through
 * FileTriggerResult, whose clone, createdVariable and persistingVariable all delegate to
 * FileResultUtil.
 */
package flux.file;

import flux.AllowableBusinessInterval;
import flux.EngineException;
import flux.PersistentVariableListener;
import flux.Trigger;

import prisato.file.FileResultUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** 
 * A trigger that queries on the existence of files.  
 * 
 */
public interface FileTrigger extends Trigger, SingleFileParameter {

    /**
     * Adds no members of its own and behaves as a FileTriggerResult under another name.
     */
    public static class File_Res extends FileTriggerResult implements Cloneable, PersistentVariableListener {
    }

    public static class FileTriggerResult implements Cloneable, Serializable, PersistentVariableListener {

        public Object clone() throws CloneNotSupportedException {
            return FileResultUtil.makeClone( this );
        }

        public void createdVariable() throws Exception {
            FileResultUtil.createdVariable( this );
        }

        public void persistingVariable() {
            FileResultUtil.persistingVariable( this );
        }

        public List url_string_matches = new ArrayList();

        public List fileinfo_matches = new ArrayList();

        /**
         * Transient lists are skipped by serialization, and after Java deserialization they are
         * null, because field initializers do not run for a Serializable class read back from a
         * stream.
         */
        public transient List url_object_matches = new ArrayList();

        public transient List filename_matches = new ArrayList();
    }

    public Set get();

    public AllowableBusinessInterval getActiveWindow();

    public String getPollingDelay();

    public SortOrder getSortOrder();

    public void setActiveWindow(AllowableBusinessInterval val);

    public void setPollingDelay( String pollingDelay ) throws EngineException;

    public void setSortOrder(SortOrder sortOrder);
}
