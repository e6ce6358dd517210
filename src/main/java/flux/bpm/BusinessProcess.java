/*
 * A flow chart that also carries a sorted set of owners and a template name, each with a setter.
 */
package flux.bpm;

import flux.FlowChart;

import java.util.Set;
import java.util.SortedSet;

public interface BusinessProcess extends FlowChart {
    SortedSet getOwners();

    String getTemplateName();

    void setOwners(Set owners);

    void setTemplateName(String templateName);
}
