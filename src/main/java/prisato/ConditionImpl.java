/*
 * Holds a flow condition expression: a non-empty selector string that is parsed when built,
 * compared case-insensitively against keyword literals, and evaluated against a flow context.
 * isTrue(FlowContext) parses the string again on each call. It resolves names first from the flow
 * context and then from the flow chart's variable manager, through a lookup-only Map adapter. Only
 * a TRUE result of three-valued logic counts as true. equals and hashCode both ignore case.
 */
package prisato;

import flux.Condition;
import flux.EngineException;
import flux.FlowContext;

import prisato.messaging.selector.Selector;
import prisato.messaging.selector.SelectorBuilder;
import prisato.messaging.selector.ThreeValuedLogic;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of a Condition
 * 
 *  
 */
public class ConditionImpl implements Condition,Cloneable{
   
	/**
	 * Keyword literals are matched with equalsIgnoreCase, so "true" or "Else" match as well.
	 */
	public static String TRUE = "TRUE";
        public static String FALSE = "FALSE";
        public static String ERROR = "ERROR";
        public static String ERROR_WTH_ROLLBACK = "ERROR_WITH_ROLLBACK";
        public static String ERROR_WTHOUT_ROLLBACK = "ERROR_WITHOUT_ROLLBACK";
        public static String ELSE = "ELSE";        

	private String condition;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

	/**
	 * Rejects null and empty strings. The string is then parsed and checked for signals, so any
	 * failure there surfaces from the constructor before the field is set.
	 */
	private final void verify(String condition){
		if (condition == null || "".equalsIgnoreCase(condition))
			throw new IllegalArgumentException(ErrorMessages.makeConditionParseError(condition));
		Selector s = SelectorBuilder.parse(condition);
		s.checkForSignal();
	}

    public boolean isElse() {
		return condition.equalsIgnoreCase(ELSE);
    }

	/**
	 * Any of the three error keywords counts as an error condition.
	 */
	public boolean isError() {
		return condition.equalsIgnoreCase(ERROR) ||
				condition.equalsIgnoreCase(ERROR_WTH_ROLLBACK) ||
				condition.equalsIgnoreCase(ERROR_WTHOUT_ROLLBACK);
    }
	
	public boolean isErrorWithRollback(){
		return condition.equalsIgnoreCase(ERROR_WTH_ROLLBACK);
	}

	public boolean isErrorWithoutRollback(){
		return condition.equalsIgnoreCase(ERROR_WTHOUT_ROLLBACK);
	}

	/**
	 * @return Returns the condition.
	 */
	public String getExpression() {
		return condition;
	}
	/**
	 * @return Returns whether the condition is the literal TRUE.
	 */
	public boolean isTrue() {
		return condition.equalsIgnoreCase(TRUE);
	}
	
	/**
	 * An evaluation error is logged as a warning and reported as false. A FALSE or UNKNOWN result
	 * is also false.
	 */
	public boolean isTrue(FlowContext flowContext) throws EngineException{
		Selector s = SelectorBuilder.parse(condition);
		ThreeValuedLogic result = null;
		try {
         result = (ThreeValuedLogic)s.evaluate(new FlowContextThenFlowChartMap(flowContext), flowContext.getLogger());
        }catch(EngineException e) {
            flowContext.getLogger().warning(e.getMessage());
            return false;
        }		
		if (result == ThreeValuedLogic.TRUE){
			return true;	
		}else {
			return false;
		}
	}	
	
	public String toString(){
		return condition;
	}

    /**
     * Lower-casing under Locale.ROOT makes "ELSE" and "else" hash alike, to match the
     * case-insensitive equals, without depending on the default locale.
     */
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result
                + ((condition == null) ? 0 : condition.toLowerCase(Locale.ROOT).hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (obj instanceof ConditionImpl
                && condition.equalsIgnoreCase(((ConditionImpl) obj).condition)) {
            return true;
        }
        return false;
    }

    /**
     * verify runs before assignment, so the stored expression is never null or empty, which the
     * keyword tests rely on.
     */
    public ConditionImpl(String condition) throws IllegalArgumentException{
		verify(condition);
		this.condition = condition;
	}
	
	/**
	 * Only containsKey and get perform lookups. The rest are inert stubs (size 0, empty views, put
	 * ignored), so the adapter serves name lookup alone.
	 */
	private static class FlowContextThenFlowChartMap implements Map {
		private final FlowContext context;
		public void clear() { }
		/**
		 * A flow-context variable shadows a flow-chart variable of the same name.
		 */
		public boolean containsKey(Object key) {
			if (context.contains((String) key)) 
				return true;
			else 
				return context.getFlowChart().getVariableManager().contains((String) key);
		}
		public boolean containsValue(Object value) { return false; }
		public Set entrySet() { return new HashSet(); }
		public Object get(Object key) {
			if (context.contains((String) key))
				return context.get((String) key);
			else
				return context.getFlowChart().getVariableManager().get((String) key);
		}
		public boolean isEmpty() { return false; }
		public Set keySet() { return new HashSet(); }
		public Object put(Object key, Object value) { return value; }
		public void putAll(Map t) { }
		public Object remove(Object key) { return null; }
		public int size() { return 0; }
		public Collection values() { return new HashSet(); }
		
		public FlowContextThenFlowChartMap(FlowContext context) {
			this.context = context;	
		}
	}


}
