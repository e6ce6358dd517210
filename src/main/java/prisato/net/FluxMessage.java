package prisato.net;

import flux.EngineException;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * The interface for handling Flux messages.
 */
public interface FluxMessage
{
    /** the Flux message version */
    public static final byte VERSION = 0;
    
    /**
     * Builds an identifier for this computer.
     * @return the identifier.
     */
    public String buildId();

    /**
     * Returns the InetAddress of the destination IP address.
     * @return the InetAddres for the destination host.
     */
    public InetAddress getAddress();

    /**
     * Returns the instanceId of the destination computer. It is only
     * unique to that machine.
     * @return a byte denoting the instance id.
     */
    public byte getInstanceId();

    /**
     * Returns the UDP port of the destination.
     * @return int for the UDP port.
     */
    public int getPort();

    /**
     * Method handles the message with the handler given.
     * @param handler the handler.
     */
    public void handle(MessageHandler handler);

    /**
     * Method returns a DatagramPacket with the bytes from this object
     * in the first place of the buffer.
     * @return the datagram packet.
     * @throws EngineException on engine error.
     */
    public DatagramPacket makeDatagramPacket()
        throws EngineException;

    /**
     * Sets the address on this message.
     * @param address the address to set.
     */
    public void setAddress(InetAddress address);

    /**
     * Sets the instance is on this message.
     * @param id the instance id to set.
     */
    public void setInstanceId(byte id);

    /**
     * Sets the port on this message.
     * @param port the port to set.
     */
    public void setPort(int port);
}
