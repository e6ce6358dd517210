/*
 * Produces the short context strings that identify the subject of each client operation. Methods
 * for operations without a subject return a constant. Those for a single job return the id
 * unchanged or wrap it in double quotes. The history and runtime queries build labeled "namespace:
 * ..." lists. Some of these leave out a date bound or action name when it is null, while others
 * print every argument as given.
 */
package prisato.logging.messages;

import flux.FlowChart;
import flux.SubState;
import flux.SuperState;

import java.util.Date;

public class ClientNdcMessages{
    public static String clearNdc(){
        return "";
    }
    
    
    public static String clearAuditTrailNdc(){
        return "";
    }
    
    
    public static String clearLogsNdc(){
        return "";
    }
    
    
    /**
     * Returns the id itself; interruptNdc, resumeNdc and removedNdc do the same, whereas pauseNdc
     * and getNdc wrap it in quotes.
     */
    public static String expediteNdc(String id){
    	return id;
    }
    
    
    public static String getConfigurationNdc(){
        return "";
    }
    
    
    public static String getVersionNdc(){
        return "";
    }
    
    
    public static String interruptNdc(String id){
    	return id;
    }
    
    
    public static String resumeNdc(String jobId){
    	return jobId;
    }
    
    
    /**
     * Wraps the type in double quotes, so type batch gives "batch" with the quote marks included;
     * sizeByTypeNdc, removeByTypeNdc and pauseByTypeNdc build the same form.
     */
    public static String resumeByTypeNdc(String type){
    	return new StringBuffer().append("\"").append(type).append("\"").toString();
    }
    
    
    public static String sizeNdc(){
    	return "";
    }
    
    
    public static String sizeByTypeNdc(String type){
    	return new StringBuffer().append("\"").append(type).append("\"").toString();
    }
    
    
    /**
     * Both states print through toString and are joined by a dot inside quotes, giving the form
     * "super.sub"; a null state prints as null.
     */
    public static String sizeByStateNdc(SuperState superState, SubState subState){
    	return new StringBuffer().append("\"").append(superState).append(".").append(subState).append("\"").toString();
    }
    
    
    public static String removedNdc(String jobId){
    	return jobId;
    }
    
    
    public static String removeByTypeNdc(String type){
    	return new StringBuffer().append("\"").append(type).append("\"").toString();
    }
    
    
    public static String pauseNdc(String jobId){
    	return new StringBuffer().append("\"").append(jobId).append("\"").toString();
    }
    
    
    public static String pauseByTypeNdc(String type){
    	return new StringBuffer().append("\"").append(type).append("\"").toString();
    }
    
    
    public static String makeJ2seSessionNdc(){
        return "";
    }
    
    
    public static String getNdc(String jobId){
    	return new StringBuffer().append("\"").append(jobId).append("\"").toString();
    }
    
    
    public static String getAllNdc(){
    	return "";
    }
    
    
    /**
     * Reads the name from the flow chart, so a null flowChart throws NullPointerException here.
     */
    public static String putNdc(FlowChart flowChart){
    	return new StringBuffer().append("\"").append(flowChart.getName()).append("\"").toString();
    }
    
    
    public static String fcrNextNdc(){
        return "";
    }
    
    
    public static String fcrHasNextNdc(){
        return "";
    }
    
    
    public static String fcrCloseNdc(){
        return "";
    }
    
    
    public static String j2seSessionNdc(){
        return "J2SE Session";
    }
    
    
    public static String isDisposedNdc(){
    	return "";
    }
    
    
    public static String isRunningNdc(){
    	return "";
    }
    
    
    /**
     * Converts the desired level to decimal text, so 5 gives "5".
     */
    public static String setConcurrencyLevelNdc(int desired){
    	return new StringBuffer().append(desired).append("").toString();
    }
    
    
    public static String getConcurrencyLevelNdc(){
    	return "";
    }
    
    
    public static String getRuntimeConfigurationNdc(){
    	return "";
    }
    
    
    public static String startNdc(){
    	return "";    	
    }
    
    
    public static String stopNdc(){
    	return "";    	
    }
    
    
    public static String disposeNdc(){
    	return ""; 
    }
    
    
    public static String forecastNdc(){
    	return "";	
    }
    
    
    public static String userPermissionLevelNdc(){
    	return "";	
    }
    
    
    public static String interruptLocallyNdc(){
    	return "interruptLocally";
    }
    
    
    public static String setRuntimeConfigNdc(){
    	return "";
    }
    
    
    /**
     * Labels each argument and puts two spaces between parts; the states print through toString,
     * and a null argument prints as null.
     */
    public static String getByState(String namespace, SuperState superState, SubState subState){
        return new StringBuffer().append("namespace: ").append(namespace).append("  superstate: ").append(superState).append("  substate: ").append(subState).toString();
    }
    
    
    /**
     * Overloads getNdc(String) with a primary key and, unlike that method, adds a label: pk 3
     * gives "Get flow chart 3".
     */
    public static String getNdc(long pk){
    	return new StringBuffer("Get flow chart ").append(pk).toString();
    }
	
    
    public static String raiseSignalNdc(String namespace){
    	return new StringBuffer().append("\"").append(namespace).append("\"").toString();
    }

    
    /**
     * Each bound is added only when non-null, through a nested StringBuffer, so with both bounds
     * null the result is just "namespace: n  action name: a"; dates print in Date.toString form.
     */
    public static String getAverageRuntime(String namespace, String actionName, Date lowerBound, Date upperBound){
        return new StringBuffer().append("namespace: ").append(namespace).append("  action name: ").append(actionName).append(lowerBound==null ? "" : new StringBuffer("  lower bound: ").append(lowerBound).toString()).append( upperBound==null ? "" : new StringBuffer("  upper bound: ").append(upperBound).toString()).toString();
    }
	
    
    /**
     * Follows the same optional-bound rule as getAverageRuntime but has no action name.
     */
    public static String getLongestRuntime(String namespace, Date lowerBound, Date upperBound){
        return new StringBuffer().append("namespace: ").append(namespace).append(lowerBound==null ? "" : new StringBuffer("  lower bound: ").append(lowerBound).toString()).append(upperBound==null ? "" : new StringBuffer("  upper bound: ").append(upperBound).toString()).toString();
    }
    
    
    public static String getRunAverage(String namespace){
        return new StringBuffer("namespace: ").append(namespace).toString();
    }
    
    
    
