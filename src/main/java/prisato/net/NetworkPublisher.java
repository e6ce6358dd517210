package prisato.net;

import flux.security.Role;

/**
 * Interface defines publishing action while on a cluster.
 */
public interface NetworkPublisher
{
    /**
     * Disposes of the network interface.
     */
    public void dispose();
    
    /**
     * Method publishes an Add message.
     */
    public void publishAddMessage();
    
    /**
     * Method publishes an Expedite message.
     * @param flowChartPk the flow chart to expedite
     */
    public void publishExpediteMessage(long flowChartPk);

    /**
     * Method publishes an Interrupt message
     * @param flowChartPk the flow chart to interrupt
     */
    public void publishInterruptMessage(long flowChartPk);

    /**
     * Method publishes a SecurityPolicyCacheForUser message.
     * @param username the username whose cache entry needs to be invalidated.
     */
    public void publishSecurityPolicyCacheForUserMessage(String username);

    /**
     * Method publishes a SecurityPolicyCacheForRole message.
     * @param role the role whose cache entry needs to be invalidated.
     */
    public void publishSecurityPolicyCacheForRoleMessage(Role role);

    /**
     * Method publishes a SecurityPolicyCacheInvalidate message.
     */
    public void publishSecurityPolicyCacheInvalidate();

    /**
     * Method returns the network address given to this object in the
     * launcher.
     * @return the name.
     */
    public String getNetworkAddress();
    
    /**
     * Method returns true if this engine cannot send messages
     * @return true if so - false if not.
     */
    public boolean isOff();
}
