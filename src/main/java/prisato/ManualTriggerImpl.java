/*
 * A trigger that never fires by itself: execute always throws NotTriggeredException and there is
 * no polling date. It goes forward only through expedite, which logs and returns null.
 */
package prisato;

import flux.FlowContext;
import flux.ManualTrigger;
import flux.dev.NotTriggeredException;

import prisato.logging.messages.action.ManualTriggerMessages;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ManualTriggerImpl extends TriggerImpl implements ManualTrigger
{
    public Date getNextPollingDate()
    {
        return null;
    }


    public Object execute(FlowContext flowContext) throws Exception
    {
        throw new NotTriggeredException();
    }


    public Object expedite(FlowContext flowContext) throws Exception, NotTriggeredException
    {
        flowContext.getLogger().fine(ManualTriggerMessages.expedite());
        return null;
    }


    public Set getHiddenVariableNames()
    {
        // Each call returns a new empty set, so callers may change it without side effects.
        return new HashSet();
    }


    public void verify()
    {
    }


    public ManualTriggerImpl()
    {
        // The no-argument form builds its own new FlowChartImpl for the trigger.
        super(new FlowChartImpl(), "Manual Trigger");
    }


    public ManualTriggerImpl(FlowChartImpl fc, String name)
    {
        super(fc, name);
    }
}
