package prisato.net;

import prisato.net.message.Ack;
import prisato.net.message.Add;
import prisato.net.message.Alive;
import prisato.net.message.Expedite;
import prisato.net.message.Instance;
import prisato.net.message.Interrupt;
import prisato.net.message.Join;
import prisato.net.message.Leave;
import prisato.net.message.Nak;
import prisato.net.message.SecurityPolicyCacheForRole;
import prisato.net.message.SecurityPolicyCacheForUser;
import prisato.net.message.SecurityPolicyCacheInvalidate;
import prisato.net.message.Timeout;

/**
 * Interface handles messages crossing the network.
 */
public interface MessageHandler
{
    /**
     * The message handler method for Add message.
     * @param message the Add to handle.
     */
    public void handleAdd(Add message);

    /**
     * The message handler method for Ack message.
     * @param message the Ack to handle.
     */
    public void handleAck(Ack message);

    /**
     * The message handler method for Alive message.
     * @param message the Alive to handle.
     */
    public void handleAlive(Alive message);

    /**
     * The message handler method for Expedite message.
     * @param message the Expedite to handle.
     */
    public void handleExpedite(Expedite message);

    /**
     * The message handler method for Interrupt message.
     * @param message the Interrupt to handle.
     */
    public void handleInterrupt(Interrupt message);

    /**
     * The message handler method for Instance message.
     * @param message the Instance to handle.
     */
    public void handleInstance(Instance message);

    /**
     * The message handler method for JoinGroup message.
     * @param message the JoinGroup to handle.
     */
    public void handleJoin(Join message);

    /**
     * The message handler method for LeaveGroup message.
     * @param message the LeaveGroup to handle.
     */
    public void handleLeave(Leave message);

    /**
     * The message handler method for Nak message.
     * @param message the Nak to handle.
     */
    public void handleNak(Nak message);

    /**
     * The message handler method for Timeout message.
     * @param message the Timeout to handle.
     */
    public void handleTimeout(Timeout message);

    /**
     * The message handler method for SecurityPolicyCacheForUser message.
     * @param message the SecurityPolicyCacheForUser to handle.
     */
    public void handleSecurityPolicyCacheForUser(
        SecurityPolicyCacheForUser message);

    /**
     * The message handler method for SecurityPolicyCacheForRole message.
     * @param message the SecurityPolicyCacheForRole to handle.
     */
    public void handleSecurityPolicyCacheForRole(
        SecurityPolicyCacheForRole message);

    /**
     * The message handler method for SecurityPolicyCacheInvalidate message.
     * @param message the SecurityPolicyCacheInvalidate to handle.
     */
    public void handleSecurityPolicyCacheInvalidate(
        SecurityPolicyCacheInvalidate message);
}
