/*
 * Holds one node of a tree of named runtime configuration settings: a name as given, a parent
 * link, children keyed by lower-cased name and properties keyed by upper-cased name. The reserved
 * names CONCURRENCY_THROTTLE, CONCURRENCY_THROTTLE_CLUSTER_WIDE, PRIORITY and
 * INTERNAL_LOGGER_DEBUG_ENABLED are routed through typed setters that check or convert the value;
 * other names are stored as given. A node built with the isRoot flag is seeded with a throttle of
 * "1" on namespace "/", priority 10 and debug off, and a parentless node refuses removal of five
 * reserved properties through removeProperty. clone deep-copies properties and children, then
 * points every cloned child at its cloned parent.
 */
package prisato.runtimeconfiguration;

import flux.Action;
import flux.FlowChart;
import flux.runtimeconfiguration.ConcurrencyConstraint;
import flux.runtimeconfiguration.ConcurrencyThrottle;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.ErrorMessages;
import prisato.core.throttle.ConcurrencyThrottleImpl;
import prisato.core.throttle.ThrottleParser;
import prisato.util.ObjectCloner;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class RuntimeConfigurationNodeImpl implements RuntimeConfigurationNode, Serializable {

    /**
     * Casts and unboxes the finder's result, so a null or non-Integer value surfaces here as an
     * exception rather than a default.
     */
    public static int findPriority(String namespace, RuntimeConfigurationNode root) {
        return ((Integer) LastNonNullRuntimeConfigurationPropertyFinder.tree.find(namespace, root, "PRIORITY", true)).intValue();
    }

    public static String findReloadableClassesDirectory(String namespace, RuntimeConfigurationNode root) {
        return (String) LastNonNullRuntimeConfigurationPropertyFinder.tree.find(namespace, root, "LISTENER_CLASSPATH", true);
    }

    public static boolean findInternalLoggerDebugEnabled(String namespace, RuntimeConfigurationNode root) {
        return ((Boolean) LastNonNullRuntimeConfigurationPropertyFinder.tree.find(namespace, root, "INTERNAL_LOGGER_DEBUG_ENABLED", true)).booleanValue();
    }

    public static String findRunAs(String namespace, RuntimeConfigurationNode root) {
        return (String) LastNonNullRuntimeConfigurationPropertyFinder.tree.find(namespace, root, "RUN_AS_USER", true);
    }

    /**
     * Passed as text to the throttle's add method when a root node is seeded.
     */
    protected static final String ROOT_CONCURRENCY_THROTTLE = "1";

    /**
     * Parsed with new Integer when a root is seeded, so it must stay a decimal integer string.
     */
    protected static final String DEFAULT_PRIORITY = "10";

    protected static final String DEFAULT_LISTENER_CLASSPATH = "lib";

    protected static final boolean DEFAULT_INTERNAL_LOGGER_DEBUG_ENABLED = false;

    private static final String PROPERTY_NAME = "propertyName";

    private static final String UNQUALIFIED_NAME = "unqualifiedName";

    /**
     * Kept in its original case; the parent lower-cases it only for its map key, while
     * NodeComparator and getFullyQualifiedName use it as stored.
     */
    private String name; // unqualified
  
    /**
     * Keys are lower-cased unqualified names, so getChild, makeChild and removeChild match
     * children regardless of case.
     */
    private Map childs = new HashMap();

    /**
     * Keys written through setProperty, put and the named setters are upper-case, which is what
     * getProperty, contains and remove look up.
     */
    protected Map properties = new HashMap();

    private RuntimeConfigurationNode parent;

    public void clearChildren() {
        childs.clear();
    }

    public boolean containsProperty(String propertyName) {
        return properties.containsKey(propertyName.toUpperCase());
    }

    /**
     * Throws IllegalArgumentException for a null or empty name and returns null when no child
     * matches ignoring case.
     */
    public RuntimeConfigurationNode getChild(String unqualifiedName) {
        checkNullOrEmpty(unqualifiedName, UNQUALIFIED_NAME);
        return (RuntimeConfigurationNode) childs.get(unqualifiedName.toLowerCase());
    }

    /**
     * Builds a new sorted set on each call, so adding to or removing from it leaves this node's
     * children unchanged.
     */
    public SortedSet getChildren() {
        SortedSet result = new TreeSet(new NodeComparator());
        result.addAll(childs.values());
        return result;
    }

    public ConcurrencyThrottle getConcurrencyThrottle() {
        return (ConcurrencyThrottle) properties.get("CONCURRENCY_THROTTLE");
    }

    public ConcurrencyThrottle getConcurrencyThrottleClusterWide() {
        return (ConcurrencyThrottle) properties.get("CONCURRENCY_THROTTLE_CLUSTER_WIDE");
    }

    public FlowChart getDefaultFlowChartErrorHandler() {
        return (FlowChart) properties.get("DEFAULT_FLOW_CHART_ERROR_HANDLER");
    }

    /**
     * Recurses up the parents, adding a "/" only when the parent's name does not already end in
     * one: a root named "" gives "/", its child "jobs" gives "/jobs", and that child's child "a"
     * gives "/jobs/a"; a root named "r" gives "/r".
     */
    public String getFullyQualifiedName() {
        String result = name;
        if (parent != null) {
            result = parent.getFullyQualifiedName();

            if (!result.endsWith("/")) {
                result += "/";
            }

            return result + name;
        } else {
            result = "/" + name;    
        }

        return result;
    }

    /**
     * A missing value reads as false; otherwise the value's text is parsed, so only text equal to
     * "true" ignoring case yields true.
     */
    public boolean getInternalLoggerDebugEnabled() {
        Object result = properties.get("INTERNAL_LOGGER_DEBUG_ENABLED");
        if (result == null) {
            return false;
        } else {
            return new Boolean(result.toString()).booleanValue();
        }
    }

    public RuntimeConfigurationNode getParent() {
        return parent;
    }

    public Integer getPriority() {
        return (Integer) properties.get("PRIORITY");
    }

    /**
     * Rejects a null or empty name, then looks it up upper-cased, so "priority" and "PRIORITY"
     * read the same entry.
     */
    public Object getProperty(String propertyName) {
        checkNullOrEmpty(propertyName, PROPERTY_NAME);
        return properties.get(propertyName.toUpperCase());
    }

    public String getListenerClasspath() {
        return (String) properties.get("LISTENER_CLASSPATH");
    }

    public String getRunAsUser() {
        return (String) properties.get("RUN_AS_USER");
    }

    protected void checkNullOrEmpty(String str, String nameOfString) {
        if (str == null || str.equals("")) {
            throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError(nameOfString));
        }
    }

    public String getUnqualifiedName() {
        return name;
    }

    /**
     * Rejects null, empty, names containing "/" and names already used ignoring case; after
     * makeChild("Jobs"), makeChild("jobs") throws.
     */
    public RuntimeConfigurationNode makeChild(String unqualifiedName) {
        if (unqualifiedName == null || unqualifiedName.equals("")
                || unqualifiedName.indexOf("/") >= 0 || childs.containsKey(unqualifiedName.toLowerCase())) {
            throw new IllegalArgumentException(ErrorMessages.makeRuntimeConfigurationUnqualifiedNameError(UNQUALIFIED_NAME));
        }

        // The check above already excluded an existing child, so this lookup returns null and a
        // new non-root child is made and stored under the lower-cased name.
        RuntimeConfigurationNode child = getChild(unqualifiedName);
        if (child == null) {
            child = new RuntimeConfigurationNodeImpl(unqualifiedName, this, false);
            childs.put(unqualifiedName.toLowerCase(), child);
        }
        return child;
    }
    
    /**
     * Does no null check, so a null name throws NullPointerException; returns true only when a
     * child was actually removed.
     */
    public boolean removeChild(String unqualifiedName) {
        Object o = childs.remove(unqualifiedName.toLowerCase());
        return (o != null);
    }

    public boolean removeProperty(String propertyName) {
        checkNullOrEmpty(propertyName, PROPERTY_NAME);

        // The guard uses isRoot, which tests for a null parent, and matches the five reserved
        // names ignoring case.
        if (isRoot() && ("CONCURRENCY_THROTTLE".equalsIgnoreCase(propertyName)
            || "CONCURRENCY_THROTTLE_CLUSTER_WIDE".equalsIgnoreCase(propertyName)
            || "PRIORITY".equalsIgnoreCase(propertyName)
            || "LISTENER_CLASSPATH".equalsIgnoreCase(propertyName)
            || "INTERNAL_LOGGER_DEBUG_ENABLED".equalsIgnoreCase(propertyName)))
        {
            throw new IllegalArgumentException(ErrorMessages.makeReservedPropertyAtRootCannotBeRemoved(propertyName.toLowerCase()));
        }
                        
        Object o = properties.remove(propertyName.toUpperCase());
        // After the remove the key is gone, so this yields true both when a value was removed and
        // when none existed.
        return (o != null) || !properties.containsKey(propertyName.toUpperCase());
    }

    /**
     * Accepts null on a non-root node, storing a null value; see doRenameAndSet for namespace
     * defaulting and the root rule.
     */
    public void setConcurrencyThrottle(ConcurrencyThrottle concurrencyThrottle) {
        doRenameAndSet("CONCURRENCY_THROTTLE", concurrencyThrottle);
    }

    /**
     * Builds a single-constraint throttle from the limit; any constraint left without a namespace
     * gets this node's full name in doRenameAndSet.
     */
    public void setConcurrencyThrottle(int limit) {
        ConcurrencyThrottle t = new ConcurrencyThrottleImpl();
        t.add(limit);
        setConcurrencyThrottle(t);
    }

    /**
     * Rejects null or empty text before handing it to ThrottleParser, and the parsed throttle
     * follows the same path as the object overload.
     */
    public void setConcurrencyThrottle(String concurrencyConstraint) {
        checkNullOrEmpty(concurrencyConstraint, "CONCURRENCY_THROTTLE");
        setConcurrencyThrottle(ThrottleParser.parse(concurrencyConstraint));
    }

    public void setConcurrencyThrottleClusterWide(ConcurrencyThrottle concurrencyThrottle) {
        doRenameAndSet("CONCURRENCY_THROTTLE_CLUSTER_WIDE", concurrencyThrottle);
    }

    public void setConcurrencyThrottleClusterWide(int limit) {
        ConcurrencyThrottle t = new ConcurrencyThrottleImpl();
        t.add(limit);
        setConcurrencyThrottleClusterWide(t);
    }

    public void setConcurrencyThrottleClusterWide(String concurrencyConstraint) {
        checkNullOrEmpty(concurrencyConstraint, "CONCURRENCY_THROTTLE_CLUSTER_WIDE");
        setConcurrencyThrottleClusterWide(ThrottleParser.parse(concurrencyConstraint));
    }

    /**
     * Requires exactly one start action in the handler flow chart.
     */
    public void setDefaultFlowChartErrorHandler(FlowChart defaultErrorHandler) {
        if (defaultErrorHandler == null) {
            throw new IllegalArgumentException(
                ErrorMessages.makeNullOrEmptyError("defaultErrorHandler"));
        }

        int count = 0;
        // Stops counting at the second start action: none leaves count 0 and two or more leave
        // count 2, and both fail the check below.
        for (Iterator iterator = defaultErrorHandler.getActions().iterator();
            iterator.hasNext(); ) {
            Action action = (Action) iterator.next();
            if (action.isStartAction()) {
                count++;
                if (count > 1) {
                    break;
                }
            }
        }

        if (count != 1) {
            throw new IllegalArgumentException(
                ErrorMessages.makeRuntimeConfigurationDefaultErrorHandlerError(
                    defaultErrorHandler.getName()));
        }

        properties.put("DEFAULT_FLOW_CHART_ERROR_HANDLER", defaultErrorHandler);
    }

    public void setInternalLoggerDebugEnabled(boolean enabled) {
        properties.put("INTERNAL_LOGGER_DEBUG_ENABLED", new Boolean(enabled));
    }

    /**
     * Rejects null and, through verifyPriority, any value below 1; for example 0 or -3 throws
     * IllegalArgumentException.
     */
    public void setPriority(Integer priority) {
        if (priority == null) {
            throw new IllegalArgumentException(
                ErrorMessages.makeIllegalJobPriority(null));
        }

        verifyPriority(priority);
        properties.remove("PRIORITY");
        properties.put("PRIORITY", priority);
    }

    /**
     * Reserved names are matched ignoring case; a non-throttle value for either throttle name
     * fails the cast with ClassCastException, and a PRIORITY value only needs text that parses as
     * an int.
     */
    public void setProperty(String propertyName, Object property) {
        checkNullOrEmpty(propertyName, PROPERTY_NAME);
        if ("CONCURRENCY_THROTTLE".equalsIgnoreCase(propertyName)) {
            setConcurrencyThrottle((ConcurrencyThrottle)property);
        } else if ("CONCURRENCY_THROTTLE_CLUSTER_WIDE".equalsIgnoreCase(propertyName)) {
            setConcurrencyThrottleClusterWide((ConcurrencyThrottle)property);
        } else if ("PRIORITY".equalsIgnoreCase(propertyName)) {
            setPriorityFromPair(property);
        } else if ("INTERNAL_LOGGER_DEBUG_ENABLED".equalsIgnoreCase(propertyName)) {
            setInternalLoggerDebugEnabledFromPair(property);
        } else {
            // Other names, including LISTENER_CLASSPATH and RUN_AS_USER in any case, land under
            // the upper-cased key, so setProperty("run_as_user", x) fills the same entry
            // setRunAsUser does.
            properties.put(propertyName.toUpperCase(), property);
        }
    }

    public void setListenerClasspath(String classpath) {
        properties.put("LISTENER_CLASSPATH", classpath);
    }

    public void setRunAsUser(String runAsUser) {
        properties.put("RUN_AS_USER", runAsUser);
    }

    /**
     * Clears every property, including a root's seeded ones, without the root guard that
     * removeProperty applies.
     */
    public void clear() {
        properties.clear();
    }

    /**
     * Same lookup as containsProperty but rejects a null or empty name first.
     */
    public boolean contains(String name) {
        checkNullOrEmpty(name, "name");
        return properties.containsKey(name.toUpperCase());
    }

    public Object get(String name) {
        return getProperty(name);
    }

    /**
     * Returns the map's live key set, so removing from it removes properties from this node.
     */
    public Set getNames() {
        return properties.keySet();
    }

    /**
     * Goes through setProperty, so reserved names get the same checks and conversions as there.
     */
    public void put(String name, Object variable) {
        setProperty(name, variable);
    }

    /**
     * The primitive overloads box the value and route it through put, so put("priority", 5)
     * reaches setPriorityFromPair, which parses "5".
     */
    public void put(String name, boolean variable) {
        put(name, new Boolean(variable));
    }

    public void put(String name, byte variable) {
        put(name, new Byte(variable));
    }

    public void put(String name, char variable) {
        put(name, new Character(variable));
    }

    public void put(String name, double variable) {
        put(name, new Double(variable));
    }

    public void put(String name, float variable) {
        put(name, new Float(variable));
    }

    public void put(String name, int variable) {
        put(name, new Integer(variable));
    }

    public void put(String name, short variable) {
        put(name, new Short(variable));
    }

    public void put(String name, long variable) {
        put(name, new Long(variable));
    }

    /**
     * Rejects a null map, then copies entries directly, so keys keep their given case and reserved
     * names skip the checks in setProperty.
     */
    public void putAll(Map variables) {
        if (variables == null) {
            throw new IllegalArgumentException(
                ErrorMessages.makeNullOrEmptyError("variables"));
        }

        properties.putAll(variables);
    }

    /**
     * Removes the upper-cased name without the root guard that removeProperty applies.
     */
    public void remove(String name) {
        checkNullOrEmpty(name, "name");
        properties.remove(name.toUpperCase());
    }

    public int size() {
        return properties.size();
    }

    private final void setInitialRootPriority() {
        Integer priority = new Integer(DEFAULT_PRIORITY);
        properties.put("PRIORITY", priority);
    }

    private final void setInitialRootInternalLoggerDebugEnabled() {
        Boolean enabled = new Boolean(DEFAULT_INTERNAL_LOGGER_DEBUG_ENABLED);
        properties.put("INTERNAL_LOGGER_DEBUG_ENABLED", enabled);
    }

    /**
     * Sets the namespace to "/" directly because this path bypasses doRenameAndSet, which would
     * otherwise fill it in.
     */
    private final void setInitialRootConcurrencyThrottle() {
        ConcurrencyThrottle t = new ConcurrencyThrottleImpl();
        ConcurrencyConstraint cc = t.add(ROOT_CONCURRENCY_THROTTLE);
        cc.setNamespace("/");
        properties.put("CONCURRENCY_THROTTLE", t);
    }

    /**
     * Only a lower bound is enforced here; any Integer of 1 or more is accepted.
     */
    private final void verifyPriority(Integer priority) {
        if (priority.intValue() < 1) {
            throw new IllegalArgumentException(
                ErrorMessages.makeIllegalJobPriority(priority.toString()));
        }
    }

    /**
     * Rejects null; any other value is judged by its text, so "TRUE" gives true and "yes" or 1
     * gives false.
     */
    private final void setInternalLoggerDebugEnabledFromPair(Object property) {
        if (property == null) {
            throw new IllegalArgumentException(
                ErrorMessages.makeNullError("INTERNAL_LOGGER_DEBUG_ENABLED"));
        }

        setInternalLoggerDebugEnabled(new Boolean(property.toString()).booleanValue());
    }

    /**
     * Parses the value's text: "7" sets priority 7, while "abc" or null falls through to the throw
     * below; a parsed 0 is rejected inside setPriority, and that exception passes through because
     * only NumberFormatException is caught.
     */
    private final void setPriorityFromPair(Object property) {
        if (property != null) {
            try {
                setPriority(new Integer(property.toString()));
                return;
            } catch (NumberFormatException nfe) {}
        }

        throw new IllegalArgumentException(
            ErrorMessages.makeIllegalJobPriority(property == null ? null : property.toString()));
    }

    /**
     * The clone keeps this node's parent reference, since only properties and children are
     * replaced after the shallow copy.
     */
    public Object clone() throws CloneNotSupportedException {
        // Perform a shallow clone
        RuntimeConfigurationNodeImpl clone = (RuntimeConfigurationNodeImpl)super.clone();

        // Perform a deep clone of the individual elements within the clone
        clone.properties = (Map)ObjectCloner.cloneDeeply(this.properties);
        clone.childs = (Map)ObjectCloner.cloneDeeply(this.childs);

        // Fix the parents of each of the children - all children will be deeply cloned
        // and each will have a parent which is a shallow clone - pointing at this
        clone.resolveParentsForChildren();

        return clone;
    }

    /**
     * Recurses through the whole subtree and casts each child to this class, so any other node
     * type stored as a child would throw ClassCastException.
     */
    private final void resolveParentsForChildren() {
        Iterator it = this.childs.values().iterator();
        while (it.hasNext()) {
            RuntimeConfigurationNodeImpl node = (RuntimeConfigurationNodeImpl)it.next();
            node.resolveParentPostClone(this);
        }
    }

    private final void resolveParentPostClone(RuntimeConfigurationNodeImpl clonedParent) {
        this.parent = clonedParent;
        this.resolveParentsForChildren();
    }

    /**
     * Mutates the passed throttle: at a node "/jobs", a constraint with no namespace gets "/jobs",
     * while one that already has a namespace keeps it.
     */
    private final void doRenameAndSet(String clustProp, ConcurrencyThrottle concurrencyThrottle) {
        // If the passed concurrencyThrottle is not null,
        // and does not specify a namespace, default to using
        // the fully qualified name of this node
        if (concurrencyThrottle != null) {
            Iterator it = concurrencyThrottle.iterator();
            while (it.hasNext()) {
                ConcurrencyConstraint cc = (ConcurrencyConstraint)it.next();
                if (cc.getNamespace() == null) {
                    cc.setNamespace(this.getFullyQualifiedName());
                }
            }
        }

        // Only a null CONCURRENCY_THROTTLE at a parentless node is refused; a null cluster-wide
        // throttle there, or any null below the root, is stored as a null value under the key.
        if (concurrencyThrottle == null) {
            if (this.isRoot()) {
                if ("CONCURRENCY_THROTTLE".equals(clustProp)) {
                    // concurrencyThrottle is intended to set the CONCURRENCY_THROTTLE property, so
                    // let an exception be thrown
                    throw new IllegalArgumentException(ErrorMessages.makeNullConcurrencyThrottleAtRoot());
                }
            }
        }

        // Set the property with the approriate (concurrencyThrottle) value
        properties.put(clustProp, concurrencyThrottle);
    }

    /**
     * Judged by the parent link, not the constructor's isRoot flag, so a node built with a null
     * parent and isRoot false is guarded as a root without having been seeded.
     */
    private final boolean isRoot() {
        return (parent == null);
    }

    /**
     * Only isRoot true seeds the throttle, priority and debug defaults; children from makeChild
     * start with empty properties.
     */
    public RuntimeConfigurationNodeImpl(String name, RuntimeConfigurationNode parent, boolean isRoot) {
        this.name = name;
        this.parent = parent;
        if (isRoot) {
            setInitialRootConcurrencyThrottle();
            setInitialRootPriority();
            setInitialRootInternalLoggerDebugEnabled();
        }
    }

    /**
     * Compares stored names case-sensitively, so "B" sorts before "a"; siblings cannot differ only
     * by case because their map keys are lower-cased.
     */
    public static class NodeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            RuntimeConfigurationNodeImpl one = (RuntimeConfigurationNodeImpl) o1;
            RuntimeConfigurationNodeImpl two = (RuntimeConfigurationNodeImpl) o2;
            return one.name.compareTo(two.name);
        }
    }

}
