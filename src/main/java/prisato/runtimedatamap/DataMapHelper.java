package prisato.runtimedatamap;

import flux.Action;
import flux.EngineException;
import flux.Factory;
import flux.FlowChart;
import flux.FlowContext;
import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;
import flux.runtimedatamap.AbstractRuntimeDataMap;
import flux.runtimedatamap.AbstractRuntimeDataMapTarget;
import flux.runtimedatamap.ActionPropertyTarget;

import prisato.ErrorMessages;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to support the perfomance and validation of the 
 * data mapping done for each Action or Sub-FlowChart node invocation.
 * <b>Note:</b> This class is used only internally by the engine framework itself 
 * and is not meant to be used by custom applications.
 */
public class DataMapHelper {
    
    /**
     * Returns null for an unknown id.
     */
    public static AbstractRuntimeDataMap makeSourceOrTargetDataMap(int id, String name)
    {
        AbstractRuntimeDataMap source = null;
        switch(id) {
            case Rt_Config_Src.TYPE_ID :      
                source = new Rt_Config_Src(name);
                break;
                
            case Flow_Chart_Src.TYPE_ID :
                source = new Flow_Chart_Src(name);           
                break;
                
            case Flow_Chart_Tar.TYPE_ID :
                source = new Flow_Chart_Tar(name);
                break;
                
            case Flow_Ctx_Src.TYPE_ID :
                source = new Flow_Ctx_Src(name);                
                break;
                                
            case Flow_Ctx_Tar.TYPE_ID :
                source = new Flow_Ctx_Tar(name);
                break;
                
            case Action_Tar.TYPE_ID :
                source = new Action_Tar(name);
                break;
                
            default :
                source = null;
        }
        return source;
    }       
    

  /**
   * Checks that every entry maps a non-null source key to a non-null target value of the right
   * kinds; any violation throws IllegalArgumentException. A null action skips the name checks for
   * that side.
   */
  public static void verifyMap(
      Map runtimeDataMap, Action sourceAction, Action targetAction) {
      
        // first, make sure the data map exists
        if (runtimeDataMap == null) {
          throw new IllegalArgumentException(ErrorMessages.makeInvalidRuntimeDataMapError(null));
        }
         
        Iterator iterator = runtimeDataMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            AbstractRuntimeDataMap source = (AbstractRuntimeDataMap) entry.getKey();
            AbstractRuntimeDataMap target = (AbstractRuntimeDataMap) entry.getValue();
            
            if (source == null || target == null)
                throw new IllegalArgumentException(ErrorMessages.makeInvalidRuntimeDataMapError(null));
            
            // The interface classes are loaded lazily by name and cached in static fields.
            if(!(abstractRuntimeDataMapSourceClass != null ? abstractRuntimeDataMapSourceClass : ( abstractRuntimeDataMapSourceClass = loadClass("flux.runtimedatamap.AbstractRuntimeDataMapSource") )).isAssignableFrom(source.getClass())) {
                throw new IllegalArgumentException(ErrorMessages.makeInvalidRuntimeDataMapError(null));
            }
            
            if(!(abstractRuntimeDataMapTargetClass != null ? abstractRuntimeDataMapTargetClass : ( abstractRuntimeDataMapTargetClass = loadClass("flux.runtimedatamap.AbstractRuntimeDataMapTarget") )).isAssignableFrom(target.getClass())) {
                throw new IllegalArgumentException(ErrorMessages.makeInvalidRuntimeDataMapError(null));
            }            
            // Sources go through checkName too, but the checks there only act on targets.
            checkName(source, sourceAction);
            checkName(target, targetAction);
        }
  }
  
  /**
   * Makes sure the names of Action property targets match an actual Action
   * property, and that other target names contain no dots.
   */
  private static final void checkName(AbstractRuntimeDataMap dataMap, Action action) {
      // Action property names must match a display name; other target names must not contain a
      // dot, because sources split names on dots to walk nested fields.
      if (action != null) {                             
          if (dataMap instanceof ActionPropertyTarget) {
                String name = dataMap.getName();            
                // if a name is given in the target, and it is invalid, throw an exception
                boolean found = false;
                BeanInfo beanInfo = Factory.makeInstance().makeEngineHelper().getBeanInfo(action);
                PropertyDescriptor[] pd = beanInfo.getPropertyDescriptors();
                for (int i = 0; i < pd.length; i++) {
                    PropertyDescriptor propertyDescriptor = pd[i];
                    if (propertyDescriptor.getDisplayName().equals(name)) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    throw new IllegalArgumentException(ErrorMessages.makeInvalidRuntimeDataMapError(name));
          }         
          else if (dataMap instanceof AbstractRuntimeDataMapTarget) {                
                // make sure is is a valid name
                String name = dataMap.getName();
                // A null name here throws NullPointerException.
                if(name.indexOf(".") > -1)
                    throw new IllegalArgumentException(ErrorMessages.makeInvalidRuntimeDataMapTargetName(name));
            }         
      }
  }
  
  /**
   * The map keys must be AbstractRuntimeDataMapSourceImpl and the values
   * AbstractRuntimeDataMapTargetImpl, or the casts below fail. Entries are processed in the map's
   * iteration order, so later writes to the same target overwrite earlier ones.
   */
  public static void doDataMapping(Map runtimeDataMap, Action sourceAction, Action targetAction, 
                                   FlowContext sourceContext, FlowContext targetContext,
                                   FlowChart flowChart,
                                   RuntimeConfigurationNode runtimeConfigNode, Logger log) throws EngineException {
      // for each entry, read the data from the source and put it into the target
        
      Iterator iterator = runtimeDataMap.entrySet().iterator();
      while (iterator.hasNext()) {            
          Map.Entry entry = (Map.Entry) iterator.next();
          AbstractRuntimeDataMapSourceImpl source = (AbstractRuntimeDataMapSourceImpl) entry.getKey();
          AbstractRuntimeDataMapTargetImpl target = (AbstractRuntimeDataMapTargetImpl) entry.getValue();
          
          // The source name is passed through so targets that build keyed entries can use it.
          Object data = source.getData(sourceAction, sourceContext, flowChart, runtimeConfigNode, log);
              
          target.putData(targetAction, targetContext, flowChart, data, log, source.getName());
      }
  }
  
  private static Class abstractRuntimeDataMapSourceClass,
                       abstractRuntimeDataMapTargetClass;
  

  /**
   * Loads the class with the given name.
   */
  static Class loadClass(String s) {
      try {
          return Class.forName(s);
      }
      catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
  }


}
