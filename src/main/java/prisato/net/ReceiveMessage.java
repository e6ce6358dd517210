package prisato.net;

import flux.EngineException;

import prisato.net.message.Ack;
import prisato.net.message.Add;
import prisato.net.message.Alive;
import prisato.net.message.ApplicationMessage;
import prisato.net.message.Expedite;
import prisato.net.message.Instance;
import prisato.net.message.Interrupt;
import prisato.net.message.Join;
import prisato.net.message.Leave;
import prisato.net.message.MessageFactory;
import prisato.net.message.Nak;
import prisato.net.message.SecurityPolicyCacheForRole;
import prisato.net.message.SecurityPolicyCacheForUser;
import prisato.net.message.SecurityPolicyCacheInvalidate;
import prisato.net.message.Timeout;
import prisato.security.FluxPolicy;
import prisato.security.RoleImpl;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.security.Policy;

/**
 * Class runs on its own thread to receives messages from
 * other Flux engines.
 */
class ReceiveMessage extends Thread implements MessageHandler
{
    // Fields
    /** Determine whether or not to continue running method **/
    private boolean quit = false;

    /** Socket we are receiving information over. */
    private MulticastSocket socket;

    /** Our network controller. */
    private final NetworkController controller;
    
    /**
     * Stops the thread and schedules a timeout packet to this socket
     * so that a pending receive returns.
     */
    public void interrupt()
    {
        // Sets quit and schedules an immediate Timeout to this socket's own port, so a receive
        // blocked in run returns and the loop sees quit.
        super.interrupt();
        quit();
        Timeout to = new Timeout();
        try
        {
            // If the local host cannot be resolved, the Timeout is still scheduled, without a set
            // address.
            to.setAddress(InetAddress.getLocalHost());
        }
        catch (UnknownHostException e)
        {
            // ignore
        }
        to.setPort(socket.getLocalPort());
        try
        {
            controller.getTimeoutThread().add(new TimeoutPackage(
                0, to.makeDatagramPacket()));
        }
        catch (EngineException e)
        {
            controller.getLogger().log(e);
        }
    }
    
    /**
     * The main method of the Thread. Receives all Flux messages and
     * lets this object handle them.
     */
    public void run()
    {
        while (!isQuitting())
        {
            try
            {
                // set up our receive packet to be 3000 bytes
                byte[] buf = new byte[NetworkController.BUFFER_SIZE];
                DatagramPacket packet; 
                // A new BUFFER_SIZE (3000 byte) buffer is used for each receive; the socket
                // truncates longer datagrams.
                packet = new DatagramPacket(buf, buf.length);

                // receive the packet
                socket.receive(packet);

                // process the packet
                FluxMessage message = null;
                // A packet failing its checksum is answered with a NAK to its sender; any other
                // error goes to the outer catch.
                try
                {
                    message = MessageFactory.makeFluxMessage(controller, packet);
                    // Dispatches to the handle method for this message type. Old sessions are
                    // pruned after each handled message, so pruning happens only while packets
                    // arrive.
                    message.handle(this);

                    // remove any out of date sessions from the controller
                    controller.getSessionManager().removeOutOfDateSessions();
                }
                catch (ChecksumException e)
                {
                    // return nak sqeuence
                    sendNak(packet);
                }
            }
            // exceptions while quitting end the loop; others are logged
            catch (Exception e)
            {
                // While running, an error is logged and receiving continues. Once quitting, the
                // error, for example from the closed socket, ends the loop silently.
                if (!isQuitting())
                    controller.getLogger().log(e);
                else
                    break;
            }
        }
    }

    /**
     * Handler for the Add Message.
     * @param message the add message to process.
     */
    public void handleAdd(Add message)
    {
        // The ack is sent before anything else is done, so the sender gets it whatever happens
        // next.
        sendAckMessage(message);
        // notify the master of activity
        synchronized(controller.getMaster())
        {
            // Wakes threads waiting on the master's monitor.
            controller.getMaster().notifyAll();
        }
    }

    /**
     * Handler for the Alive Message.
     * @param message the alive message to process.
     */
    public void handleAlive(Alive message)
    {
        controller.getGroupManager().updateMember(message);
        // Each heartbeat also lets GroupManager sweep silent members; the sweep limits how often
        // it actually runs.
        controller.getGroupManager().stilAlive();
    }
    
    /**
     * Handler for the Expedite Message.
     * @param message the expedite message to process.
     */
    public void handleExpedite(Expedite message)
    {
        sendAckMessage(message);
        
        // notify the master of activity
        synchronized(controller.getMaster())
        {
            controller.getMaster().notifyAll();
        }
    }

    /**
     * Handler for the Interrupt Message.
     * @param message the interrupt message to process.
     */
    public void handleInterrupt(Interrupt message)
    {
        sendAckMessage(message);
        
        // Only the first copy of a session acts. Repeated copies are still acked above but do not
        // interrupt again.
        if (controller.getSessionManager().isNewSession(message))
        {
            try
            {
                controller.getMaster().getEngine().interruptLocally(
                    message.getFlowChartPk());
            }
            catch (EngineException e)
            {
                controller.getLogger().log(e);
            }
        }
    }
    
