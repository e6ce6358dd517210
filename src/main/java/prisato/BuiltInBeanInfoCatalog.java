/*
 * Maps fixed display names to the fully qualified names of built-in BeanInfo classes and, on
 * request, creates a new instance of the class registered for a name. The static initializer fills
 * a temporary HashMap from literal pairs, adds two entries whose keys are read from freshly built
 * ActionImplBeanInfo and FlowChartImplBeanInfo objects, and then publishes the map only as an
 * unmodifiable view. The lookup method reads that map and loads the named class reflectively, so
 * apart from those two, the listed classes are resolved by name at lookup time rather than during
 * class initialization.
 */
package prisato;

import java.beans.BeanInfo;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Returns the <code>BeanInfo</code> for the specified display name that is not
 * user-defined.
 */
public class BuiltInBeanInfoCatalog {
    /**
     * Keys are display names and values are class names held as strings; with raw types, the cast
     * in the lookup is the only type check on a value. It is assigned once in the static
     * initializer and is read-only afterwards through the unmodifiable view.
     */
    private static final Map beanInfoMap;
    
    /**
     * Returns null when the name has no entry, including a null name, since the map holds no null
     * key, so callers must treat null as not built in; a match yields a new object on each call,
     * never a shared one.
     */
    public static BeanInfo findBeanInfoForDisplayName(String displayName) {
        // A failed lookup returns before any class loading, so unknown names cost only a hash
        // lookup.
        String className = (String) beanInfoMap.get(displayName);
        if(className == null) return null;
        try {
            // Class.forName resolves through this class's defining loader, and newInstance needs
            // an accessible no-argument constructor; a registered class that is not a BeanInfo
            // fails the cast with ClassCastException instead of the wrapped errors below.
            return (BeanInfo) Class.forName(className).newInstance();
        }
        catch(InstantiationException ie) {
            // Each checked reflection failure becomes an unchecked IllegalStateException that
            // carries only the original message, not the cause object, so callers need no throws
            // clause.
            throw new IllegalStateException(ie.getMessage());
        }
        catch(IllegalAccessException iae) {
            throw new IllegalStateException(iae.getMessage());
        }
        catch(ClassNotFoundException cnfe) {
            throw new IllegalStateException(cnfe.getMessage());
        }
    }
    
    /**
     * Private so the class cannot be instantiated; all access goes through the static lookup.
     */
    private BuiltInBeanInfoCatalog() {}
    
