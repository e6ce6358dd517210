package prisato;

import java.util.SortedSet;

/**
 * The root of the action catalog. Its children are the make methods of a flow chart: one node for
 * each kind of action or trigger a flow chart makes ("/JavaAction"), and one category for each
 * factory it hands out ("/file"), whose children are that factory's actions in turn.
 */
class RootCatalogNode extends AbstractFactoryCatalogNode
{
  protected SortedSet loadChildren()
  {
    // Children are made from a new flow chart on every load; no flow chart is kept between loads.
    return makeChildren(new EngineHelperImpl().makeFlowChart());
  }

  RootCatalogNode()
  {
    super("");
  }
}
