/*
 * A serializable selectable option with an id and a description, plus verify, which can throw
 * EngineException.
 */
package flux.bpm;

import flux.EngineException;

import java.io.Serializable;

public interface Choice extends Serializable {
    String getDescription();
    String getId();
    void setDescription(String description);
    void setId(String id);
    void verify() throws EngineException;
}
