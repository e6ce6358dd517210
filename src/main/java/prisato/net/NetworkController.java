package prisato.net;

import flux.Configuration;
import flux.EngineException;
import flux.security.Role;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.logging.messages.SystemMessages;
import prisato.net.message.Add;
import prisato.net.message.Alive;
import prisato.net.message.Expedite;
import prisato.net.message.Instance;
import prisato.net.message.Interrupt;
import prisato.net.message.Join;
import prisato.net.message.MessageFactory;
import prisato.net.message.SecurityPolicyCacheForRole;
import prisato.net.message.SecurityPolicyCacheForUser;
import prisato.net.message.SecurityPolicyCacheInvalidate;
import prisato.net.message.Timeout;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Class is responsible for routing messages between the different
 * Flux engines on the network.
 * 
 */
public class NetworkController implements NetworkPublisher
{

    // Fields
    public static final byte ACK = 1;
    /**
     * Op codes are read at OP_CODE_OFFSET in each datagram. Every engine in the cluster must use
     * the same values; 6 and 7 are not assigned here.
     */
    public static final byte NAK = 2;
    public static final byte JOIN_GROUP = 3;
    public static final byte LEAVE_GROUP = 4;
    public static final byte ALIVE = 5;
    public static final byte MODIFY = 8;
    public static final byte ADD = 9;
    public static final byte FINISHED = 10;
    public static final byte CANCEL = 11;
    public static final byte STATUS = 12;
    public static final byte SEND_STATUS = 13;
    public static final byte TIME_OUT = 14;
    public static final byte INSTANCE = 15;
    public static final byte EXPEDITE = 16;
    public static final byte INTERRUPT = 17;
    public static final byte SECURITY_POLICY_CACHE_FOR_USER = 18;
    public static final byte SECURITY_POLICY_CACHE_FOR_ROLE = 19;
    public static final byte SECURITY_POLICY_CACHE_INVALIDATE = 20;

    /**
     * The byte offset of the checksum sent over the wire in a datagram
     */
    public static final int CHECK_SUM_OFFSET = 4;
    /** The offset of the op code for every flux message over IP */
    public static final int OP_CODE_OFFSET = 6;

    /** 
     * Buffer size for publishing to the network
     */
    public static final int BUFFER_SIZE = 3000;

    /** the default number of retries */
    public static final int RETRIES = 5;
    /**
     * The period between alive messages. GroupManager drops a member after three periods without
     * one: 5000 * 3 = 15000.
     */
    private static final long HEARTBEAT_PERIOD = 5000;
    /**
     * The upper bound of the instance id search. Starting at Byte.MIN_VALUE, ids -128..126 are
     * tried, 255 in all.
     */
    private static final byte MAX_INSTANCES = 127;

    /**
     * Passed to SessionManager; 60000 ms is one minute.
     */
    private static final long SESSION_TIMEOUT = 60000;

    private Thread receiveThread;
    private Thread sendThread;
    private Thread aliveThread;
    
    /** multicast address the group is using */
    private final InetAddress group;

    /** port the group is listening on */
    private final int port;

    /** instances on this computer */
    private byte instanceNumber;

    /** the socket used for send and receive */
    private final MulticastSocket socket;

    /** the group to which to send updates */
    private GroupManager groupManager;
    
    /** the session manager */
    private SessionManager sessionManager;

    /** the logger */
    private Logger logger = new EmptyLogger();

    /** our flux engine */
    private Master master;

    /** 
     * The message queue for this controller 
     */
    private MessageQueue messageQueue;
    
    /**
     * The name passed in from launcher
     */
    private String name;
    
    /** the interrupt message queue for this machine */
    private InterruptSessionThread interruptThread;
    
    /** the queue for sending a message to this engine to stop processing */
    private MessageQueue interruptQueue;
    
    /** the thread to handle session operations that are not single message */
    private SessionThread sessionThread;
    
    /** the thread to start all timeout events concerning sessions */
    private TimeoutThread timeoutThread;
    
    // Accessor methods

    /**
     * Method returns the group manager associated with this publisher
     * @return the group.
     */
    public GroupManager getGroupManager()
    {
        return groupManager;
    }
    
    /**
     * Returns the instance number.
     * @return the instanceNumber <tt>byte</tt>.
     */
    public byte getInstanceNumber()
    {
        return instanceNumber;
    }

    /**
     * Returns the logger.
     *
     * @return the Logger.
     */
    public Logger getLogger()
    {
        return logger;
    }

    /**
     * Returns the master.
     * @return the Master.
     */
    public Master getMaster()
    {
        return master;
    }
    
    public String getNetworkAddress()
    {
        // This is the name given by the launcher, not the socket address.
        return name;
    }

