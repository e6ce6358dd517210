package prisato.net.message;

import flux.EngineException;

import prisato.net.ChecksumException;
import prisato.net.FluxMessage;
import prisato.net.MessageHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * <p>
 * Abstract base class for flux messages.
 * 
 * This class provides the shared behavior for common aspects of a flux message,
 * such as the IP address and port of the sender, the version and instance id.
 * Subclasses will need to be responsible for handling messages of their type,
 * and for reading and writing other (message-specific) information to and from
 * the stream. 
 * 
 */
public abstract class AbstractMessage implements FluxMessage {

	private int port;
	private InetAddress address;

	byte hostId;

	public String buildId() {
		StringBuffer sb = new StringBuffer();
		sb.append(getAddress().getHostAddress());
		sb.append(" ");
		sb.append(getPort());
		sb.append(" ");
		sb.append(getInstanceId());
		return sb.toString();
	}

	/**
	 * <p>
	 * Returns the InetAddress of this message. If this message was read in from
	 * a datagram packet, this is the address of that packet.
	 *         
	 * @return the InetAddress of this message.
	 */
	public InetAddress getAddress() {
		return address;
	}

	public byte getInstanceId() {
		return hostId;
	}

	/**
	 * <p>
	 * Gets the port for the sender on the remote host(if any).
	 * 
	 * @return the sender's port.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * <p>
	 * Creates and returns a new DatagramPacket which is equivalent to this 
	 * message.
	 * 
	 * @return a new DatagramPacket equivalent to this message.
	 *         
	 * @exception flux.EngineException on any IOException.
	 */
	public DatagramPacket makeDatagramPacket() throws EngineException {
		byte[] buf;
		try {
			buf = toBytes();
		} catch (IOException e) {
			throw new EngineException(e);
		}
		// The stored address and port serve as the packet's destination.
		return new DatagramPacket(buf, buf.length, getAddress(), getPort());

	}

	/**
	 * Sets the internet address for this message.
	 * 
	 * @param address
	 *            the internet address.
	 */
	public void setAddress(InetAddress address) {
		this.address = address;
	}

	public void setInstanceId(byte id) {
		this.hostId = id;
	}

	/**
	 * <p>
	 * Sets the port to which we need to send messages.
	 * 
	 * @param port
	 *            the port.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * <p>
	 * Gets the op code which identifies this message type.
	 * 
	 * @return the op code.
	 */
	protected abstract byte getOpCode();

	/**
	 * Subclasses are to override this to write message-specific data to the
	 * output stream.
	 * 
	 * @param stream
	 *            the output data stream to write to.
	 * 
	 * @exception IOException
	 *                on IO errors.
	 */
	protected void getOpCodeSpecificData(DataOutputStream stream) throws IOException {
	}

	/**
	 * <p>
	 * Subclasses are to override this to set message-specific data read from
	 * the input stream.
	 * 
	 * @param stream
	 *            the input stream to read from.
	 * 
	 * @exception IOException
	 *                on IO errors.
	 */
	protected void setOpCodeSpecificData(DataInputStream stream) throws IOException {
	}

	/**
	 * Serializes this message: a checksum over the rest of the data, followed
	 * by the version, instance id, op code and message-specific data.
	 * 
	 * @return the byte array representing this message.
	 * 
	 * @exception IOException
	 *                on IO errors.
	 */
	private final byte[] toBytes() throws IOException {

		// Header and payload are written first so the checksum can be computed over them. The
		// final layout is a 4-byte checksum, then version, instance id and op code (so the op code
		// sits at byte 6), then the payload.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(byteStream);
		stream.writeByte(getVersion());
		stream.writeByte(getInstanceId());
		stream.writeByte(getOpCode());
		getOpCodeSpecificData(stream);
		// Flush so every written byte is in byteStream before it is copied out.
		stream.flush();
		byte[] noCs = byteStream.toByteArray();
		int checkSum = calculateCheckSum(noCs);
		// Clear the buffer so the checksum lands at the front. noCs already holds a copy of the
		// body.
		byteStream.reset();
		stream.writeInt(checkSum);
		stream.write(noCs);
		return byteStream.toByteArray();
	}

	/**
	 * Sums the bytes as signed values, and int overflow wraps. For example {1, 3, (byte) 0xFF}
	 * sums to 1 + 3 + (-1) = 3. An empty array gives 0.
	 */
	private final int calculateCheckSum(byte[] noCs) {
		int checkSum = 0;
		for (int i = 0; i < noCs.length; ++i) {
			checkSum += noCs[i];
		}
		return checkSum;
	}

	/**
	 * <p>
	 * Returns the message format version, which is always zero.
	 * 
	 * @return the message format version.
	 */
	private final int getVersion() {
		return VERSION;
	}

	/**
	 * <p>
	 * Gets a complete string representation of this message.
	 * 
	 * @return a string representation of this message.
	 */
	public String toString() {
		return new StringBuffer().append(this.getAddress()).append(" ")
				.append(this.getPort()).append(" ").append(getVersion())
				.append(" ").append(this.getInstanceId()).append(" ")
				.append(this.getOpCode()).toString();

	}

	/**
	 * Used for outgoing messages. Address, port and instance id are set afterwards through the
	 * setters.
	 */
	public AbstractMessage() {
	}

	/**
	 * Instantiates an instance of this message from a datagram packet.
	 * 
	 * @param packet
	 *            the datagram packet from which we create the instance of this
	 *            message.
	 * @exception ChecksumException
	 *                if the checksum does not match.
	 * @exception EngineException
	 *                if the version number is not valid, the op code does not
	 *                match this class, or there is an IOException.
	 */
	public AbstractMessage(DatagramPacket packet) throws ChecksumException,
			EngineException {
		try {
			this.setAddress(packet.getAddress());
			this.setPort(packet.getPort());
			byte[] data = packet.getData();
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
					data));
			int checkSum = stream.readInt();
			// Only the first getLength() bytes of the buffer count, starting at index 0. A length
			// below 4 makes the size negative and throws NegativeArraySizeException.
			byte[] noCs = new byte[packet.getLength() - 4];
			System.arraycopy(data, 4, noCs, 0, noCs.length);
			int newSum = calculateCheckSum(noCs);
			if (newSum != checkSum) {
				throw new ChecksumException("Check sums do not match.");
			}
			// The version is checked only after the checksum has matched.
			if (VERSION != stream.readByte()) {
				throw new EngineException("incompatible version numbers");
			}
			this.setInstanceId(stream.readByte());
			if (stream.readByte() != this.getOpCode()) {
				throw new EngineException(
						"op code is incorrect for this class");
			}
			// This runs inside the superclass constructor, before subclass field initializers and
			// constructor bodies. A subclass field with an initializer would overwrite the value
			// read here.
			setOpCodeSpecificData(stream);

		} catch (IOException e) {
			// Truncated input and other stream errors surface as EngineException.
			throw new EngineException(e);
		}

	}

	/**
	 * Double dispatch: each subclass calls the matching method on the handler.
	 */
	public abstract void handle(MessageHandler h);
}
