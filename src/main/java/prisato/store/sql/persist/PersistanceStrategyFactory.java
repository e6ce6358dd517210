package prisato.store.sql.persist;

import prisato.ErrorMessages;
import prisato.ListPersistor;
import prisato.MapPersistor;
import prisato.SetPersistor;
import prisato.store.sql.TableValidator;

import java.sql.SQLException;

/**
 * Factory which has all the logic to create the correct handler for
 * the correct type.
 *
 * @see ListPersistor
 * @see SetPersistor
 * @see MapPersistor
 */
public class PersistanceStrategyFactory {

    private static Class alwaysSerializedClass;
    private static Class timerTriggerClass;
    private static Class messageTriggerClass;
    private static Class businessProcessTriggerClass;
    private static Class errorResultClass;
    private static Class fileDataClass;
    private static Class flowChartClass;
    private static Class mapClass;
    private static Class setClass;
    private static Class listClass;
    private static Class abstractHostClass;
    private static Class serializableClass;

    /**
     * Looks at the <code>type</code> to decide what persistance strategy to use.
     *
     * @param type         the <code>Class</code> to have a PersistanceStrategy created for.
     * @return a <code>PersistanceStrategy</code> which will be used to perform CRUD on the
     *         part of the object graph with the given <code>type</code>
     */
    static PersistanceStrategy makeStrategy(Class type, TableValidator tv)
    throws SQLException {

        // Order matters: the first match wins, so marked and special types must be tested before
        // the general Map, Set, List and Serializable checks.
        if((alwaysSerializedClass != null ? alwaysSerializedClass : (alwaysSerializedClass = loadClass("flux.AlwaysSerialized"))).isAssignableFrom(type)) {
            return new SerializeStrategy(tv);
        }

        if((timerTriggerClass != null ? timerTriggerClass : (timerTriggerClass = loadClass("prisato.TimerTriggerImpl$Timer_Trigger"))).isAssignableFrom(type)) {
            return new TimerTriggerStrategy(tv);
        }

        if((messageTriggerClass != null ? messageTriggerClass : (messageTriggerClass = loadClass("prisato.variables.messaging.Message_Trigger"))).isAssignableFrom(type)) {
            return new MessageTriggerStrategy(tv);
        }

        if((businessProcessTriggerClass != null ? businessProcessTriggerClass : (businessProcessTriggerClass = loadClass("prisato.variables.businessprocessmanagement.Business_Process_Trigger"))).isAssignableFrom(type)) {
            return new BusinessProcessTriggerStrategy(tv);
        }

        if((errorResultClass != null ? errorResultClass : (errorResultClass = loadClass("flux.ErrorResult"))).isAssignableFrom(type)) {
            return new ErrorResultStrategy(tv);
        }

        if((fileDataClass != null ? fileDataClass : (fileDataClass = loadClass("flux.bpm.FileData"))).isAssignableFrom(type)) {
            return new FileDataStrategy(tv);
        }

        if((flowChartClass != null ? flowChartClass : (flowChartClass = loadClass("flux.FlowChart"))).isAssignableFrom(type)) {
            return new SubFlowChartActionStrategy(tv);
        }

        // Basic types are those with a table in the type map; they are checked before collections
        // and public fields.
        if(isBasicType(tv, type)){ // simple values like Integer, Float, java.util.Date
            return new BasicTypeSrategy(tv);
        }

        if((mapClass != null ? mapClass : (mapClass = loadClass("java.util.Map"))).isAssignableFrom(type)) {
            return new MapPersistor(tv);
        }

        if ((setClass != null ? setClass : (setClass = loadClass("java.util.Set"))).isAssignableFrom(type)) {
            return new SetPersistor(tv);
        }

        if ((listClass != null ? listClass : (listClass = loadClass("java.util.List"))).isAssignableFrom(type)) {
            return new ListPersistor(tv);
        }

        // Types with public fields are stored field by field even when they are also Serializable,
        // since the serialization check comes later.
        if(hasPublicFields(type)){
            return new VariableStrategy(tv);
        }

        if((abstractHostClass != null ? abstractHostClass : (abstractHostClass = loadClass("prisato.variables.file.AbstractHost"))).isAssignableFrom(type)) {
            return new VariableStrategy(tv);
        }

        if(type.isArray()){
            return new ArrayStrategy(tv);
        }

        // Serialization is the last fallback; any other type is rejected as having no public
        // fields.
        if((serializableClass != null ? serializableClass : (serializableClass = loadClass("java.io.Serializable"))).isAssignableFrom(type)) {
            return new SerializeStrategy(tv);
        }

        throw new SQLException(ErrorMessages.makeNoPublicFieldsError(type.getName()));
    }

    /**
     * Verifies if a type is a <i>composite</i> variable type
     * vs. values like Boolean, Integer, java.util.Date etc.
     * @param type <code>Class</code> the variable class
     * @return <code>true</code> if the class has any public field(s), <code>false</code> otherwise.
     */
    public static boolean hasPublicFields(Class type){
        return !PublicFieldFinder.getVariableFields(type).isEmpty();
    }

    /**
     * Only the exact class matters: subclasses of a mapped type are not found here.
     */
    private static final boolean isBasicType(TableValidator tv, Class variable){
        return tv.typeToTableMap.containsKey(variable);
    }

    private PersistanceStrategyFactory() {}

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
