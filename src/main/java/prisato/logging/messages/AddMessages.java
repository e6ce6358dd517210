/*
 * Builds the progress messages logged while a flow chart is added: each static method returns
 * either a fixed sentence or a StringBuffer concatenation of its arguments, and the private
 * constructor leaves the class usable only through those static calls.
 */
package prisato.logging.messages;

import prisato.dev.ActionDev;

public class AddMessages{
    
    public static String cloneFlowChart(){
        return "Clone flow chart.";
    }

    
    public static String setJobId(long jobId){
        return new StringBuffer("Set job id to ").append(jobId).toString();
    }

    
    public static String setActionIds(){
        return "Set the action ids.";
    }

    
    /**
     * Uses the action's name rather than its object text, so an action named Start with pk 12
     * gives "Set Start id to 12".
     */
    public static String setActionId(ActionDev actionDev, long pk){
        return new StringBuffer().append("Set ").append(actionDev.getName()).append(" id to ").append(pk).toString();
    }
	
    
    public static String storeVariables(String scope){
    	return new StringBuffer().append("Storing ").append(scope).append(" variables").toString();
    }
	
    
    public static String insertFlowChartTable(){
    	return "Updating flow chart table.";
    }

	
    public static String insertReadyTable(){
    	return "Updating ready table.";
    }

    
    public static String insertFlow(){
    	return "Updating flow table.";
    }

    
    /**
     * Overloads the no-argument insertFlow with a source name, so Start gives "Adding flows from
     * Start".
     */
    public static String insertFlow(String sourceName){
    	return new StringBuffer("Adding flows from ").append(sourceName).toString();
    }

    
    public static String insertAction(){
        return "Updating action table.";
    }

    
    public static String insertFlowContext(){
        return "Updating flow context table.";
    }

    
    /**
     * The value goes through StringBuffer.append(Object), so its toString text is used and a null
     * value prints as null; two spaces separate the name from the value label.
     */
    public static String storeVariable(String name, Object value){
        return new StringBuffer().append("Storing variable name: ").append(name).append("  value: ").append(value).toString();
    }

    
    public static String insertAction(String name){
    	   return new StringBuffer("Adding action ").append(name).toString();
    }
    
    
    public static String insertBusinessProcess(){
    	return "Adding Business Process ";
    }
    
    
    private AddMessages(){
    }
}
