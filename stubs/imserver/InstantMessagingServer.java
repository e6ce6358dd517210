/*
 * Stand-in for an instant messaging server (a host program). It listens on a loopback port,
 * signs users in with the passwords it was given, takes messages for recipients and keeps them in
 * the recipients' inboxes, speaking the line protocol of the project's InstantMessageActionImpl:
 * "LOGIN user password", "SEND recipient message", "QUIT", each answered with a line "OK" or
 * "ERR reason".
 */
package imserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstantMessagingServer implements AutoCloseable {

    private final ServerSocket serverSocket;
    private final Map passwords = new ConcurrentHashMap();
    private final Map inboxes = new ConcurrentHashMap();

    /** Starts on a free loopback port. */
    public InstantMessagingServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "instant messaging server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void addUser(String user, String password) {
        passwords.put(user, password);
    }

    /** The messages delivered to the recipient, each "sender: text". */
    public synchronized List getInbox(String recipient) {
        List inbox = (List) inboxes.get(recipient);
        return inbox == null ? new ArrayList() : new ArrayList(inbox);
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread session = new Thread(() -> serve(socket), "instant messaging session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            String user = null;
            for (String line; (line = in.readLine()) != null;) {
                String[] words = line.split(" ", 3);
                if (words[0].equals("LOGIN") && words.length == 3 && words[2].equals(passwords.get(words[1]))) {
                    user = words[1];
                    out.println("OK");
                } else if (words[0].equals("SEND") && user != null && words.length == 3) {
                    synchronized (this) {
                        ((List) inboxes.computeIfAbsent(words[1], k -> new ArrayList())).add(user + ": " + words[2]);
                    }
                    out.println("OK");
                } else if (words[0].equals("QUIT")) {
                    out.println("OK");
                    return;
                } else {
                    out.println(user == null ? "ERR not signed in" : "ERR unknown command");
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    public void close() throws IOException {
        serverSocket.close();
    }
}