    /**
     * Handler for the Instance Message.
     * @param message the instance message to process.
     */
    public void handleInstance(Instance message)
    {
        // check to see if our datagram address and port match the instance
        // messages
        InetAddress address = null;
        try
        {
            address = InetAddress.getLocalHost();
        }
        catch (UnknownHostException e)
        {
            // without the local host we do not respond to the instance
            // message
        }
        
        // Acks only a probe sent from this host for the id this engine holds, which tells the
        // probing engine the id is taken. If the local host is unknown, address is null and no ack
        // is sent.
        if (message.getAddress().equals(address) &&
            controller.getInstanceNumber() == message.getInstanceId())
            sendAckMessage(message);
        
    }

    /**
     * Handler for the Join Message.
     * @param message the join message to process.
     */
    public void handleJoin(Join message)
    {
        controller.getGroupManager().addMember(message);
    }

    /**
     * Handler for the Leave Message.
     * @param message the leave message to process.
     */
    public void handleLeave(Leave message)
    {
        controller.getGroupManager().removeMember(message);
    }

    /**
     * Does nothing for acknowledgement messages.
     * @param message the acknowledge message.
     */
    public void handleAck(Ack message)
    {
    }

    /**
     * Does nothing for nak messages.
     * @param message the nak message.
     */
    public void handleNak(Nak message)
    {
    }

    /**
     * Does nothing for timeout messages.
     * @param message the timeout message.
     */
    public void handleTimeout(Timeout message)
    {
    }

    /**
     * Handler for the SecurityPolicyCacheForUser message.
     * @param message the security policy cache for user message to process.
     */
    public void handleSecurityPolicyCacheForUser(
        SecurityPolicyCacheForUser message)
    {
        sendAckMessage(message);
        // A repeated session is acked but changes nothing, and the cache entry is dropped only
        // when security is enabled.
        if (controller.getSessionManager().isNewSession(message))
        {
            // When security is enabled, the installed Policy must be a FluxPolicy for the cast
            // below.
            if (controller.getMaster().getConfiguration().getSecurityEnabled())
            {
                ((FluxPolicy)Policy.getPolicy()).removeCacheEntry(
                    message.getUserName());
            }
        }
    }

    /**
     * Handler for the SecurityPolicyCacheForRole message.
     * @param message the security policy cache for role message to process.
     */
    public void handleSecurityPolicyCacheForRole(
        SecurityPolicyCacheForRole message)
    {
        sendAckMessage(message);
        if (controller.getSessionManager().isNewSession(message))
        {
            if (controller.getMaster().getConfiguration().getSecurityEnabled())
            {
                // Built from name and group only, the two role fields the message carries.
                RoleImpl role = new RoleImpl();
                role.setName(message.getRoleName());
                role.setGroup(message.getGroupName());
                ((FluxPolicy)Policy.getPolicy()).removeCacheEntry(role);
            }
        }
    }

    /**
     * Handler for the SecurityPolicyCacheInvalidate message.
     * @param message the security policy cache invalidate message to process.
     */
    public void handleSecurityPolicyCacheInvalidate(
        SecurityPolicyCacheInvalidate message)
    {
        sendAckMessage(message);
        if (controller.getSessionManager().isNewSession(message))
        {
            if (controller.getMaster().getConfiguration().getSecurityEnabled())
            {
                // A full policy refresh, not the removal of one entry.
                Policy.getPolicy().refresh();
            }
        }
    }
    
    // Helper methods

    /**
     * Method quits the method for Runnable
     */
    private final synchronized void quit()
    {
        // quit is written and read under this object's lock, so the loop sees a change made from
        // another thread.
        this.quit = true;
    }

    /**
     * Method checks to see if Thread is to quit.
     * @return true if yes false if not.
     */
    private final synchronized boolean isQuitting()
    {
        return this.quit;
    }

    /**
     * Method publishes an Acknowledgement for the given message.
     * @param message the message to acknowledge.
     */
    private final void sendAckMessage(ApplicationMessage message)
    {
        // The ack carries the original session id and goes back to the sender's address and port;
        // publishDirectMessage does not re-address it.
        Ack ack = new Ack(controller, message.getSessionId());
        ack.setAddress(message.getAddress());
        ack.setPort(message.getPort());
        ack.setInstanceId(controller.getInstanceNumber());
        controller.publishDirectMessage(ack);
    }

    /**
     * Method publishes a Neg Ack for the given packet.
     * @param packet the packet to Neg Ack.
     */
    private final void sendNak(DatagramPacket packet)
    {
        // Session 0, because a packet that failed its checksum gives no usable session id; the
        // reply goes to the packet's source.
        Nak nak = new Nak(controller, (short)0);
        nak.setAddress(packet.getAddress());
        nak.setPort(packet.getPort());
        nak.setInstanceId(controller.getInstanceNumber());
        controller.publishDirectMessage(nak);
    }

    // Constructor

    /**
     * Constructor
     */
    public ReceiveMessage(NetworkController controller,
        MulticastSocket socket)
    {
        this.socket = socket;
        this.controller = controller;
    }
}
