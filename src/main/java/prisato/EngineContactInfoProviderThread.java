package prisato;

import flux.Configuration;
import flux.logging.Level;

import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionInternal;
import flux.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;

/**
 * Answers the cluster finders on the network: listens on the cluster address and port of the
 * engine's configuration (joining the group when the address is a multicast one) and sends each
 * finder that asks the contact info of the engines of its cluster, as read from the cluster table. The engine loads it by name when cluster networking is on.
 */
public class EngineContactInfoProviderThread extends Thread implements EngineContactInfoProvider {

  private final Master master;

  private final MulticastSocket socket;

  /**
   * volatile, so run sees the flag that disposeThread sets from another thread.
   */
  private volatile boolean disposed = false;

  public EngineContactInfoProviderThread(Master master) throws Exception {
    super("Engine contact info provider");
    this.master = master;
    Configuration config = master.getConfiguration();
    socket = new MulticastSocket(config.getClusterPort());
    InetAddress address = InetAddress.getByName(config.getClusterAddress());
    if (address.isMulticastAddress()) {
      socket.joinGroup(address);
    }
    // Daemon, so this listener alone never keeps the JVM alive. It starts only after the socket is
    // bound.
    setDaemon(true);
    start();
  }

  public void run() {
    // The buffer is sized to the request and reused for every request. A longer datagram is cut to
    // these bytes before isRequest sees it.
    byte[] buffer = new byte[ClusterFinder.REQUEST.length];
    while (!disposed) {
      try {
        // A new packet is made for each request because receive shrinks a packet's length to the
        // datagram it got.
        DatagramPacket request = new DatagramPacket(buffer, buffer.length);
        socket.receive(request);
        if (!ClusterFinder.isRequest(request)) {
          continue;
        }
        // This is a one-element array because the anonymous class below cannot assign a local
        // variable.
        final Set[] engineInfos = new Set[1];
        new TransactionHandler(master, master.getSystemLogger()).executeAndThrowEngineException(
            new UseAndCloseConnectionInternal() {
              public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
                engineInfos[0] = master.getStore().getAllEnginesInTheCluster(con);
              }
            });
        // Null entries are dropped, then the set is copied into a HashSet, so the reply always
        // serializes as that class.
        engineInfos[0].remove(null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new HashSet(engineInfos[0]));
        out.close();
        byte[] reply = bytes.toByteArray();
        // The reply goes back to the finder's address and port. It must fit in one UDP datagram;
        // otherwise send throws and nothing is sent.
        socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
      }
      catch (Exception e) {
        // disposeThread closes the socket, which makes receive throw. After disposal that
        // exception is expected, so it is not logged and the loop ends.
        if (!disposed) {
          master.getSystemLogger().log(Level.WARNING, e);
        }
      }
    }
  }

  public void disposeThread() {
    disposed = true;
    socket.close();
  }
}
