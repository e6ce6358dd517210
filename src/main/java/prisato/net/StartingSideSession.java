/*
 * Sends one packet to every current group member and resends it until each member has acknowledged
 * it or the retry limit is reached. Each round sends the packet, asks the shared TimeoutThread to
 * send a Timeout message back to this session's own socket after TIME_OUT, and then reads replies
 * from that socket. Each reply is turned into a message and dispatched back to this object through
 * the handle methods: an ack removes its sender from members, a nak triggers an immediate resend,
 * and the Timeout ends the round. An instance is single-use, because exceuteSession closes the
 * socket when it finishes.
 */
package prisato.net;

import flux.EngineException;

import prisato.net.message.Ack;
import prisato.net.message.Add;
import prisato.net.message.Alive;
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

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Set;

/**
 * Listens for messages on a server port to received acks and naks
 */
public class StartingSideSession implements MessageHandler {
    
    /** The time to wait for messages in milliseconds */
    private static final long TIME_OUT = 1000;
    
    /** The number of time to try and send the message before giving up */
    private static final int SEND_ATTEMPTS = 10;
    
    /** The original packet sent */
    private DatagramPacket originalPacket;
    
    /**
     * Opened on a free local port in the constructor. Both member replies and the self-addressed
     * Timeout arrive on this socket.
     */
    private DatagramSocket socket;
    
    private NetworkController controller;
    
    /**
     * Ids of members that have not yet acknowledged. When the set is empty, both loops end.
     */
    private Set members;
    
    /**
     * Counts completed timeout rounds. It is raised only by handleTimeout, never by naks.
     */
    private int retry;
    
    private Timeout timeoutMessage;
    
    /**
     * Set by handleTimeout and reset at the start of each round, so that only the current round's
     * Timeout ends listening.
     */
    private boolean timeout = false;
    
    public void exceuteSession() {
        
        // One buffer is reused for every receive, because each packet is parsed before the next
        // receive call overwrites it.
        byte[] buf = new byte[NetworkController.BUFFER_SIZE];
        //.. This is where the session starters retries to send the original message
        
        while ( (retry < NetworkController.RETRIES) && (members.size() > 0) && sendMessage()) {
            TimeoutPackage timeoutPackage = null;
            try {
                // The Timeout packet is addressed to this session's socket. When the TimeoutThread
                // sends it after TIME_OUT, socket.receive returns it like any other reply. If
                // creating the packet fails, the error is logged and listening starts anyway.
                timeoutPackage = new TimeoutPackage(TIME_OUT, timeoutMessage.makeDatagramPacket());
                controller.getTimeoutThread().add(timeoutPackage);
            }
            catch (EngineException e) {
                controller.getLogger().log(e);
            }
            
            // Listen for acks until the timeout arrives or all members have answered
            this.timeout = false;
            // Ends when a Timeout is handled or when the last member's ack empties the set.
            while ( !this.timeout && this.members.size() > 0) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    // Blocks until a datagram arrives. Parse or handling errors are logged, and
                    // listening continues with the next packet.
                    socket.receive(packet);                    
                    
                    FluxMessage message = MessageFactory.makeFluxMessage(controller, packet);
                    // Double dispatch: the message calls back the matching handleX method on this
                    // session.
                    message.handle(this);
                }
                catch(Exception e) {
                    controller.getLogger().log(e);
                }
            }
            
