package flux;

import java.beans.BeanInfo;
import java.util.SortedSet;

/**
    A node of the action catalog. The catalog is a tree whose
    inner nodes are categories, named by their path, and whose
    leaves are the kinds of actions and triggers that can be made.
    @see EngineHelper#getActionCatalog()
*/
public interface CatalogNode
{
    /**
        Returns the bean information of the action this node
        stands for, or null for a category.
    */
    public BeanInfo getBeanInfo();

    /**
        Returns the child nodes, sorted by name.
    */
    public SortedSet getChildren();

    /**
        Returns the node's name: the category path or the action's
        display name.
    */
    public String getName();

    /**
        Makes an action of this node's kind in the given flowchart.
        @return the new action, or null for a category.
    */
    public Action makeAction(FlowChart flowChart);

    /**
        Makes an action of this node's kind with the given name in
        the given flowchart.
        @return the new action, or null for a category.
    */
    public Action makeAction(FlowChart flowChart, String name);
}