    static {
        // Entries go into a mutable map first; a later put with an existing key replaces the
        // earlier value.
        Map temp = new HashMap();
        temp.put("String Map Entry", "flux.StringMapEntryBeanInfo");
        temp.put("Dynamic Action", "prisato.AbstractDynamicActionImplBeanInfo");
        temp.put("Console Action", "prisato.ConsoleActionImplBeanInfo");
        temp.put("Decision", "prisato.DecisionImplBeanInfo");
        temp.put("Delay Trigger", "prisato.DelayTriggerImplBeanInfo");
        // Same key as an earlier entry, so Dynamic Action ends up mapped to this class name, not
        // to the one put before it.
        temp.put("Dynamic Action", "prisato.DynamicActionImplBeanInfo");
        temp.put("Dynamic Java Action", "prisato.DynamicJavaActionImplBeanInfo");
        temp.put("Dynamic RMI Action", "prisato.DynamicRmiActionImplBeanInfo");
        temp.put("Error Action", "prisato.ErrorActionImplBeanInfo");
        temp.put("For Each Action", "prisato.ForEachActionImplBeanInfo");
        temp.put("For Each Collection Element Action", "prisato.ForEachCollectionElementActionImplBeanInfo");
        temp.put("For Each Number Action", "prisato.ForEachNumberActionImplBeanInfo");
        temp.put("Java Action", "prisato.JavaActionImplBeanInfo");
        temp.put("Join", "prisato.JoinImplBeanInfo");
        temp.put("Manual Trigger", "prisato.ManualTriggerImplBeanInfo");
        temp.put("Null Action", "prisato.NullActionImplBeanInfo");
        temp.put("Process Action", "prisato.ProcessActionImplBeanInfo");
        temp.put("RMI Action", "prisato.RmiActionImplBeanInfo");
        temp.put("Split", "prisato.SplitImplBeanInfo");
        temp.put("Sub Flow Chart Action", "prisato.SubFlowChartActionImplBeanInfo");
        temp.put("Timer Trigger", "prisato.TimerTriggerImplBeanInfo");
        temp.put("Business Process Trigger", "prisato.businessprocessmanagement.BusinessProcessTriggerImplBeanInfo");
        temp.put("Database Action", "prisato.database.DatabaseActionImplBeanInfo");
        temp.put("Database Exception Action", "prisato.database.DatabaseExceptionActionImplBeanInfo");
        temp.put("Database Insert Action", "prisato.database.DatabaseInsertActionImplBeanInfo");
        temp.put("Database Trigger", "prisato.database.DatabaseTriggerImplBeanInfo");
        temp.put("Abstract Double File Criteria", "prisato.file.AbstractDoubleFileCriteriaBeanInfo");
        temp.put("File Exist Trigger", "prisato.file.AbstractFileStableTriggerBeanInfo");
        temp.put("Abstract File Stable Trigger", "prisato.file.AbstractFileTriggerImplBeanInfo");
        temp.put("Abstract Simple File Source and Target", "prisato.file.AbstractSimpleFileSourceAndTargetBeanInfo");
        temp.put("Abstract Simple File Source", "prisato.file.AbstractSimpleFileSourceBeanInfo");
        temp.put("File Copy Action", "prisato.file.FileCopyActionImplBeanInfo");
        temp.put("File Create Action", "prisato.file.FileCreateActionImplBeanInfo");
        temp.put("File Delete Action", "prisato.file.FileDeleteActionImplBeanInfo");
        // Same key as the entry put earlier under File Exist Trigger, so lookups for that name
        // return this class.
        temp.put("File Exist Trigger", "prisato.file.FileExistTriggerImplBeanInfo");
        temp.put("File Modified Trigger", "prisato.file.FileModifiedTriggerImplBeanInfo");
        temp.put("File Move Action", "prisato.file.FileMoveActionImplBeanInfo");
        temp.put("File Not Exist Trigger", "prisato.file.FileNotExistTriggerImplBeanInfo");
        temp.put("File Rename Action", "prisato.file.FileRenameActionImplBeanInfo");
        temp.put("For Each Delimited Text File Action", "prisato.file.ForEachDelimitedTextFileActionImplBeanInfo");
        temp.put("For Each File Action", "prisato.file.ForEachFileActionImplBeanInfo");
        temp.put("Single File Parameter", "prisato.file.SingleFileParameterImplBeanInfo");
        temp.put("Dynamic EJB Entity Action", "prisato.j2ee.DynamicEjbEntityActionImplBeanInfo");
        temp.put("Dynamic EJB Session Action", "prisato.j2ee.DynamicEjbSessionActionImplBeanInfo");
        temp.put("EJB Entity Action", "prisato.j2ee.EjbEntityActionImplBeanInfo");
        temp.put("EJB Session Action", "prisato.j2ee.EjbSessionActionImplBeanInfo");
        temp.put("JMS Action", "prisato.j2ee.JmsActionImplBeanInfo");
        temp.put("JMS Queue Action", "prisato.j2ee.JmsQueueActionImplBeanInfo");
        temp.put("JMS Topic Action", "prisato.j2ee.JmsTopicActionImplBeanInfo");
        temp.put("Checkpoint", "prisato.messaging.CheckpointImplBeanInfo");
        temp.put("Message Trigger", "prisato.messaging.MessageTriggerImplBeanInfo");
        temp.put("Runtime Message Definition", "prisato.messaging.RuntimeMessageDefinitionImplBeanInfo");
        temp.put("Instant Message Action", "prisato.notification.InstantMessageActionImplBeanInfo");
        temp.put("Mail Action", "prisato.notification.MailActionImplBeanInfo");
        temp.put("Mail Trigger", "prisato.notification.MailTriggerImplBeanInfo");
        temp.put("Action Property Target", "prisato.runtimedatamap.Action_TarBeanInfo");
        temp.put("Flow Chart Source", "prisato.runtimedatamap.Flow_Chart_SrcBeanInfo");
        temp.put("Flow Chart Target", "prisato.runtimedatamap.Flow_Chart_TarBeanInfo");
        temp.put("Flow Context Source", "prisato.runtimedatamap.Flow_Ctx_SrcBeanInfo");
        temp.put("Flow Context Target", "prisato.runtimedatamap.Flow_Ctx_TarBeanInfo");
        temp.put("Runtime Configuration Source", "prisato.runtimedatamap.Rt_Config_SrcBeanInfo");
        temp.put("File Transform Action", "prisato.transform.FileTransformActionImplBeanInfo");
        temp.put("Dynamic Method", "prisato.variables.Dy_MethodBeanInfo");
        temp.put("Business Interval", "prisato.variables.businessinterval.Biz_IntervalBeanInfo");
        temp.put("Business Interval Root", "prisato.variables.businessinterval.Biz_RootBeanInfo");
        temp.put("Difference", "prisato.variables.businessinterval.DifferenceBeanInfo");
        temp.put("Intersection", "prisato.variables.businessinterval.IntersectionBeanInfo");
        temp.put("Union", "prisato.variables.businessinterval.UnionBeanInfo");
        temp.put("File Criteria Pair", "prisato.variables.file.File_Crit_PrBeanInfo");
        temp.put("File Criteria", "prisato.variables.file.File_CriteriaBeanInfo");
        temp.put("File Pattern", "prisato.variables.file.File_PatternBeanInfo");
        temp.put("FTP Host", "prisato.variables.file.Ftp_HostBeanInfo");
        temp.put("Glob Renamer", "prisato.variables.file.Glob_RenamerBeanInfo");
        temp.put("Local Host", "prisato.variables.file.Local_HostBeanInfo");
        temp.put("Network Host", "prisato.variables.file.Network_HostBeanInfo");
        temp.put("Null Renamer", "prisato.variables.file.Null_RenamerBeanInfo");
        temp.put("Regular Expression Renamer", "prisato.variables.file.Regex_RenamerBeanInfo");
        temp.put("Secure FTP Host", "prisato.variables.file.Sftp_HostBeanInfo");
        temp.put("UNC Host", "prisato.variables.file.Unc_HostBeanInfo");
        temp.put("Zip File Criteria", "prisato.variables.file.Zip_File_CritBeanInfo");
        temp.put("Web Service Action", "prisato.webservice.WebServiceActionImplBeanInfo");
        // This key is not a literal. It comes from the bean descriptor of an instance built here,
        // so it always matches the display name that this BeanInfo reports, and the value comes
        // from getClass, so it names the class that was instantiated; if the name equals an
        // earlier key, it replaces that entry.
        BeanInfo bi = new ActionImplBeanInfo();
        temp.put(bi.getBeanDescriptor().getDisplayName(), bi.getClass().getName());

        bi = new FlowChartImplBeanInfo();
        temp.put(bi.getBeanDescriptor().getDisplayName(), bi.getClass().getName());

        // Only the unmodifiable view is published and temp is not referenced afterwards, so the
        // map's contents are fixed once class initialization ends.
        beanInfoMap = Collections.unmodifiableMap(temp);
    }
}
