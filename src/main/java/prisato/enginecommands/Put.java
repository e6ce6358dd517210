/*
 * Stores a flow chart in the engine, either adding it as a new chart or modifying the existing
 * chart of the same name. precondition normalizes the chart's name into the namespace field, and
 * execute reads that field. When security and policy override are both enabled, execute first
 * expands variable references in owners, participants and mail addresses, then checks that owners
 * and participants exist in the caller's group. It then checks the name's path, looks up any
 * existing chart and applies namespace write permission. A caller without write permission may
 * still modify an existing chart if only variables they hold VariablePermission for differ, as
 * found by a recursive bean-property comparison over the chart and its actions. postcondition then
 * publishes an interrupt message for a modification, or wakes waiters on master and publishes an
 * add message for a new chart.
 */
package prisato.enginecommands;

import flux.Action;
import flux.EngineException;
import flux.FlowChart;
import flux.SubFlowChartAction;
import flux.VariableManager;
import flux.bpm.BusinessProcess;
import flux.bpm.BusinessProcessTrigger;
import flux.file.FileActionException;
import flux.logging.Logger;
import flux.notification.MailAction;
import flux.security.GroupAdministratorPermission;
import flux.security.NamespacePermission;
import flux.security.User;
import flux.security.VariablePermission;

import prisato.BusinessProcessImplBeanInfo;
import prisato.ErrorMessages;
import prisato.FlowChartComparator;
import prisato.FlowChartImpl;
import prisato.FlowChartImplBeanInfo;
import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.StringUtil;
import prisato.VariableManagerImpl;
import prisato.businessprocessmanagement.BusinessProcessTriggerImpl;
import prisato.logging.messages.ClientNdcMessages;
import prisato.net.NetworkPublisher;
import prisato.security.ReplacementParser;
import prisato.xml.five_zero_converter.ElementNames;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.security.AccessControlException;
import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class Put
    extends TransactionalCommand
{
    /**
     * Passed to the superclass constructor as the method name this command stands for.
     */
    private static final String METHOD_NAME = "flux.Engine.put";

    /**
     * The chart given to the constructor; execute may rewrite its owners, participants, addresses,
     * run-as user and group-qualified name before it is stored.
     */
    private FlowChart flowChart;

    private NetworkPublisher net;

    /**
     * Set by mungeFlowChartName and always starting with "/"; a trailing "/" asks for a new chart
     * whose last segment is the next primary key. PutWithJoin reads this field after execute has
     * run.
     */
    protected String namespace;

    /**
     * namespace with the caller's group added by CommandUtil.addGroupName, recomputed at the start
     * of execute.
     */
    protected String namespaceWithGroup;

    /**
     * True once an existing chart was found, so postcondition sends an interrupt message instead
     * of an add message.
     */
    private boolean isModify;

    /**
     * Result of the namespace write check; stays false when performSecurityCheck is off, and its
     * negation is passed to the store's modify call.
     */
    private boolean canWrite;

    private boolean canEditAVariable;

    /**
     * Set only by performSecurityChecks; while false, execute skips every namespace permission
     * check.
     */
    private boolean performSecurityCheck;

    protected void execute(Connection con, Logger log)
        throws SQLException, EngineException
    {
        // Replacements run before the participant and owner checks, so those checks see expanded
        // names, and before the store call, so the expanded values are what gets saved.
        if ((master.getConfiguration().getSecurityEnabled() == true) && (master.getConfiguration().getSecurityPolicyOverrideEnabled() == true))
        {
            doReplacementsForFlowChart(con, log, flowChart);
            verifyBusinessProcessParticipants(con, flowChart.getActions());
            if (flowChart instanceof BusinessProcess)
            {
                verifyBusinessProcessOwners(con, ((BusinessProcess)flowChart).getOwners());
            }
        }
        // Throws before any lookup if a segment of the name clashes with an existing chart or
        // folder.
        checkPath( con, log);
        namespaceWithGroup = CommandUtil.addGroupName(master, con, namespace);
        FlowChart original = null;

        // A name ending in "/" is a folder request with nothing to look up, so original stays null
        // and a new chart is added under a generated name.
        if (!namespaceWithGroup.endsWith("/"))
        {
            //null if it does not exist yet
            original = master.getStore().getOneFlowChart( con,
                                            namespaceWithGroup,
                                            true,  //include actions
                                            true,  //include variables
                                            log);
        }

        // Missing write permission is tolerated only for an existing chart whose changes are
        // limited to variables the caller may edit.
        if (performSecurityCheck)
        {
            String flowChartNamespace = FlowchartToNamespace.convert(namespace);
            NamespacePermission namespacePermission =
                new NamespacePermission(flowChartNamespace, "write");
            try
            {
                AccessController.checkPermission(namespacePermission);
                canWrite = true;
            }
            catch ( AccessControlException ace )
            {
                canWrite = false;
            }

            if (!canWrite)
            {
                // For a new chart the check is repeated so that its AccessControlException
                // propagates out of execute.
                if (original == null)
                {
                     AccessController.checkPermission(namespacePermission);
                }
                else
                {
                    FlowChart modifiedFlowChart = flowChart;
                    try
                    {
                        // Throws AccessControlException on the first change the caller may not
                        // make; returning normally lets the modify below go ahead.
                        verifyOnlyVariablesChanged(original, modifiedFlowChart);
                    }
                    catch (IntrospectionException ie)
                    {
                        throw new EngineException(ie);
                    }
                }
            }
        }
        if( original == null )
        {
            // Example: namespace "/reports/" with next primary key 42 becomes "/reports/42", and
            // the grouped name gets the same suffix. The same key is stored as the chart's primary
            // key.
            long flowChartPk  = master.getNextPk( );
            if ( namespace.endsWith( "/" ) )
            {
                namespace = namespace + flowChartPk;
                namespaceWithGroup = namespaceWithGroup + flowChartPk;
            }

            ((FlowChartImpl)flowChart).setNameWithGroup(namespaceWithGroup);
            addFlowChart( con, log, flowChartPk);
            // A new chart returns namespace, including any generated suffix, so the caller learns
            // the name that was chosen.
            result = namespace;
        }
        else
        {

            isModify = true;
            FlowChartComparator.compareActions(original ,flowChart ,log );
            ((FlowChartImpl)flowChart).setNameWithGroup(CommandUtil.addGroupName(master, con, flowChart.getName()));
            master.getStore().modify( con, flowChart, original, log, (!canWrite) && (canEditAVariable));
            result = flowChart.getName();
        }
    }

    /**
     * Builds the write permission for the original chart's namespace and hands it to
     * checkBeanPropertiesEquality, which demands it for any difference other than permitted
     * variable edits. Since the caller has already failed this permission, demanding it means
     * throwing.
     */
    private final void verifyOnlyVariablesChanged(
                            FlowChart original, FlowChart modifiedFlowChart)
                        throws AccessControlException, IntrospectionException
    {
        NamespacePermission namespacePermission =
            new NamespacePermission(FlowchartToNamespace.convert(original.getName()),
                    "write");
        checkBeanPropertiesEquality(
                    original,
                    modifiedFlowChart,
                    namespacePermission);
    }

    /**
     * Compares two charts or two actions through their bean property descriptors and calls
     * checkPermission on namespacePermission for each difference found. Variable differences
     * instead go through checkVariableMangerEquals, one VariablePermission per variable. For
     * charts it then recurses into each action, matched by name. Arguments that fit none of the
     * type pairs leave props null.
     */
    private final void checkBeanPropertiesEquality(
                            Object original,
                            Object modified,
                            NamespacePermission namespacePermission)
                                        throws IntrospectionException
    {
        PropertyDescriptor props[] = null;
        FlowChart originalFc = null;
        FlowChart modifiedFc = null;
        Action originalAction = null;
        Action modifiedAction = null;
        boolean isFlowChart = false;
        boolean isAction = false;

        // The descriptor set follows the pair's types: business process bean info when both are
        // business processes, plain chart bean info when neither is. A mix of the two kinds
        // demands write permission at once.
        if ((original instanceof BusinessProcess) && (modified instanceof BusinessProcess))
        {
            BusinessProcessImplBeanInfo beanInfo =
                new BusinessProcessImplBeanInfo();
            props = beanInfo.getPropertyDescriptors();
            isFlowChart = true;
            originalFc = (FlowChart) original;
            modifiedFc = (FlowChart) modified;
        }
        else if ((original instanceof FlowChart) && (modified instanceof FlowChart)
                    && !(original instanceof BusinessProcess) && !(modified instanceof BusinessProcess))
        {
            FlowChartImplBeanInfo beanInfo = new FlowChartImplBeanInfo();
            props = beanInfo.getPropertyDescriptors();
            isFlowChart = true;
            originalFc = (FlowChart) original;
            modifiedFc = (FlowChart) modified;
        }
        else if ((((original instanceof FlowChart) && (modified instanceof BusinessProcess)))
                    || (((original instanceof BusinessProcess) && (modified instanceof FlowChart))))
        {
            AccessController.checkPermission( namespacePermission );
            FlowChartImplBeanInfo beanInfo = new FlowChartImplBeanInfo();
            props = beanInfo.getPropertyDescriptors();
            isFlowChart = true;
            originalFc = (FlowChart) original;
            modifiedFc = (FlowChart) modified;
        }
        else if ((original instanceof Action) && (modified instanceof Action))
        {
            BeanInfo actionBeanInfo =  null;
            // Action bean info is looked up per action type through ElementNames.
            actionBeanInfo = ElementNames.getBeanInfo(original);
            props = actionBeanInfo.getPropertyDescriptors();
            isAction = true;
            originalAction = (Action) original;
            modifiedAction = (Action) modified;
        }
        // A variable manager present only on the modified chart counts as a change; one on the
        // original goes through the per-variable comparison.
        if (( originalFc != null) && (modifiedFc != null))
        {
            VariableManager originalVm = originalFc.getVariableManager();
            VariableManager modifiedVm = modifiedFc.getVariableManager();

            if (originalVm != null)
            {
                checkVariableMangerEquals(
                                            originalVm,
                                            modifiedVm,
                                            "flow_chart",
                                            null);
            }
            //just cover the case where the original VariableManager is null
            else if ((originalVm == null)
                      && (modifiedVm != null))
            {
                AccessController.checkPermission( namespacePermission );
            }

            Set originalFlows = originalFc.getFlows();
            Set modifiedFlows = modifiedFc.getFlows();


            //check the flows of fc's
            if (originalFlows != null)
            {
                if (modifiedFlows != null)
                {
                    if (!modifiedFlows.equals(originalFlows))
                    {
                        AccessController.checkPermission( namespacePermission );
                    }
                }
                else
                {
                    AccessController.checkPermission( namespacePermission );
                }
            }
        }

        // Action variables are checked with the action's name, so the VariablePermission is scoped
        // to that action.
        if (isAction)
        {
            VariableManager originalVm = originalAction.getVariableManager();
            VariableManager modifiedVm = modifiedAction.getVariableManager();
            checkVariableMangerEquals(
                                        originalVm,
                                        modifiedVm,
                                        "action",
                                        originalAction.getName());
        }

        // Each readable property is read from both objects through its getter and compared.
        for (int i=0; i<props.length; i++)
        {
            PropertyDescriptor prop = props[i];
            Method readMethod = prop.getReadMethod();
            // A write-only property has nothing to compare.
            if (readMethod == null)
            {
                continue;
            }
            Object originalResult = null;
            Object modifiedResult = null;
            try
            {
                originalResult = readMethod.invoke(original, null);
                modifiedResult = readMethod.invoke(modified, null);

                // Arrays are copied into lists because array equals compares identity. Example:
                // two distinct String[] {"a"} compare as equal lists. An array on the original
                // side only counts as a change.
                if ((originalResult != null) && (originalResult.getClass().isArray()))
                {
                    if ((modifiedResult != null) && (modifiedResult.getClass().isArray()))
                    {
                        List originalList = new LinkedList(Arrays.asList((Object[]) originalResult));
                        List modifiedList = new LinkedList(Arrays.asList((Object[]) modifiedResult));
                        if (!(originalList.equals(modifiedList)))
                        {
                            AccessController.checkPermission( namespacePermission );
                        }
                    }
                    else
                    {
                        AccessController.checkPermission( namespacePermission );
                    }
                }
                else if ((originalResult != null)
                          && (!originalResult.equals(modifiedResult)))
                {
                    AccessController.checkPermission( namespacePermission );
                }
                else if ((originalResult == null)
                          && (modifiedResult != null))
                {
                    AccessController.checkPermission( namespacePermission );
                }
            }
            catch (AccessControlException ace)
            {
                throw ace;
            }
            catch (Exception ex)
            {
                //this really should not happen.
                ex.printStackTrace();
                AccessController.checkPermission( namespacePermission );
            }
        }

        if (isFlowChart)
        {
            if (  ((originalFc instanceof BusinessProcess) && (!(modifiedFc instanceof BusinessProcess)) ))
            {
            }
            //now check out the actions
            Set actions = originalFc.getActions();
            // A different action count is a structural change; otherwise each original action is
            // paired by name with the modified chart's action and compared recursively.
            if (modifiedFc.getActions().size() != actions.size())
            {
                AccessController.checkPermission( namespacePermission );
            }
            Iterator actionsIt = actions.iterator();

            while (actionsIt.hasNext())
            {
                originalAction = (Action) actionsIt.next();
                modifiedAction = modifiedFc.getAction(originalAction.getName());
                checkBeanPropertiesEquality(
                                originalAction,
                                modifiedAction,
                                namespacePermission);
            }
        }
    }

    /**
     * Does nothing when the managers are equal or the original is not a VariableManagerImpl.
     * Otherwise diff yields the changed variable names and internal names are dropped. Each
     * remaining name needs a VariablePermission on namespace, narrowed to actionName when
     * variableType is not "flow_chart".
     */
    private final void checkVariableMangerEquals(
                            VariableManager originalVm,
                            VariableManager modifiedVm,
                            String variableType,
                            String actionName)
    {
        if ((!originalVm.equals(modifiedVm)) && (originalVm instanceof VariableManagerImpl))
        {
            VariableManagerImpl originalVmImpl = (VariableManagerImpl) originalVm;
            Set modifiedVariables = originalVmImpl.diff(modifiedVm);
            // The variable cache keeps names in upper case, the internal names are written in lower case.
            Iterator internalNames = originalVmImpl.getInternalVariableNames().iterator();
            while (internalNames.hasNext())
                modifiedVariables.remove(((String) internalNames.next()).toUpperCase());
            //modifiedVariables now contains only the variables that have been changed

            Iterator modifiedVarsIt = modifiedVariables.iterator();
            while (modifiedVarsIt.hasNext())
            {
                String modifiedVarName = (String) modifiedVarsIt.next();
                VariablePermission variablePermission;
                if (variableType.equals("flow_chart"))
                {
                    variablePermission =
                        new VariablePermission(namespace, modifiedVarName);
                }
                else
                {
                    variablePermission =
                        new VariablePermission(namespace, actionName, modifiedVarName);
                }

                try
                {
                    AccessController.checkPermission( variablePermission );
                }
                catch (AccessControlException ace)
                {
                    // The denial is replaced by one whose message names the variable and action;
                    // actionName is null for chart-level variables.
                    throw new AccessControlException(
                            ErrorMessages.makeAccessDenied(modifiedVarName, actionName));
                }
            }
        }
    }


    /**
     * Each owner must be a user in the caller's group or a role there; the first one that is
     * neither aborts with the owner, chart name and group in the message.
     */
    private final void verifyBusinessProcessOwners( Connection con, Set owners)
        throws SQLException, EngineException
    {
        String groupName = CommandUtil.getGroupName(master, con);
        Iterator ownerIterator = owners.iterator();
        while (ownerIterator.hasNext())
        {
            String owner = (String) ownerIterator.next();
            if (
                (!master.getStore().getTableValidator().USER_TABLE.existsInGroup(con, master, owner, groupName)) &&
                (!master.getStore().getTableValidator().ROLE_TABLE.exists(con, master, owner, groupName))
               )
            {
                throw new EngineException(
                            ErrorMessages.makeOwnerDoesNotExistInGroup(owner, flowChart.getName(), groupName));
            }
        }
    }

    /**
     * Applies the same user-or-role rule to the participants of every BusinessProcessTrigger
     * action, casting each trigger to its implementation class to read them.
     */
    private final void verifyBusinessProcessParticipants( Connection con, Set actions)
        throws SQLException, EngineException
    {
        String groupName = CommandUtil.getGroupName(master, con);
        Iterator it = actions.iterator();
        while (it.hasNext())
        {
            Action action = (Action) it.next();
            if (action instanceof BusinessProcessTrigger)
            {
                BusinessProcessTriggerImpl bpt = (BusinessProcessTriggerImpl) action;

                Iterator participantIterator = bpt.getParticipants().iterator();
                while (participantIterator.hasNext())
                {
                    String participant = (String) participantIterator.next();
                    if (
                        (!master.getStore().getTableValidator().USER_TABLE.existsInGroup( con, master, participant, groupName)) &&
                        (!master.getStore().getTableValidator().ROLE_TABLE.exists(con, master, participant, groupName))
                       )
                    {
                        // A participant still holding "${" was not expanded, so it is reported as
                        // an unsupported substitution rather than a missing name.
                        if (participant.indexOf("${") != -1)
                        {
                            throw new EngineException(
                                        ErrorMessages.makeVariableSubstitutionNotSupported() );
                        }
                        throw new EngineException(
                                    ErrorMessages.makeParticipantDoesNotExistInGroup(participant, bpt.getName(), groupName));
                    }
                }
            }
        }
    }

    /**
     * Turns on the namespace permission checks that execute otherwise skips.
     */
    protected void performSecurityChecks()
    {
        performSecurityCheck = true;
    }

    /**
     * Rejects a null chart before calling verify on it, then derives namespace from the chart's
     * name.
     */
    protected void precondition( )
        throws EngineException, FileActionException
    {
        verifyNonNullFlowChart();
        flowChart.verify();
        mungeFlowChartName(flowChart.getName());
    }

    /**
     * A modification interrupts the chart by id; an addition wakes threads waiting on master,
     * which notifyAll allows only while its lock is held, then publishes the add.
     */
    protected void postcondition( )
        throws EngineException
    {
        if (isModify)
        {
            net.publishInterruptMessage(((FlowChartImpl) flowChart).getId());
        }
        else
        {
            synchronized( master )
            {
                master.notifyAll( );
            }
            net.publishAddMessage( );
        }
    }

    private final void doReplacementsForFlowChart(Connection con, Logger log, FlowChart flowChart)
                                throws SQLException, EngineException
    {
        performReplacementsForFlowChart(con, log, flowChart);
    }

    /**
     * Expands variables for one user: the run-as user, which must exist in the caller's group, or
     * else the current subject. It rewrites business process owners, trigger participants and mail
     * addresses, re-verifying each changed action, and recurses into sub flow charts, each
     * resolving its own run-as user.
     */
    private final void performReplacementsForFlowChart(Connection con, Logger log, FlowChart flowChart)
                                throws SQLException, EngineException
    {
        String username = flowChart.getRunAsUser();

        if (!StringUtil.isNullOrEmpty(username))
        {
            String groupName = CommandUtil.getGroupName(master, con);
            if (!master.getStore().getTableValidator().USER_TABLE.existsInGroup( con, master, username, groupName))
            {
                throw new EngineException(ErrorMessages.makeRunAsUserDoesNotExist(username));
            }
        }
        else
        {
            username = master.getEngine().getSubjectManager().getUsername();
        }
        User user = master.getStore().getTableValidator().USER_TABLE.getUser(master, con, username, log);
        if (flowChart instanceof BusinessProcess)
        {
            BusinessProcess bp = (BusinessProcess) flowChart;
            bp.setOwners(replaceSet(con, log, user, bp.getOwners(), "owner"));
        }

        Iterator it = flowChart.getActions().iterator();
        while (it.hasNext())
        {
            Action action = (Action) it.next();
            if (action instanceof BusinessProcessTrigger)
            {
                BusinessProcessTrigger bpt = (BusinessProcessTrigger) action;
                bpt.setParticipants(replace(con, log, user, bpt.getParticipants(), "participant"));
                bpt.verify();
            }
            else if (action instanceof MailAction)
            {
                MailAction ma = (MailAction) action;
                ma.setToAddresses(replace(con, log, user, ma.getToAddresses(), "to address"));
                ma.setCcAddresses(replace(con, log, user, ma.getCcAddresses(), "cc address"));
                ma.setBccAddresses(replace(con, log, user, ma.getBccAddresses(), "bcc address"));
                // The single from address is wrapped in a list so replace can expand it. The
                // expansion must give exactly one address; a variable expanding to two addresses
                // fails the action.
                List maFrom = new ArrayList();
                maFrom.add(ma.getFromAddress());
                List from = replace(con, log, user, maFrom, "from address");
                if (from.size() == 1)
                {
                    ma.setFromAddress((String) from.iterator().next());
                    ma.verify();
                }
                else
                {
                    throw new EngineException(ErrorMessages.makeAddressReplacementFailed(action.getName()));
                }
            }
            else if(action instanceof SubFlowChartAction)
            {
                SubFlowChartAction subFlowAction = (SubFlowChartAction)action;
                performReplacementsForFlowChart(con, log, subFlowAction.getSubFlowChart());
            }
        }
    }

    /**
     * Round-trips the set through a list for replace; the returned HashSet drops duplicates.
     */
    private final Set replaceSet(Connection con, Logger log, User user, Set original, String field)
                        throws EngineException, SQLException
    {
        return new HashSet(replace(con, log, user, new ArrayList(original), field));
    }

    /**
     * Null entries are rejected with the field name in the message. Entries containing "${" and a
     * "}" after the first character are removed from the list, and their parsed values are added
     * instead. The merge through a HashSet drops duplicates and nulls and does not keep order.
     */
    private final List replace(Connection con, Logger log, User user, List original, String field)
            throws EngineException, SQLException
    {
        Set replacements = new HashSet();
        Iterator it = original.iterator();
        while (it.hasNext())
        {
            String current = (String) it.next();
            if (current == null)
            {
                throw new IllegalArgumentException(ErrorMessages.makeNullError(field));
            }
            else if (current.indexOf("${") >= 0 && current.indexOf("}") > 0)
            {
                it.remove(); // remove the variable
                replacements.addAll(ReplacementParser.parse(current, master, con, log, user));
            }
        }
        // Example: ["ops", "${team}"] where the team reference parses to {"ops", "dev"} returns
        // "ops" and "dev" once each, in hash order.
        List retVal = new ArrayList();
        replacements.addAll(original);
        replacements.remove(null);
        retVal.addAll(replacements);
        return retVal;
    }

    /**
     * Requires the engine to be unlocked and verifies the chart again. With security on, an
     * explicit run-as user needs GroupAdministratorPermission for the caller's group and must
     * exist there; otherwise the current subject becomes the run-as user. The flag passed to
     * setRunAsUserSource records which case applied.
     */
    private final void addFlowChart( Connection con, Logger log, long flowChartPk)
        throws EngineException, SQLException
    {
        master.assertNotLocked( );
        flowChart.verify( );
        if (master.getConfiguration().getSecurityEnabled() == true)
        {
            if (!StringUtil.isNullOrEmpty(flowChart.getRunAsUser()))
            {
                String groupName = CommandUtil.getGroupName(master, con);
                AccessController.checkPermission( new GroupAdministratorPermission(groupName) );
                if (!master.getStore().getTableValidator().USER_TABLE.existsInGroup(con, master, flowChart.getRunAsUser(), groupName))
                {
                    throw new EngineException(ErrorMessages.makeRunAsUserDoesNotExist(flowChart.getRunAsUser()));
                }
                ((FlowChartImpl)flowChart).setRunAsUserSource(true);
            }
            else
            {
                ((FlowChartImpl)flowChart).setRunAsUserSource(false);
                flowChart.setRunAsUser( master.getEngine().getSubjectManager().getUsername());
            }
        }
        try
        {
            master.getStore().addJob(
                con,
                flowChart,
                flowChartPk,
                ((FlowChartImpl)flowChart).getNameWithGroup(),
                null,
                log);
        }
        catch ( SQLException e )
        {
            // Any SQLException from the insert is reported as an EngineException carrying the
            // store's outdated-chart message.
            throw new EngineException( ErrorMessages.makeLikelyOutdatedFlowChartError(e) );
        }
    }


    /**
     * Walks the name's prefixes, such as "/a" and then "/a/b", asking whether each is a chart and
     * whether charts exist under it ("/%"). For a folder name, any existing chart at a prefix is
     * an error. Otherwise count holds the segments left after the current one: an earlier prefix
     * must not be a chart, and the last must not be a folder. Example "/a/b": an error if chart
     * "/a" exists, or if any chart lies under "/a/b/".
     */
    private final void checkPath( Connection con, Logger log)
        throws EngineException, SQLException
    {
        boolean fileExists = true;
        boolean folderExists = false;
        boolean error = false;
        String tempFlowChartName = "";

        boolean isEndWithSlash = namespace.endsWith("/");
        StringTokenizer st = new StringTokenizer( namespace, "/");
        // StringTokenizer skips empty segments, so the count is of non-empty segments.
        int count = st.countTokens()-1;

        while (st.hasMoreElements())
        {
            tempFlowChartName = tempFlowChartName + "/" + st.nextToken();
            fileExists = master.getStore().isFlowChartExist( con, tempFlowChartName, log);
            folderExists = master.getStore().isFlowChartExist( con, tempFlowChartName + "/%", log);
            if( isEndWithSlash)
            {
                if ( fileExists )
                {
                    error = true;
                    break;
                }
            }
            else
            if( (folderExists && count==0) || (fileExists && count>0) )
            {
                error = true;
                break;
            }
            count = count - 1;
        }
        if (error)
        {
            throw new EngineException( ErrorMessages.makeInvalidFlowChartName(namespace));
        }
    }

    private final void verifyNonNullFlowChart()
        throws EngineException
    {
        if(flowChart == null)
        {
            throw new EngineException(ErrorMessages.makeNullOrEmptyError("FlowChart"));
        }
    }

    /**
     * Rejects names containing "//", that is, names with an empty path segment.
     */
    public static void validate(String flowChartName)
        throws EngineException
    {
        if(flowChartName.indexOf("//") >= 0)
        {
            throw new EngineException(ErrorMessages.makeInvalidFlowChartName(flowChartName));
        }
    }

    /**
     * Validates the raw name, then makes it absolute. Example: "reports/daily" becomes
     * "/reports/daily".
     */
    private final void mungeFlowChartName(String flowChartName)
        throws EngineException
    {
        validate(flowChartName);
        namespace = flowChartName;

        if( namespace == null )
        {
            namespace = "/";
        }
        if( !namespace.startsWith( "/" ) )
        {
            namespace = "/" + namespace;
        }
    }

    /**
     * Class objects cached on first use for the superclass's parameter and return type arguments.
     */
    private static Class flowChartClass;
    private static Class stringClass;
    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the constructor
     * needs no catch.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Declares to the superclass one FlowChart parameter, the chart as argument, a String result
     * and a diagnostic context for the chart. When the BPM module is disabled, a chart with any
     * BusinessProcessTrigger action is rejected here, before any command runs.
     */
    public Put(Master master,
               FlowChart flowChart,
               NetworkPublisher net
    )
        throws EngineException
    {
        super(master,
              METHOD_NAME,
              new Class[] {
		          flowChartClass != null ? flowChartClass : (flowChartClass = loadClass("flux.FlowChart"))
              },
              new Object[] {
                  flowChart
              },
              stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
              ClientNdcMessages.putNdc( flowChart )
        );

        this.flowChart = flowChart;
        this.net = net;

        if (!master.getEngine().isBpmModuleEnabled())
        {
            Set actions = flowChart.getActions();
            Iterator iter = actions.iterator();
            while (iter.hasNext())
            {
                Action action = (Action)iter.next();
                if (action instanceof BusinessProcessTrigger)
                {
                    throw new EngineException("Business process triggers cannot be used " +
                        "in flow charts because Flux's BPM Module is not enabled. To enable Flux" +
                        " BPM, contact Flux Sales at sales@vendor.example or " +
                        "+1 (555) 555-0100.");
                }
            }
        }
    }
}