            if (timeoutPackage != null) {
                // If every member answered before the deadline, the pending Timeout is withdrawn
                // so it is not sent to a socket that is about to close.
                controller.getTimeoutThread().remove(timeoutPackage);
            }
        }
        
        // Reached when retries run out, when no members remain, or when sendMessage fails all its
        // attempts.
        this.socket.close();
    }
    
    private final boolean sendMessage() {
        
        // Up to 10 tries. Returning false stops exceuteSession, because the call sits last in its
        // loop condition.
        for (int i = 0; i < SEND_ATTEMPTS; i++) {
            try {
                this.socket.send(this.originalPacket);
                return true;
                
            }
            catch (IOException e) {
                this.controller.getLogger().log(e);
            }
        }
        
        return false;
    }
    
    /**
     * 
     * @see prisato.net.MessageHandler#handleAdd(prisato.net.message.Add)
     */
    public void handleAdd(Add message) {
        this.controller.getLogger().log("Should not recieve an add message on a session socket");
    }

    /**
     * @see prisato.net.MessageHandler#handleAck(prisato.net.message.Ack)
     */
    public void handleAck(Ack message) {
        // Members are keyed by the sender id that the ack builds, so a duplicate ack just finds
        // nothing to remove.
        this.members.remove(message.buildId());
    }

    /**
     * @see prisato.net.MessageHandler#handleAlive(prisato.net.message.Alive)
     */
    public void handleAlive(Alive message) {
        this.controller.getLogger().log("Should not recieve an alive message on a session socket");
    }

    /**
     * @see prisato.net.MessageHandler#handleExpedite(prisato.net.message.Expedite)
     */
    public void handleExpedite(Expedite message) {
        this.controller.getLogger().log("Should not recieve an add message on a session socket");
    }

    /**
     * @see prisato.net.MessageHandler#handleInterrupt(prisato.net.message.Interrupt)
     */
    public void handleInterrupt(Interrupt message) {
        this.controller.getLogger().log("Should not recieve an interrupt message on a session socket");
    }

    /**
     * @see prisato.net.MessageHandler#handleInstance(prisato.net.message.Instance)
     */
    public void handleInstance(Instance message) {
        this.controller.getLogger().log("Should not recieve an instance message on a session socket");
    }

    /**
     * @see prisato.net.MessageHandler#handleJoin(prisato.net.message.Join)
     */
    public void handleJoin(Join message) {
        this.controller.getLogger().log("Should not recieve a join message on a session socket");
    }

    /**
     * @see prisato.net.MessageHandler#handleLeave(prisato.net.message.Leave)
     */
    public void handleLeave(Leave message) {
        this.controller.getLogger().log("Should not recieve a leave message on a session socket");
    }

    /**
     * @see prisato.net.MessageHandler#handleNak(prisato.net.message.Nak)
     */
    public void handleNak(Nak message) {
        try {
            // Resends right away without starting a new round or using up a retry.
            this.socket.send(this.originalPacket);
        }
        catch (IOException e) {
            this.controller.getLogger().log(e);
        }
    }

    public void handleTimeout(Timeout message) {
        // Each Timeout counts as one round. Once retry reaches NetworkController.RETRIES, the
        // outer loop stops.
        this.retry++;
        this.timeout = true;
    }

    /**
     * @see prisato.net.MessageHandler#handleSecurityPolicyCacheForUser(prisato.net.message.SecurityPolicyCacheForUser)
     */
    public void handleSecurityPolicyCacheForUser(SecurityPolicyCacheForUser message) {
        this.controller.getLogger().log("Should not recieve a security-policy-cache-for-user message on a session socket");

    }

    /**
     * @see prisato.net.MessageHandler#handleSecurityPolicyCacheForRole(prisato.net.message.SecurityPolicyCacheForRole)
     */
    public void handleSecurityPolicyCacheForRole(SecurityPolicyCacheForRole message) {
        this.controller.getLogger().log("Should not recieve a security-policy-cache-for-role message on a session socket");
    }

    /**
     * @see prisato.net.MessageHandler#handleSecurityPolicyCacheInvalidate(prisato.net.message.SecurityPolicyCacheInvalidate)
     */
    public void handleSecurityPolicyCacheInvalidate(SecurityPolicyCacheInvalidate message) {
        this.controller.getLogger().log("Should not recieve a security-policy-cache-invalidate message on a session socket");
    }

    public StartingSideSession(NetworkController controller, DatagramPacket original) throws EngineException {
        
        // Connect to any port on the local system.
        try {
            // The no-argument constructor binds an ephemeral port chosen by the system.
            this.socket = new DatagramSocket();
        }
        catch (SocketException e) {
            throw new EngineException(e);
        }
        
        this.timeoutMessage = new Timeout();
        try {
            // If the local host cannot be resolved, only a log entry is written, and the Timeout
            // keeps whatever address it had before.
            this.timeoutMessage.setAddress(InetAddress.getLocalHost());
        }
        catch (UnknownHostException e) {
            controller.getLogger().log(e);
        }
        // The port must match this socket so that the TimeoutThread's packet comes back here.
        this.timeoutMessage.setPort(this.socket.getLocalPort());
        
        this.controller = controller;
        this.originalPacket = original;
        // getMembers must return a SortedSet for this wrapper. The synchronized view guards the
        // removals made through handleAck.
        this.members = Collections.synchronizedSortedSet(controller.getGroupManager().getMembers());
    }
}
