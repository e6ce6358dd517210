package prisato;

import flux.Action;
import flux.Factory;
import flux.FlowChart;

import java.beans.BeanInfo;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.SortedSet;

/**
 * An implementation class for {@link ActionCatalogNode}.
 */
class ActionCatalogNodeImpl extends AbstractCatalogNode {

    /**
     * Gets the bean info for this action catalog node.
     * @return The bean info.
     */
    public BeanInfo getBeanInfo() {
        // Stays null when no prototype action exists, so callers may get null and the next call
        // retries.
        if (beanInfo == null) {
            createBeanInfo();
        }
        return beanInfo;
    }


    public SortedSet getChildren() {
        // Action nodes are leaves; this returns null, not an empty set.
        return null;
    }


    public Action makeAction(FlowChart flowChart) {
        return makeAction(flowChart, getName());
    }


    public Action makeAction(final FlowChart flowChart, final String actionName) {
        // Runs first because makeName dereferences the flow chart and name.
        validate(flowChart, actionName);
        /*
         * If the specified action name has already been used (true if FOO
         * has been used but not FOO 1 or FOO 2), then find a name that will be
         * unique (FOO 1 or FOO 2).
         */
        final String newActionName = makeName(flowChart, actionName);
        final Constructor constructor = getConstructor();
        return invokeConstructor(constructor, flowChart, newActionName);
    }


    /**
     * Creates the BeanInfo objects.
     */
    private final void createBeanInfo() {

        if (getActionInstanceIndependantOfFlowChart() != null) {
            beanInfo = Factory.makeInstance().makeEngineHelper()
                .getBeanInfo((Action)getActionInstanceIndependantOfFlowChart());
        }
    }


    /**
     * Gets the constructor for the action object.
     * @return The constructor.
     */
    private final Constructor getConstructor() {

        // getConstructor matches exact parameter types, so the action class needs a public
        // constructor taking (FlowChartImpl, String); one declared with the FlowChart interface
        // will not be found. Both Class objects are cached in static fields after the first
        // lookup.
        final Class[] argType = {
            flowChartImplClass != null
                ? flowChartImplClass
                : (flowChartImplClass = classForName("prisato.FlowChartImpl")),
            stringClass != null
                ? stringClass
                : (stringClass = classForName("java.lang.String")), };
        try {
            return getActionInstanceIndependantOfFlowChart().getClass().getConstructor(
                argType);
        } catch (NoSuchMethodException e) {
            throw new NestedIllegalStateException(e);
        } catch (SecurityException e) {
            throw new NestedIllegalStateException(e);
        }
    }


    /**
     * Invokes the constructor for the action object.
     * @param constructor The constructor.
     * @param flowChart The flowChart.
     * @param newActionName The new action name.
     * @return The Action instance.
     */
    private final Action invokeConstructor(
        final Constructor constructor,
        final FlowChart flowChart,
        final String newActionName) {

        // Order must match argType: flow chart first, then name.
        final Object[] params = {flowChart, newActionName, };

        try {
            // A FlowChart that is not a FlowChartImpl fails the argument type check and surfaces
            // here as an IllegalArgumentException.
            return (Action)constructor.newInstance(params);
        } catch (InstantiationException e) {
            throw new NestedIllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new NestedIllegalStateException(e);
        } catch (IllegalArgumentException e) {
            throw new NestedIllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Wraps whatever the action's constructor itself threw.
            throw new NestedIllegalStateException(e);
        }
    }


    /**
     * Gets the action instance independant of flow chart.
     * @return the action instance independant of flow chart.
     */
    private final Object getActionInstanceIndependantOfFlowChart() {
        // A prototype built once from this node's name and kept for bean info and class lookup;
        // makeAction returns a new instance, never this one. A failed factory call leaves the
        // field null, so the next call tries again.
        if (actionInstance == null) {
            try {
                actionInstance = factoryMethodForAction.invoke(
                    factoryForObject, getName());
                return actionInstance;
            } catch (IllegalAccessException e) {
                throw new NestedIllegalStateException(e);
            } catch (IllegalArgumentException e) {
                throw new NestedIllegalStateException(e);
            } catch (InvocationTargetException e) {
                // The message names the call that failed, e.g. "Failed to call:
                // SomeFactory.makeTimer(Timer)", with the original cause kept.
                final String factoryClassName =
                    factoryForObject.getClass().getName();
                final String factoryActionMethodName =
                    factoryMethodForAction.getName();
                final String argument = getName();
                throw new NestedIllegalStateException(new Exception("Failed to call: "
                    + factoryClassName
                    + "."
                    + factoryActionMethodName
                    + "("
                    + argument
                    + ")", e));
            }
        } else {
            return actionInstance;
        }
    }


    /**
     * Makes a unique action name.
     * @param flowChart The {@link FlowChart}.
     * @param actionName The desired action name.
     * @return The action name.
     */
    private final String makeName(final FlowChart flowChart,
        final String actionName) {
        // Appends a counter to the original name, never to the last attempt: if "Timer" and "Timer
        // 1" are taken, the result is "Timer 2". The loop ends only when getAction throws
        // IllegalArgumentException for a name not in the flow chart.
        String newActionName = actionName;
        try {
            int counter = 1;
            while (true) {
                flowChart.getAction(newActionName);
                newActionName = actionName + " " + counter++;
            }
        } catch (IllegalArgumentException e) {
            // This will only throw when we have an action name that
            // is not in the flowchart. This
            // signals us that the action name is valid to use.
        }
        return newActionName;
    }


    /**
     * Validatates the input.
     * @param flowChart The flow chart.
     * @param actionName The action name.
     */
    private final void validate(final FlowChart flowChart,
        final String actionName) {

        if (flowChart == null) {
            throw new IllegalArgumentException(ErrorMessages
                .makeNullOrEmptyError("flow chart"));
        }

        if (actionName == null || actionName.length() == 0) {
            throw new IllegalArgumentException(ErrorMessages
                .makeNullOrEmptyError("action name"));
        }
    }


    /**
     * Converts the exception to an unchecked exception.
     * @param className
     * @return The Class object for the class name.
     */
    static Class classForName(final String className) {
        try {
            // Turns the checked exception into an Error so the static field initialisers in
            // getConstructor need no try block.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    /**
     * Constructs the object.
     * @param name The name of the action.
     * @param factoryForObject The factory for the action object.
     * @param factoryMethodForActionName The factory method for the action
     * name.
     */
    ActionCatalogNodeImpl(
        final String name,
        final Object factoryForObject,
        final Method factoryMethodForActionName) {
        super(name);
        this.factoryForObject = factoryForObject;
        this.factoryMethodForAction = factoryMethodForActionName;
    }

    /*
     * Declares variables.
     */
    private final Object factoryForObject;

    private final Method factoryMethodForAction;

    private BeanInfo beanInfo;

    private Object actionInstance;

    private static Class flowChartImplClass;

    private static Class stringClass;
}
