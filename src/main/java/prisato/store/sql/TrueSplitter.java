/*
 * Decides which ready actions of a flow chart must not start in parallel by comparing the sets of
 * actions reachable from each of them. An action is flagged when its reachable set shares a member
 * with the set of an action checked after it, and the assigned initial action is checked last. The
 * flow chart is loaded through SqlStore and also recorded on the Assigned object.
 */
package prisato.store.sql;

import flux.Action;
import flux.FlowChart;
import flux.logging.Logger;

import prisato.ActionImpl;
import prisato.FlowChartImpl;
import prisato.core.Assigned;
import prisato.traversal.FlowChartAnyActionTraversal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class used for determining if different actions in an action set should be 
 * executed simultaneously.
 */
public class TrueSplitter {  
  private SqlStore store;
  
  /**
   * Returns a list of actions (using the <code>Long</code> object containing
   * the action's primary key) that should NOT be run simultaneously.
   */
  public List getActionsToNotRunInParallel(Connection con, Assigned assigned,
      Logger log) throws SQLException { 
    
    final List actionPksToNotRunInParallel = new ArrayList();    
    final FlowChartImpl fc = (FlowChartImpl) store.getFlowChartToExamine(con, 
        assigned, log);
    
    // Recorded on assigned even when the store returned null.
    assigned.setFlowChart(fc);
    
    if (fc != null) {
      final List actions = getActions(con, fc);
    
      // With zero or one ready action there is nothing to compare, so the list stays empty.
      if (actions.size() > 1) {
        Map setsToCompare = getSetsToCompare(actions, fc);
        addActionsToNonParallelList(getActionFromFlowChart(fc.getActions(), 
            assigned.getInitialActionPk()), setsToCompare, 
            actionPksToNotRunInParallel);
      }
    }
        
    return actionPksToNotRunInParallel;
  }
  
  /**
   * Checks actions in the map's key order, except that the initial action goes last. Because
   * setsAreDisjoint removes each checked action from the map, the last action has nothing left to
   * compare against and is never flagged. Example: A reaches {X, Y}, B reaches {Y}, initial C
   * reaches {Z}; A is flagged, B and C are not.
   */
  private final void addActionsToNonParallelList(Action assignedInitialAction, 
      Map setsToCompare, List actionPksToNotRunInParallel) {
    
    final List actionsToCheck = new ArrayList(setsToCompare.keySet());
    moveInitialActionToEndOfList(actionsToCheck, assignedInitialAction);
    
    for (Iterator it = actionsToCheck.iterator(); it.hasNext(); ) {
      final Action action = (Action)it.next();
      
      if (!setsAreDisjoint(action, setsToCompare)) {
        actionPksToNotRunInParallel.add(new Long(((ActionImpl)action).getId()));
      }
    }
  }
  
  /**
   * If the initial action is not among the keys, remove has no effect and the action is still
   * appended; it then has no set in the map and is never flagged.
   */
  private final void moveInitialActionToEndOfList(List actionsToCheck, 
      Action assignedInitialAction) {
    
    actionsToCheck.remove(assignedInitialAction);
    actionsToCheck.add(actionsToCheck.size(), assignedInitialAction);    
  }
  
  private final Map getSetsToCompare(List actions, FlowChart fc) {
    final Map setsToCompare = new HashMap();
    
    for (Iterator it = actions.iterator(); it.hasNext(); ) {
      final Action action = (Action) it.next();
      final Set setOfsubActions = new HashSet(new FlowChartAnyActionTraversal()
          .traverse(fc, action));
      
      setsToCompare.put(action, setOfsubActions);
    }
    
    return setsToCompare;
  }
  
  /**
   * Removes the action's entry before comparing, so across the loop each pair is compared once; an
   * action with no entry counts as disjoint.
   */
  private final boolean setsAreDisjoint(Action action, Map setsToCompare) {
    final Set setOfsubActions = (Set)setsToCompare.remove(action);
    
    if (setOfsubActions != null) {
      for (Iterator it = setsToCompare.keySet().iterator(); it.hasNext(); ) {
        final Action otherAction = (Action)it.next();
        final Set aSet = (Set)setsToCompare.get(otherAction);
        
        for (Iterator setOfsubIt = setOfsubActions.iterator(); 
             setOfsubIt.hasNext(); ) {
          
          final Action subAction = (Action) setOfsubIt.next();

          if (aSet.contains(subAction)) {
            return false;
          }
        }
      }
    }
    
    return true;
  }
  
  private final List getActions(Connection con, FlowChart fc) 
      throws SQLException {
    final List actions = new ArrayList();    
    final ResultSet rs = store.getFlowChartActionsFromReadyTable(con,
        fc.getName());
    
    while (rs.next()) {
      final long actionId = rs.getLong(1);
      final Action action = getActionFromFlowChart(fc.getActions(), actionId);

      if (action != null) {
        actions.add(action);
      }
    }
    
    return actions;
  }
  
  private final Action getActionFromFlowChart(Set actions, long initialActionPk) {

    for (Iterator it = actions.iterator(); it.hasNext(); ) {
      final Action action = (Action) it.next();
      
      if ((((ActionImpl)action).getId()) == initialActionPk) {
        return action;
      }
    }

    return null;
  }
    
  public TrueSplitter(SqlStore store) {
    this.store = store;
  }
}