    /**
     * Unlike getAverageRuntime, this overload appends both bounds unconditionally, so a null bound
     * prints as null; getRuns and the three-argument getRunCount build the same text.
     */
    public static String getRunAverage(String namespace, java.util.Date lowerBound, java.util.Date upperBound){
        return new StringBuffer().append("namespace: ").append(namespace).append("  lower bound: ").append(lowerBound).append("  upper bound: ").append(upperBound).toString();
    }
    
    
    public static String getRuns(String namespace, java.util.Date lowerBound, java.util.Date upperBound){
        return new StringBuffer().append("namespace: ").append(namespace).append("  lower bound: ").append(lowerBound).append("  upper bound: ").append(upperBound).toString();
    }
	
    
    public static String clearRunHistory(String namespace){
        return new StringBuffer("namespace: ").append(namespace).toString();
    }
    
    
    /**
     * The action name and each bound are optional here: any that is null is left out, which leaves
     * at least the flow chart name label.
     */
    public static String getActionHistory(String flowChartName, String actionName, java.util.Date lowerBound, java.util.Date upperBound){
        return new StringBuffer().append("flow chart name: ").append(flowChartName).append(actionName==null ? "" : new StringBuffer("  action name: ").append(actionName).toString()).append(lowerBound==null ? "" : new StringBuffer("  lower bound: ").append(lowerBound).toString()).append(upperBound==null ? "" : new StringBuffer("  upper bound: ").append(upperBound).toString()).toString();
    }
    
    
    public static String getRepository(String flowChartName){
        return new StringBuffer("flow chart name: ").append(flowChartName).toString();
    }
    
    
    /**
     * The one-argument form reports only the namespace, matching getRunAverage(String) and
     * clearRunHistory.
     */
    public static String getRunCount(String namespace){
        return new StringBuffer("namespace: ").append(namespace).toString();
    }
    
    
    public static String getRunCount(String namespace, java.util.Date lowerBound, java.util.Date upperBound){
        return new StringBuffer().append("namespace: ").append(namespace).append("  lower bound: ").append(lowerBound).append("  upper bound: ").append(upperBound).toString();
    }
}
