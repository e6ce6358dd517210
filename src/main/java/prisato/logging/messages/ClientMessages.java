/*
 * Supplies the message strings that client-facing engine and job operations write to their logs.
 * Most methods return a constant or append one or two arguments to a fixed prefix. Several come in
 * pairs: a begin text for the start of an operation and an end text reporting its outcome or a
 * count. engineAdd and engineGet share the lazily resolved engineClass field, and classForName
 * turns a failed class lookup into an Error.
 */
package prisato.logging.messages;

public class ClientMessages{
    
    public static String clearingVariableTables(){
        return "Clearing variable tables.";
    }
    
	
    public static String clearingSystemTables(){
        return "Clearing system tables.";
    }
    
	
    public static String clearingPendingTriggers(){
        return "Clearing pending triggers.";
    }
    
    
    public static String creatingJ2seSessionBegin(){
        return "Attempting to create a J2ee session.";
    }

    
    public static String creatingJ2seSessionEnd(){
        return "J2ee session has been created.";
    }

    
    public static String engineDisposeBegin(){
        return "Attempting to shutdown engine.";
    }

    
    public static String engineDisposeEnd(){
        return "Engine has been shutdown.";
    }
    
    
    /**
     * The job id is framed by fixed words, so id 42 gives "Job 42 has been expedited.";
     * interruptEnd follows the same pattern.
     */
    public static String expediteJobEnd(String id){
    	return new StringBuffer().append("Job ").append(id).append(" has been expedited.").toString();				
    }
    
    
    /**
     * Reports a level that was read, whereas setConcurrencyLevel names the requested level and
     * concurrencyLevelSetTo the resulting one.
     */
    public static String getConcurrencyLevel(int level){
    	return new StringBuffer("Concurrency level is ").append(level).toString();
    }
    
    
    public static String getConfiguration(){
        return "Getting configuration.";
    }
    
    
    /**
     * Caches the Class for flux.Engine after first use, so later engineAdd and engineGet calls
     * skip the lookup; it starts null and is assigned without synchronization, so concurrent first
     * calls may each resolve it.
     */
    private static Class engineClass;
	
    /**
     * On the first call the ternary finds engineClass null, then loads the class and stores it in
     * the same expression; getName gives the fully qualified name, so the result is
     * "flux.Engine.add()".
     */
    public static String engineAdd(){
    	return new StringBuffer().append((engineClass != null
				? engineClass
				: (engineClass = classForName("flux.Engine"))).getName())
			.append(".add()")
			.toString();
    }
    
    
    /**
     * Uses the same lazy lookup and cached field as engineAdd, yielding "flux.Engine.get()".
     */
    public static String engineGet(){
        return new StringBuffer().append((engineClass != null
				? engineClass
				: (engineClass = classForName("flux.Engine"))).getName())
			.append(".get()")
			.toString();
    }

    
    public static String getVersion(){
        return "Getting version.";
    }
    
    
    public static String isDisposed(boolean disposed){
    	return new StringBuffer("Engine is disposed: ").append(disposed).toString();
    }
    
    
    public static String interruptEnd(String id){
    	return new StringBuffer().append("Job ").append(id).append(" has been interrupted.").toString();
    }
    
    
    public static String interruptActiveJob(long jobId){
    	return new StringBuffer("Intrrupting active job ").append(jobId).toString();			
    }
    
    
    public static String isRunning(boolean running){
    	return new StringBuffer("Engine is running: ").append(running).toString();
    }
	
    
    public static String concurrencyLevelSetTo(int actual){
        return new StringBuffer("Concurrency level set to ").append(actual).toString();
    }
	
	
    /**
     * The expiration arrives as text and is appended unchanged; setLogExpiration gives the
     * matching "Trying to set" message for a requested value.
     */
    public static String logExpirationSetTo(String expiration){
        return new StringBuffer("Log expiration set to ").append(expiration).toString();
    }
    
	
    public static String auditTrailExpirationSetTo(String expiration){
        return new StringBuffer("Audit trail expiration set to ").append(expiration).toString();
    }
	
	
    public static String j2seSessionCommit(){
        return "Commiting J2seSession.";
    }
	

    public static String j2seSessionRollback(){
        return "Rolling back J2seSession";
    }
    
	
    public static String begin(){
        return "Attempting";
    }
    
    
    /**
     * Pairs with begin(); the outcome flag prints as true or false, as in "Success: true".
     */
    public static String end(boolean success){
    	return new StringBuffer("Success: ").append(success).toString(); 
    }
    
    
    /**
     * The count variants endPaused, endRemove, endResume and endSize each put one word before a
     * long, so 3 gives "Paused 3".
     */
    public static String endPaused(long numPaused){
    	return new StringBuffer("Paused ").append(numPaused).toString();
    }
    
    
    public static String endRemove(long numRemoved){
    	return new StringBuffer("Removed ").append(numRemoved).toString();
    }
    
    
    public static String endResume(long numResumed){
    	return new StringBuffer("Resumed ").append(numResumed).toString();
    }
    
    
    public static String endSize(long size){
    	return new StringBuffer("Size ").append(size).toString();
    }
    
    
    public static String removingPendingTrigger(String jobId){
    	return new StringBuffer("Remove the pending trigger from job ").append(jobId).toString();
    }
    
    public static String setConcurrencyLevel(int level){
    	return new StringBuffer("Trying to set concurrency level to ").append(level).toString();
    }
    
