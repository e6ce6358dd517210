package flux;

/**
    This interface is implemented by a module that loops
    over a range of numbers.
*/
public interface ForEachNumberAction extends ForEachAction
{
    /**
        Returns the <CODE>end</CODE> property.
        @return the end of the range.
    */
    public double getEndOfRange();
    
    /**
        Returns the <CODE>start</CODE> property.
        @return the start of the range.
    */
    public double getStartOfRange() throws EngineException;
    
    /**
        Returns the <CODE>stepping</CODE> property.
        @return the stepping value.
    */
    public double getStepping();
    
    /**
        Sets the <CODE>end</CODE> property.
        @param end the new end parameter.
    */
    public void setEndOfRange(double end);

    /**
        Sets the <CODE>end</CODE> property.
        @param end the new end parameter.
    */
    public void setEndOfRange(long end);
    	
    /**
        Sets the flow which executes immediately prior to
        taking the expire path.
        @param flow The flow to execute immediately prior
               to this module's expire path.
    */
    public void setExpirationFlow(Action flow);
    
    /**
        Sets the <CODE>start</CODE> property.
        @param start the new start parameter.
    */
    public void setStartOfRange(double start);

    /**
        Sets the <CODE>start</CODE> property.
        @param start the new start parameter.
    */
    public void setStartOfRange(long start);

    /**
        Sets the <CODE>stepping</CODE> property.
        @param stepping the stepping value.
    */
    public void setStepping(double stepping);
    
    /**
        Sets the <CODE>stepping</CODE> property.
        @param stepping the stepping value.
    */
    public void setStepping(long stepping) throws EngineException;
}
