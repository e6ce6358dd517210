/*
 * Checks that a modified flow chart keeps the structure of its original, and reports the first
 * difference as an EngineException. Both charts must have the same number of actions, each
 * original action must still be reachable by name with the same implementation class, and each
 * pair of matching actions must have the same number of flows. Progress is logged at finer level
 * through the supplied logger.
 */
package prisato;

import flux.Action;
import flux.EngineException;
import flux.FlowChart;
import flux.logging.Logger;

import prisato.logging.messages.ClientMessages;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class FlowChartComparator {
  public static void compareActions(FlowChart originalFc,
                                    FlowChart fc,
                                    Logger log)
      throws EngineException {
    Set     original = originalFc.getActions();

    log.finer(ClientMessages.compareActions());

    // Comparing counts first catches added actions, which the name-by-name loop below would miss
    // because it only walks the original's actions.
    if (original.size() != fc.getActions().size()) {
      throw new EngineException(ErrorMessages.makeIllegallyModifiedFlowChartActionError());
    }

    Iterator i = original.iterator();

    while (i.hasNext()) {
      Action  origAction = (Action) i.next();
      Action  modAction;

      try {
        // Any exception from getAction, not only a not-found error, is reported as the action
        // having been deleted.
        modAction = fc.getAction(origAction.getName());
      }
      catch (Exception e) {
        throw new EngineException(ErrorMessages.makeIllegallyDeletedAction(fc.getName(), origAction.getName()));
      }

      // Class names are compared as strings, so two same-named classes from different class
      // loaders count as a match.
      if (!origAction.getClass().getName().equals(modAction.getClass().getName())) {
        throw new EngineException(ErrorMessages.makeIllegallyModifiedActionClass(origAction.getName()));
      }

      log.finer(ClientMessages.compareFlows(origAction.getName()));
      compareFlows(origAction.getFlows(), modAction.getFlows());
    }
  }




  /**
   * Only the sizes of the flow collections are compared. Flows whose targets or conditions changed
   * but whose count stayed the same pass.
   */
  private static final void compareFlows(Collection original,
                                         Collection modified) throws EngineException {
    if (original.size() != modified.size()) {
      throw new EngineException(ErrorMessages.makeIllegallyModifiedFlowsError());
    }
  }
}