    public static String setLogExpiration(String expiration){
    	return new StringBuffer("Trying to set log expiration to ").append(expiration).toString();
    }
    
    
    public static String setAuditTrailExpiration(String expiration){
    	return new StringBuffer("Trying to set audit trail expiration to ").append(expiration).toString();
    }
	
    
    public static String startEngineBegin(){
        return "Attempting to start engine.";
    }
    
    
    public static String startEngineEnd(){
        return "Engine has been started.";
    }
    
    
    public static String stopEngineBegin(){
        return "Attempting to stop engine.";
    }
    
    
    public static String stopEngineEnd(){
        return "Engine has been stopped.";
    }
    
	
    /**
     * Takes any object and appends its toString text; a null trigger prints as null.
     */
    public static String removingPendingTriggerId(Object trigger){
    	return new StringBuffer("Remove pending trigger ").append(trigger).toString();
    }
    
	
    public static String disposePendingTrigger(String name){
    	return new StringBuffer().append("Trigger ").append(name).append(" is being removed from memory.").toString();
    }
	
    
    public static String jobWasNotPending(){
    	return "The job was not currently waiting on a trigger.";
    }
    
	
    public static String pauseFlowChart(){
    	return "Pausing job";
    }
    
	
    public static String resumeFlowChart(){
    	return "Resuming job";
    }
    
	
    public static String byTypeMatch(String id){
    	return new StringBuffer().append("Job ").append(id).append(" has the correct type.").toString();
    }
    
	
    /**
     * The argument order matters: fcType is printed before expected, so id 7, expected batch and
     * fcType daily give "Job 7 had type daily, but we are looking for type batch".
     */
    public static String byTypeNoMatch(String id, String expected, String fcType){
    	return new StringBuffer().append("Job ").append(id).append(" had type ").append(fcType).append(", but we are looking for type ").append(expected).toString();
    }
    
	
    public static String byStateMatch(String id){
    	return new StringBuffer().append("Job ").append(id).append(" has the correct state.").toString();
    }
    
	
    /**
     * Unlike byTypeNoMatch, the actual state comes before the expected one here, and the text ends
     * with a period.
     */
    public static String byStateNoMatch(String id, String expected, String actual){
    	return new StringBuffer().append("Job ").append(id).append(" had state ").append(actual).append(", but we are looking for state ").append(expected).append(".").toString();
    }
    
    
    public static String deleteActionVariable(long id){
    	return new StringBuffer("Deleting variables for action ").append(id).toString();
    }
    
    
    public static String deleteFlowContextVariables(long id){
    	return new StringBuffer("Deleting variables for flow context ").append(id).toString();
    }
	
	
    /**
     * Each delete variant appends a long id to its prefix, so flow chart 5 gives "Deleting
     * variables for flow chart 5".
     */
    public static String deleteFlowChartVariables(long jobId){
    	return new StringBuffer("Deleting variables for flow chart ").append(jobId).toString();
    }
    
	
    /**
     * Quotes both values, so name nightly and type report give: name = "nightly", type = "report".
     */
    public static String addFlowChart(String name, String type){
    	return new StringBuffer().append("name = \"").append(name).append("\", type = \"").append(type).append("\"").toString();
    }
	
    
    public static String removedJob(){
    	return "Job has been removed.";
    }
    
    
    public static String doNothing(){
    	return "Nothing to do.";
    }
    
    public static String expedite(){
    	return "Job expedited";
    }
	
    
    /**
     * The primary key is printed inside quotes, so 9 gives: Do not interrupt the flowContext "9"
     * that is not running.
     */
    public static String doNotInterrupt(long flowContextPk){
    	return new StringBuffer().append("Do not interrupt the flowContext \"").append(flowContextPk).append("\" that is not running.").toString();
    }
    
    public static String interrupt(){
    	return "Interrupt job.";
    }
    
    
    public static String start(){
    	return "";
    }
    
    public static String stop(){
    	return "";
    }
    
	
    public static String compareActions(){
    	return "Comparing actions.";
    }
	
    
    public static String compareFlows(String name){
    	return new StringBuffer().append("Comparing the flows of action ").append(name).append(" with the previous flows.").toString();
    }
	
	
    public static String checkFlowChartDeleted(){
    	return "Check if job exists.";
    }
	
	
    public static String cloneJob(){
    	return "Clone job.";
    }
	
	
    public static String updateFlowChartSeal(){
    	return "Update job seal";
    }
	
	
    public static String updateFlowChartVaribles(){
    	return "Update job variables.";
    }
    
    
    public static String updateActionVarianles(String name){
    	return new StringBuffer("Update variables for action ").append(name).toString();
    }
    
    
    public static String fcrCloseBegin(){
    	return "Close";
    }
    
    
    public static String fcrCloseEnd(){
    	return "Closed successfully.";
    }
    
    
    public static String fcrHasNextBegin(){
    	return "Attempting hasNext.";
    }
    
    
    /**
     * Pairs with fcrHasNextBegin and prints the check result as "has next: true" or "has next:
     * false".
     */
    public static String fcrHasNext(boolean hasNext){
    	return new StringBuffer("has next: ").append(hasNext).toString();
    }
    
    
    public static String fcrGetNext(){
    	return "Get the next job from the store.";
    }
    
    
    public static String fcElementGetNext(){
    	return "Get the next flow chart element from the store.";
    }
    
    
    public static String usrGetNext(){
    	return "Get next user";
    }
    
    
    public static String fcrNextBegin(){
    	return "Attempting next.";
    }
    
	
    public static String forecastNext(){
    	return "Get the next forecast element from the store.";
    }
    
    
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an unchecked Error that
     * keeps the original message, so engineAdd and engineGet need no throws clause;
     * package-private access lets other classes in this package call it.
     */
    static Class classForName(String className){
        try{
            return Class.forName(className);
        }
        catch(ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    
    /**
     * Private, so the class serves only as a holder of static methods.
     */
    private ClientMessages(){
    }
}
