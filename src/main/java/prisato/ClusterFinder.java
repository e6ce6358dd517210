package prisato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Finds the clusters on the network: asks the engines listening on the cluster address and port
 * for the contact info of the engines of their clusters (see EngineContactInfoProviderThread) and
 * groups the engines by cluster. Loaded by name from FactoryImpl.lookupClusters.
 */
public class ClusterFinder {

  /** What a finder sends; engines answer nothing else. */
  static final byte[] REQUEST = "engine cluster finder".getBytes();

  /** How long the finder waits for more answers after its request or the last answer. */
  private static final int WAIT = 2000;

  private static final int BUFFER_SIZE = 8192;

  static boolean isRequest(DatagramPacket packet) {
    // The length check comes first. copyOf then drops the unused tail of the receive buffer, so
    // only the bytes actually received are compared.
    return packet.getLength() == REQUEST.length
        && Arrays.equals(REQUEST, Arrays.copyOf(packet.getData(), packet.getLength()));
  }

  /** Whether a class of this name may appear in an answer. */
  private static boolean isAnswerClass(String name) {
    // Only these two classes may be resolved from an answer. Any other class makes readObject
    // throw InvalidClassException, and that exception is not caught here.
    return name.equals("java.util.HashSet") || name.equals("prisato.EngineInfoImpl");
  }

  /**
   * Returns the clusters, one per cluster ID, of the engines that answered.
   */
  public static Set findClusters(String clusterAddress, int clusterPort) throws Exception {
    Map engineInfosByCluster = new HashMap();
    DatagramSocket socket = new DatagramSocket();
    try {
      // Each receive waits up to two seconds, so collecting ends two seconds after the request or
      // the latest answer. Steady answers keep it going.
      socket.setSoTimeout(WAIT);
      // The request is sent once; a lost datagram is not sent again.
      socket.send(new DatagramPacket(REQUEST, REQUEST.length, InetAddress.getByName(clusterAddress), clusterPort));
      while (true) {
        // A fresh buffer for each answer. An answer longer than 8192 bytes arrives cut short, and
        // reading it then fails and ends the search with an exception.
        DatagramPacket answer = new DatagramPacket(new byte[BUFFER_SIZE], BUFFER_SIZE);
        try {
          socket.receive(answer);
        }
        catch (SocketTimeoutException e) {
          break;
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(answer.getData(), 0, answer.getLength())) {
          protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (!isAnswerClass(desc.getName())) {
              throw new InvalidClassException(desc.getName(), "not expected in an answer");
            }
            return super.resolveClass(desc);
          }
        };
        Iterator answered = ((Set) in.readObject()).iterator();
        while (answered.hasNext()) {
          EngineInfoImpl engineInfo = (EngineInfoImpl) answered.next();
          // Answers from different engines are grouped by cluster ID. An engine can answer with
          // several engines of its cluster, and each one lands in its ID's group.
          Set engineInfos = (Set) engineInfosByCluster.get(engineInfo.getClusterID());
          if (engineInfos == null) {
            engineInfos = new HashSet();
            engineInfosByCluster.put(engineInfo.getClusterID(), engineInfos);
          }
          engineInfos.add(engineInfo);
        }
      }
    }
    finally {
      socket.close();
    }
    // Empty when no engine answered in time.
    Set clusters = new HashSet();
    Iterator i = engineInfosByCluster.values().iterator();
    while (i.hasNext()) {
      Set engineInfos = (Set) i.next();
      // The name comes from whichever engine the set yields first. Engines of one ID that report
      // different names still make a single cluster.
      clusters.add(new DiscoveredCluster(((EngineInfoImpl) engineInfos.iterator().next()).getClusterName(), engineInfos));
    }
    return clusters;
  }

  /**
   * A cluster as its engines described it; its commands go through one of those engines.
   */
  private static class DiscoveredCluster extends AbstractClusterImplThatDoesNotHitDatabaseDirectly {

    private final String name;

    private final Set engineInfos;

    DiscoveredCluster(String name, Set engineInfos) {
      this.name = name;
      this.engineInfos = engineInfos;
    }

    public String getName() {
      return name;
    }

    public Set getEngines() {
      return engineInfos;
    }
  }

  /**
   * Only static methods; not meant to be instantiated.
   */
  private ClusterFinder() {
  }
}
