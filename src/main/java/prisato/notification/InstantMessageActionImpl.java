package prisato.notification;

import flux.EngineException;
import flux.FlowContext;
import flux.notification.InstantMessageAction;

import prisato.ActionError;
import prisato.ActionImpl;
import prisato.FlowChartImpl;
import prisato.StringUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Sends one instant message to a recipient through an instant messaging server: it signs in with
 * the username and password, sends the message and signs off, one line each (LOGIN user password,
 * SEND recipient message, QUIT), and expects a line starting with OK after each. Keeps its state
 * in one hidden flow variable, an Instant_Message_Action stored under INSTANT_MESSAGE_ACTION.
 */
public class InstantMessageActionImpl extends ActionImpl implements InstantMessageAction {

	private static final String VARIABLE_NAME = "INSTANT_MESSAGE_ACTION";

	/**
	 * The instant message action's settings, stored in the flow chart's variable manager.
	 */
	public static class Instant_Message_Action implements Serializable {
		public String server;
		public int port;
		public String username;
		public String password;
		public String message;
		public String recipient;
	}

	public Object execute(FlowContext flowContext) throws Exception {
		Instant_Message_Action variable = getVariable();
		// The socket is opened before the try, so the finally only ever closes a socket that
		// exists. Closing it also ends the reader and writer built on its streams.
		Socket socket = new Socket(variable.server, variable.port);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// Autoflush is on, so each println reaches the server before readLine waits for its
			// reply. Without it, both sides would wait.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
			// The steps run in order. A refused step throws, so the later commands are never sent.
			command(in, out, "LOGIN " + variable.username + " " + variable.password);
			// line breaks in the message would end the command early
			command(in, out, "SEND " + variable.recipient + " " + String.valueOf(variable.message).replace('\n', ' ').replace('\r', ' '));
			command(in, out, "QUIT");
		} finally {
			socket.close();
		}
		return null;
	}

	/**
	 * Sends one line and reads one reply. A closed connection (null) or a reply not starting with
	 * OK throws. The error names only the first word: "LOGIN user pw" gives "refused LOGIN", and
	 * "QUIT", which has no space, is named whole.
	 */
	private static final void command(BufferedReader in, PrintWriter out, String command) throws Exception {
		out.println(command);
		String reply = in.readLine();
		if (reply == null || !reply.startsWith("OK")) {
			throw new EngineException("Instant messaging server refused " + command.substring(0, command.indexOf(' ') == -1 ? command.length() : command.indexOf(' ')) + ": " + reply);
		}
	}

	/**
	 * Only the server and the recipient are required. The port, the login and the message may be
	 * unset.
	 */
	public void verify() throws EngineException {
		Instant_Message_Action variable = getVariable();
		if (StringUtil.isNullOrEmpty(variable.server)) {
			throw new EngineException(ActionError.makeNullOrEmptyError("server"));
		}
		if (StringUtil.isNullOrEmpty(variable.recipient)) {
			throw new EngineException(ActionError.makeNullOrEmptyError("recipient"));
		}
	}

	public String getServer() { return getVariable().server; }
	public int getPort() { return getVariable().port; }
	public String getUsername() { return getVariable().username; }
	public String getPassword() { return getVariable().password; }
	public String getMessage() { return getVariable().message; }
	public String getRecipient() { return getVariable().recipient; }

	/**
	 * Each setter writes the whole variable back, because getVariable may return a fresh default
	 * that is not stored yet.
	 */
	public void setServer(String server) { Instant_Message_Action v = getVariable(); v.server = server; putVariable(v); }
	public void setPort(int port) { Instant_Message_Action v = getVariable(); v.port = port; putVariable(v); }
	public void setUsername(String username) { Instant_Message_Action v = getVariable(); v.username = username; putVariable(v); }
	public void setPassword(String password) { Instant_Message_Action v = getVariable(); v.password = password; putVariable(v); }
	public void setMessage(String message) { Instant_Message_Action v = getVariable(); v.message = message; putVariable(v); }
	public void setRecipient(String recipient) { Instant_Message_Action v = getVariable(); v.recipient = recipient; putVariable(v); }

	public Set getHiddenVariableNames() {
		Set set = new HashSet();
		set.add(VARIABLE_NAME);
		return set;
	}

	/**
	 * A missing variable gives a new default each time: port 0 and all strings null.
	 */
	private final Instant_Message_Action getVariable() {
		Instant_Message_Action variable = (Instant_Message_Action) getVariableManager().get(VARIABLE_NAME);
		return variable == null ? new Instant_Message_Action() : variable;
	}

	private final void putVariable(Instant_Message_Action variable) {
		getVariableManager().put(VARIABLE_NAME, variable);
	}

	public InstantMessageActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

	public InstantMessageActionImpl() {
		super(new FlowChartImpl(), "Instant Message Action");
	}
}
