/*
 * A flow action that does nothing: execute returns null, it exposes no hidden variables, verify
 * accepts anything, and both constructors mark it as a transaction break. The no-argument form
 * builds its own FlowChartImpl.
 */
package prisato;

import flux.FlowContext;
import flux.NullAction;

import java.util.HashSet;
import java.util.Set;

public class NullActionImpl
extends ActionImpl
implements NullAction
{

    public Object execute(FlowContext flowContext)
    throws Exception
    {
        return null;
    }

    public Set getHiddenVariableNames()
    {
        return new HashSet();
    }
    
    public void verify()
    {}

    public NullActionImpl()
    {
        super(new FlowChartImpl(), "Null Action");
        setTransactionBreak(true);
    }
    
    public NullActionImpl(FlowChartImpl fc, String name)
    {
        super(fc, name);
        setTransactionBreak(true);
    }
}