    /**
     * Returns the session manager.
     * @return the session manager.
     */
    public SessionManager getSessionManager()
    {
        return sessionManager;
    }

    /**
     * @return Returns the timeoutThread.
     */
    public TimeoutThread getTimeoutThread()
    {
        return timeoutThread;
    }

    /**
     * @return false for this class.
     */
    public boolean isOff()
    {
        return false;
    }

    // Network methods
    
    public void publishAddMessage()
    {
        // Each application message takes a fresh session number. Receivers ack with it and use it
        // to ignore repeated copies.
        publishMessage(new Add(this, sessionManager.getNextSessionNumber()));
    }

    /** 
     * Puts the ALIVE message on the queue to be sent to all computers on
     * the network.
     */
    void publishAliveMessage()
    {
        publishMessage(new Alive());
    }

    public void publishExpediteMessage(long flowChartPk)
    {
        publishMessage(new Expedite(this,
            sessionManager.getNextSessionNumber(), flowChartPk));
    }

    public void publishInterruptMessage(long flowChartPk)
    {
        // Interrupts use their own queue and thread, so they do not wait behind the main send
        // queue.
        publishMessage(new Interrupt(this,
            sessionManager.getNextSessionNumber(), flowChartPk),
            interruptQueue);
    }

    public void publishSecurityPolicyCacheForUserMessage(String username)
    {
        publishMessage(new SecurityPolicyCacheForUser(
            this, sessionManager.getNextSessionNumber(), username));
    }

    public void publishSecurityPolicyCacheForRoleMessage(Role role)
    {
        // Only the role's name and group go into the message; the receiver builds a RoleImpl from
        // those two.
        publishMessage(new SecurityPolicyCacheForRole(
            this, sessionManager.getNextSessionNumber(),
            role.getName(), role.getGroup()));
    }

    public void publishSecurityPolicyCacheInvalidate()
    {
        publishMessage(new SecurityPolicyCacheInvalidate(
            this, sessionManager.getNextSessionNumber()));
    }

    /**
     * Disposes of this instance. See interface for description.
     */
    public void dispose()
    {
        master.getSystemLogger().fine(
            SystemMessages.disposingNetwork());
        // Every worker thread is told to stop, but only the receive thread is joined below.
        receiveThread.interrupt();
        sendThread.interrupt();
        interruptThread.interrupt();
        sessionThread.interrupt();
        aliveThread.interrupt();
        timeoutThread.interrupt();
        try
        {
            // The wait is bounded, so dispose returns even if the receive thread has not finished.
            receiveThread.join(100);
        }
        catch (InterruptedException e)
        {
            // do nothing
        }
        try
        {
            // A failure to leave the group is ignored so that the socket is always closed.
            socket.leaveGroup(group);
        }
        catch (IOException ioe)
        {
            // ignore
        }
        // Closing makes a receive still blocked on this socket throw; the receive loop treats that
        // as its end once quit is set.
        socket.close();
        master.getSystemLogger().finer(
            SystemMessages.doneDisposingNetwork());
    }

    /**
     * Method starts multicast on a FluxMessage.
     * @param message the message to send.
     */
    private final void publishMessage(FluxMessage message)
    {
        publishMessage(message, messageQueue);
    }
    
    /**
     * Method starts multicast on a FluxMessage.
     * @param message the message to send.
     * @param messageQueue the queue to place the message on.
     */
    private final void publishMessage(FluxMessage message,
        MessageQueue messageQueue)
    {
        // Group messages are addressed to the multicast group and port and stamped with this
        // engine's instance id.
        message.setAddress(group);
        message.setPort(port);
        message.setInstanceId(getInstanceNumber());
        messageQueue.publishMessage(message);
    }

    /**
     * Method queues an already addressed FluxMessage.
     * @param message the message to send.
     */
    void publishDirectMessage(FluxMessage message)
    {
        // Nothing is re-addressed here; callers such as the ack and NAK senders have already set
        // address, port and instance id.
        messageQueue.publishMessage(message);
    }


