/*
 * Implements the network publisher with no effect, for use when networking is disabled or fails to
 * start: each publish and dispose call returns at once.
 */
package prisato.net;

import flux.security.Role;

/**
 * Publisher used when networking is off; publishes nothing.
 */
class EmptyPublisher implements NetworkPublisher
{
    
    public void dispose()
    {
    }
    
    public void publishAddMessage()
    {
    }
    
    public void publishExpediteMessage(long flowChartPk)
    {
    }

    public void publishInterruptMessage(long flowChartPk)
    {
    }
    
    public void publishSecurityPolicyCacheForUserMessage(String username)
    {
    }

    public void publishSecurityPolicyCacheForRoleMessage(Role role)
    {
    }

    public void publishSecurityPolicyCacheInvalidate()
    {
    }

    public boolean isOff()
    {
        // True tells callers that this engine cannot send cluster messages.
        return true;
    }
    
    public String getNetworkAddress()
    {
        // No launcher-supplied name is kept here, so a fixed placeholder is returned.
        return "unknown";
    }

}
