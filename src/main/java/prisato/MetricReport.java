/*
 * Tallies flow chart run outcomes for one namespace and time window, keyed by flow chart name.
 * Each add call bumps the counters in that name's Value, merge folds another report's tallies into
 * this one, and getResults wraps each map entry in a Result whose getters derive totals from those
 * counters.
 */
package prisato;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetricReport
implements Serializable
{

	// set after object creation
	private long pk = -1L;
	private String namespace;
	private Date lowerBound;
	private Date upperBound;
	
	/**
	 * Maps a flow chart name to its Value. It is created empty in the constructor, so add and
	 * merge can use it at once.
	 */
	private HashMap uniqueNamespaceMap;
	
	/**
	 * Creates a Value the first time a name is seen. Every call counts one run for that name.
	 */
	public void add(long pk, String flowChartName, boolean open, boolean successful, boolean premature){
		this.pk = pk;
		if(uniqueNamespaceMap.containsKey(flowChartName)){
			Value value = (Value)uniqueNamespaceMap.get(flowChartName);
			value.adjustValue(open, successful, premature);
		}else{
			Value value = new Value();
			value.adjustValue(open, successful, premature);
			uniqueNamespaceMap.put(flowChartName,value);
		}
	}
	
	/**
	 * First adds the other report's counters into the names both reports share, then takes in
	 * entries that only the other report has. This report keeps its own namespace and bounds.
	 */
	public void merge(MetricReport other){
		Iterator it = uniqueNamespaceMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry = (Map.Entry)it.next();
			if(other.uniqueNamespaceMap.containsKey(entry.getKey())){
				Value value = (Value)entry.getValue();
				value.merge((Value)other.uniqueNamespaceMap.get(entry.getKey()));
			}
		}
		
		Iterator otherIt = other.uniqueNamespaceMap.entrySet().iterator();
		while(otherIt.hasNext()){
			Map.Entry entry = (Map.Entry)otherIt.next();
			if(!uniqueNamespaceMap.containsKey(entry.getKey())){
				uniqueNamespaceMap.put(entry.getKey(), entry.getValue());
			}
		}
	
	}
	
	
	public long getPk(){
		return pk;
	}
	public String getNamespace(){
		return namespace;
	}
	public Date getLowerBound(){
		return lowerBound;
	}
	public Date getUpperBound(){
		return upperBound;
	}
	/**
	 * Builds a new list on each call, in HashMap order. Result implements Comparable, so callers
	 * can sort the list by name.
	 */
	public List getResults(){
		List results = new ArrayList();
		Iterator it = uniqueNamespaceMap.entrySet().iterator();
		
		while(it.hasNext()){
			Map.Entry entry = (Map.Entry)it.next();
			results.add(new Result((String)entry.getKey(), (Value)entry.getValue()));
		}
		return results;
	}	
	
	public MetricReport(String namespace, Date lowerBound, Date upperBound){
		uniqueNamespaceMap = new HashMap();
		this.namespace = namespace;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}
	
	public static class Result
	implements Serializable, Comparable
	{
		private Value value;
		private String name;
		public String getName(){
			return name;
		}
		public long getTotalComplete(){
			return value.count - value.open;
		}
		public long getTotalCount(){
			return value.count;
		}
		public long getOpenCount(){
			return value.open;
		}
		/**
		 * Counts every run not marked successful, open ones included: count 5 with successful 3
		 * gives 2.
		 */
		public long getUnsuccessfulCount(){
			return value.count - value.successful;
		}
		public long getPrematureFinishCount(){
			return value.premature;
		}
		
		/**
		 * Orders by name, and returns -1 when o is null or is not a Result.
		 */
		public int compareTo(Object o){
			if(o != null && o instanceof Result){
				return name.compareTo(((Result)o).name);
			}else{
				return -1;
			}
		}
		public Result(String name, Value value){
			this.name = name;
			this.value = value;
		}
		
		
	}
	/**
	 * Holds four counters for one flow chart name. count rises on every adjustValue call; the
	 * other three rise only when their flag is true.
	 */
	private static class Value
	implements Serializable
	{
		private long count;
		private long open;
		private long successful;
		private long premature;
		
		private final void merge(Value v){
			count += v.count;
			open += v.open;
			successful += v.successful;
			premature += v.premature;
		}
		
		private final void adjustValue(boolean open, boolean successful, boolean premature){
			this.count++;
			if(open){
				this.open++;
			}
			if(successful){
				this.successful++;
			}
			if(premature){
				this.premature++;
			}
		}
	
	}
	

}