    /**
     * Method runs through all instances looking for a Timeout
     * @throws EngineException on network error..
     */
    private final void findInstanceNumber()
            throws EngineException
    {
 
        // Finds an unused instance id. For each candidate an Instance probe is multicast, and a
        // Timeout aimed at this private socket is scheduled. An engine that already holds the id
        // replies first; if none replies, the Timeout arrives and the id is taken.
        DatagramSocket instanceSocket = null;

        try
        {
            instanceSocket = new DatagramSocket();
        }
        catch (SocketException e)
        {
            throw new EngineException(e);
        }

        // create the timeoutMessage to reply to
        FluxMessage message;
        Timeout to = new Timeout();
        try
        {
            // The Timeout goes to this host at the probe socket's port, so the receive below picks
            // it up.
            to.setAddress(InetAddress.getLocalHost());
        }
        catch (UnknownHostException e)
        {
            throw new EngineException (e);
        }
        to.setPort(instanceSocket.getLocalPort());

        // create the instance message to send
        Instance instance = new Instance(this, (short)0);
        instance.setAddress(group);
        instance.setPort(port);

        // create a packet with our reply parameters in it
        // should be no more than 1000 bytes
        byte[] buf = new byte[1000];
        // One packet is reused to receive the reply for every candidate id.
        DatagramPacket packet = new DatagramPacket(buf, buf.length);

        byte i;
        boolean found = false;

        // iterate through the list of instances
        for (i=Byte.MIN_VALUE; i<MAX_INSTANCES; ++i)
        {
            try
            {
                // byte is signed, so counting from -128 up to 126 covers 255 ids before
                // MAX_INSTANCES stops the loop.
                instance.setInstanceId(i);
                DatagramPacket timeoutPacket = to.makeDatagramPacket();
                // Scheduled before the probe is sent, so the receive below gets a packet even when
                // no engine answers.
                timeoutThread.add(new TimeoutPackage(1000, timeoutPacket));
                instanceSocket.send(instance.makeDatagramPacket());
                // Any reply other than a Timeout, such as an Ack from the engine holding this id,
                // moves the loop on to the next id.
                instanceSocket.receive(packet);
                message =
                    MessageFactory.makeFluxMessage(this, packet);

                // if it's a timeout we found an instance number not used.
                if (message instanceof Timeout)
                {
                    found = true;
                    this.instanceNumber = i;
                    break;
                }
            }
            catch (IOException e)
            {
                throw new EngineException(e);
            }
            catch (ChecksumException e)
            {
                // ignore and try the next instance number
            }
        }
        
        // close the instance socket
        instanceSocket.close();
        
        // Every id from -128 to 126 was answered, so no instance number is free.
        if (!found)
            throw new EngineException(ErrorMessages.makeTooManyInstancesError());
    }

    // Constructors

    /**
     * Construct an instance with the configuration retrieving all information
     * @param master the flux engine to network to.
     * @param config the configuration of the Flux engine.
     * @param name the serverName supplied from launcher
     * @throws EngineException trouble communicatin over network.
     */
    NetworkController(Master master, Configuration config,
            String name)
        throws EngineException
    {
        try
        {
            // The timeout thread has to exist before findInstanceNumber runs, because that method
            // schedules timeouts on it.
            timeoutThread = new TimeoutThread();
            
            // set the engine we are networking to
            this.master = master;

            // set the logger
            flux.logging.Logger logger =
                master.getSystemLogger();

            // get the information we need to construct the envriment
            logger.config(SystemMessages.clusterAddressMessage(config));
            this.group = InetAddress.getByName(config.getClusterAddress());

            logger.config(SystemMessages.clusterPortMessage(config));
            this.port = config.getClusterPort();

            // create the socket for this group of engines
            socket = new MulticastSocket(port);

            // find our instance number
            findInstanceNumber();

            // join group
            socket.joinGroup(group);

            // set the name from launcher
            this.name = name;
        }
        catch (IOException e)
        {
            // Construction failures surface as EngineException, and NetworkFactory then uses an
            // EmptyPublisher.
            throw new EngineException(e);
        }

        // the group manager
        groupManager = new GroupManager(HEARTBEAT_PERIOD * 3);

        // the session manager
        sessionManager = new SessionManager(SESSION_TIMEOUT);

        // the main message queue for this controller
        messageQueue = new MessageQueue();

        // start the receive thread - receiving first since we are joining group
        receiveThread = new ReceiveMessage(this, socket);
        // messageQueue and sessionManager are already set at this point; the threads and publish
        // methods below depend on both.
        receiveThread.start();
        
        // start the session thread
        sessionThread = new SessionThread(this);
        // Started before the send thread, which is given a reference to it.
        sessionThread.start();
        
        // start the send thread
        sendThread = new SendMessage(this, messageQueue, socket, sessionThread);
        sendThread.start();

        // the interrupt queue
        interruptQueue = new MessageQueue();
        // start the interrupt thread
        interruptThread = new InterruptSessionThread(this, interruptQueue);
        interruptThread.start();
        
        // start the alive thread
        aliveThread = new AliveThread(this, HEARTBEAT_PERIOD);
        // Heartbeats start only once the send thread is running, and Join is queued last, after
        // every thread is up.
        aliveThread.start();

        // join our group
        publishMessage(new Join());
    }
}
