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

/**
 * Answers the cluster finders on the network: listens on the cluster address and port of the
 * engine's configuration and sends each finder that asks the engine's contact info, as read from
 * the engine's row of the cluster table. The engine loads it by name when cluster networking is on.
 */
public class EngineContactInfoProviderThread extends Thread implements EngineContactInfoProvider {

  private final Master master;

  private final MulticastSocket socket;

  private volatile boolean disposed = false;

  public EngineContactInfoProviderThread(Master master) throws Exception {
    super("Engine contact info provider");
    this.master = master;
    Configuration config = master.getConfiguration();
    socket = new MulticastSocket(config.getClusterPort());
    socket.joinGroup(InetAddress.getByName(config.getClusterAddress()));
    setDaemon(true);
    start();
  }

  public void run() {
    byte[] buffer = new byte[ClusterFinder.REQUEST.length];
    while (!disposed) {
      try {
        DatagramPacket request = new DatagramPacket(buffer, buffer.length);
        socket.receive(request);
        if (!ClusterFinder.isRequest(request)) {
          continue;
        }
        final EngineInfoImpl[] info = new EngineInfoImpl[1];
        new TransactionHandler(master, master.getSystemLogger()).executeAndThrowEngineException(
            new UseAndCloseConnectionInternal() {
              public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
                info[0] = master.getStore().buildEngineInfo(con, master.getInstance());
              }
            });
        if (info[0] == null) {
          continue;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(info[0]);
        out.close();
        byte[] reply = bytes.toByteArray();
        socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
      }
      catch (Exception e) {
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
