/*
 * The base of every form component: an id and a description, flags for required, read-only and
 * hidden when empty, and verify, which can throw EngineException.
 */
package flux.bpm;

import flux.EngineException;

import java.io.Serializable;

public interface FormComponent extends Serializable {
    String getDescription();

    String getId();

    boolean isHiddenIfEmpty();

    boolean isReadonly();

    boolean isRequired();

    void setDescription(String description);

    void setHiddenIfEmpty(boolean hiddenIfEmpty);

    void setId(String id);

    void setReadonly(boolean readonly);

    void setRequired(boolean required);

    void verify() throws EngineException;
}
