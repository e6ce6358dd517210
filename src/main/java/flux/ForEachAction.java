package flux;

/**
    This interface defines the methods that must
    be implemented by a module that loops over
    a set of values.
*/

public interface ForEachAction extends Action
{
    /**
        Returns the <CODE>index</CODE> property.
        @return the loop index.
    */
    public java.lang.String getLoopIndex();
    
    /**
        Sets the flow which executes immediately prior to
        taking the expire path.
        @param flow The flow to execute immediately prior
               to this module's expire path.
    */
    public void setExpirationFlow(Action flow);
    
    /**
        Sets the <CODE>index</CODE> property.
        @param index the new index.
    */
    public void setLoopIndex(String index);

    /**
        Result holder for a for-each action.
    */
    public class For_Each_Res implements Cloneable
    {
        /**
         * The inherited clone() makes a shallow field copy. Implementing Cloneable is what stops
         * it from throwing.
         */
        public boolean result;
        
        public Object clone() throws CloneNotSupportedException
        {
            return super.clone();
        }
    }   
    
    /**
     * This class declares its own result field, which hides the one in For_Each_Res. The two are
     * separate fields, and which one is read or written depends on the static type of the
     * reference.
     */
    public class ForEachResult 
        extends For_Each_Res implements Cloneable
    {
        public boolean result;

        public Object clone() throws CloneNotSupportedException
        {
            return super.clone();
        }
    }
}
