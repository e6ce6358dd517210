/*
 * Choice with an id, held in name, and a description, held in label. setId rejects ids that
 * SelectorBuilder.parseIdentifier cannot parse, while the two-argument constructor assigns both
 * fields without that check.
 */
package prisato.variables.businessprocessmanagement;

import flux.EngineException;
import flux.bpm.Choice;

import prisato.ErrorMessages;
import prisato.StringUtil;
import prisato.messaging.selector.SelectorBuilder;

public class ChoiceImpl
implements
    Choice {

    public String name;
    public String label;

    public ChoiceImpl() {
        super();
    }

    public ChoiceImpl(
        final String name,
        final String description
	) {
        this.name = name;
        this.label = description;
    }

    public String getId() {
        return this.name;
    }

    public void setId(String id) {
        // A null id skips parsing and clears the name. Any RuntimeException from the parser
        // becomes an IllegalArgumentException that names the bad id.
        if (id != null) {
            try {
                SelectorBuilder.parseIdentifier(id);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(
                    ErrorMessages.makeIllegalFormComponentName(id)
                );
            }
        }
        this.name = id;
    }

    public String getDescription() {
        return this.label;
    }

    public void setDescription(String description) {
        this.label = description;
    }

    public void verify() throws EngineException {

        StringUtil.verifyString(name, "name");

    }

}
