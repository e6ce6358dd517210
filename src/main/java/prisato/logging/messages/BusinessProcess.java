/*
 * Composes the context and progress texts for business-process operations: every method is static
 * and either joins its arguments into a sentence with StringBuffer or returns a constant, and the
 * private constructor keeps the class from being instantiated.
 */
package prisato.logging.messages;

public class BusinessProcess{
    
    public static String confirmNdc(String flowChartName, String actionName){
        return new StringBuffer().append("Confirm flow chart ").append(flowChartName).append(" action ").append(actionName).toString();
    }
    
    
    public static String findNdc(String namespace, String participant){
    	return new StringBuffer().append("Finding active business processes in namespace ").append(namespace).append(" for participant ").append(participant).toString();
    }
    
    
    public static String findForOwnerNdc(String owner){
    	return new StringBuffer("Finding active business processes for owner").append(owner).toString();
    }
    
    
    public static String findForTemplateNdc(String template){
    	return new StringBuffer("Finding active business processes for template").append(template).toString();
    }
    
    
    public static String getNextElement(){
    	return "Get next business process element";
    }
    
	
    /**
     * Shares the wording of confirmNdc but places the trigger name after "action", so flow chart
     * Orders and trigger Approve give "Claim flow chart Orders action Approve".
     */
    public static String claimNdc(String flowChartName, String businessProcessTrigger){
        return new StringBuffer().append("Claim flow chart ").append(flowChartName).append(" action ").append(businessProcessTrigger).toString();
    }
    
    
    public static String confirmFromWebPreconditions(){
        return "Confirm from form data preconditions";
    }
    
    
    /**
     * Joins the two names with a slash, so Orders and Approve give "Get form for Orders/Approve".
     */
    public static String confirmFromWebGetForm(String flowChartName, String businessProcessTrigger){
    	return new StringBuffer().append("Get form for ").append(flowChartName).append("/").append(businessProcessTrigger).toString();
    }
    
    
    public static String getFileNdc(){
    	return "Get file contents.";
    }
	
    
    private BusinessProcess(){
    }
}
