/*
 * Buffers console text for a flow action and writes it out when the action runs. Every print and
 * println call fetches the shared Console_Action object from the variable manager under
 * CONSOLE_ACTION, creating it on first use. It writes into that object's in-memory PrintWriter,
 * and then refresh copies the whole buffer into the string field and stores the object back.
 * execute later sends that string to standard output or standard error, chosen by the stdout flag,
 * without adding a line break. setMessage starts a fresh buffer, so it replaces the text, while
 * the print methods append to it.
 */
package prisato;

import flux.ConsoleAction;
import flux.EngineException;
import flux.FlowContext;
import flux.VariableManager;
import flux.logging.Logger;

import prisato.logging.messages.action.ConsoleActionMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ConsoleActionImpl extends ActionImpl implements ConsoleAction {
	/**
	 * Key under which the Console_Action holding the message text and stream choice is kept in the
	 * variable manager.
	 */
	private static final String VARIABLE_NAME = "CONSOLE_ACTION";

	public String getMessage() {
		Console_Action console_action = getConsoleActionVariable();
		return console_action.string;
	}

	/**
	 * Derived from the stdout flag, which defaults to true, so a fresh action reports false.
	 */
	public boolean isStderr() throws EngineException {
		Console_Action console_action = getConsoleActionVariable();
		return !console_action.stdout;
	}

	/**
	 * Writes the text as accumulated by the print calls. For example, print("a") then println(1)
	 * leaves "a1" plus the line separator, and exactly that is written. The message is logged at
	 * fine level first, and the stream is flushed so the text appears before the flow moves on;
	 * the result is always null.
	 */
	public Object execute(FlowContext flowContext) throws Exception {
		Console_Action console_action =
			getConsoleActionVariable();
		PrintStream out;
		Logger log = flowContext.getLogger();
		if (console_action.stdout) {
			log.fine(ConsoleActionMessages.standardOut(console_action.string));
			out = System.out;
		} else {
			log.fine(ConsoleActionMessages.standardErr(console_action.string));
			out = System.err;
		}
		out.print(console_action.string);
		out.flush();
		return null;
	}

	/**
	 * Every print and println overload takes the same three steps: fetch or create the shared
	 * variable, write to its buffer, then refresh. Skipping refresh would leave string, and so
	 * getMessage and execute, showing the older text.
	 */
	public void print(boolean b) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().print(b);
		console_action.refresh(getVariableManager());
	}

	public void print(char c) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().print(c);
		console_action.refresh(getVariableManager());
	}

	public void print(char[] s) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().print(s);
		console_action.refresh(getVariableManager());
	}

	public void print(double d) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().print(d);
		console_action.refresh(getVariableManager());
	}

	public void print(float f) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().print(f);
		console_action.refresh(getVariableManager());
	}

	public void print(int i) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().print(i);
		console_action.refresh(getVariableManager());
	}

	public void print(long l) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().print(l);
		console_action.refresh(getVariableManager());
	}

	public void print(Object o) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().print(o);
		console_action.refresh(getVariableManager());
	}

	public void print(String s) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().print(s);
		console_action.refresh(getVariableManager());
		// PrintWriter.print writes the characters "null" for a null String, and refresh has just
		// copied them into string. The field is cleared after refresh has already stored the
		// object, and the buffer itself still holds that text.
		if (null == s) { 
			console_action.string = null; 
		}
	}

	public void println() {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().println();
		console_action.refresh(getVariableManager());
	}

	public void println(boolean b) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().println(b);
		console_action.refresh(getVariableManager());
	}

	public void println(char c) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().println(c);
		console_action.refresh(getVariableManager());
	}

	public void println(char[] s) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().println(s);
		console_action.refresh(getVariableManager());
	}

	public void println(double d) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().println(d);
		console_action.refresh(getVariableManager());
	}

	public void println(float f) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().println(f);
		console_action.refresh(getVariableManager());
	}

	public void println(int i) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().println(i);
		console_action.refresh(getVariableManager());
	}

	public void println(long l) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().println(l);
		console_action.refresh(getVariableManager());
	}

	public void println(Object o) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().println(o);
		console_action.refresh(getVariableManager());
	}

	public void println(String s) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.getPrintWriter().println(s);
		console_action.refresh(getVariableManager());
	}

	public void setStderr() {
		setStderr(true);
	}

	/**
	 * makeNewPrintWriter installs an empty buffer that, unlike getPrintWriter, is not seeded with
	 * the current string, so the following print writes the message alone instead of appending it.
	 */
	public void setMessage(String message) {
		Console_Action console_action = getConsoleActionVariable();
		console_action.makeNewPrintWriter();
		print(message);
	}

	/**
	 * Stores the inverse of stdErr in stdout, then refreshes so the object is put back into the
	 * variable manager with its current text.
	 */
	public void setStderr(boolean stdErr) {
		Console_Action console_action = getConsoleActionVariable();
        console_action.getPrintWriter();
		console_action.stdout = !stdErr;
		console_action.refresh(getVariableManager());
	}

	public Set getHiddenVariableNames() {
		Set set = new HashSet();
		set.add(VARIABLE_NAME);
		return set;
	}

	/**
	 * Creates and stores a default Console_Action when none exists, so every accessor, getMessage
	 * included, leaves a variable behind; once any of them has run, verify passes.
	 */
	private final Console_Action getConsoleActionVariable() {
		Console_Action variable =
			(Console_Action) getVariableManager().get(VARIABLE_NAME);
		if (variable == null) {
			variable = new Console_Action();
			getVariableManager().put(VARIABLE_NAME, variable);
		}
		return variable;
	}

	/**
	 * Reads the variable directly rather than through getConsoleActionVariable, so the check
	 * itself never creates one.
	 */
	public void verify() throws EngineException {
		Console_Action variable =
			(Console_Action) getVariableManager().get(VARIABLE_NAME);
		if (variable == null) {
			throw new EngineException(ActionError.makeConsoleVerifyError());
		}
	}

	/**
	 * The buffer and writer are transient and made on first use, so after deserialization or a
	 * read from the store only string and stdout survive; getPrintWriter builds the buffer seeded
	 * with string, so refresh keeps the earlier text.
	 */
	public static class Console_Action implements Serializable, Cloneable {
		/**
		 * super.clone copies the transient references, which would make the copy share the
		 * original's buffer. The copy instead gets its own buffer seeded with string, so later
		 * writes to either object stay apart.
		 */
		public Object clone() throws CloneNotSupportedException {
			Console_Action result = (Console_Action) super.clone();
			result.baos = new ByteArrayOutputStream();
			result.printWriter = new PrintWriter(result.baos);
			result.printWriter.print(string);
			return result;
		}
		private final void makeNewPrintWriter() {
			baos = new ByteArrayOutputStream();
			printWriter = new PrintWriter(baos);
		}
		public PrintWriter getPrintWriter() {
			if (printWriter == null) {
				baos = new ByteArrayOutputStream();
				printWriter = new PrintWriter(baos);
				if (string != null) {
					printWriter.print(string);
				}
			}
			return printWriter;
		}
		/**
		 * The writer is flushed into the byte buffer before it is read, since PrintWriter may
		 * still hold characters. The IOException from the ByteArrayOutputStream flush is ignored.
		 * toString decodes with the platform default charset.
		 */
		public void refresh(VariableManager variableManager) {
			getPrintWriter().flush();
			try {
				baos.flush();
			} catch (IOException e) {}
			this.string = baos.toString();
			variableManager.put(VARIABLE_NAME, this);
		} 
		public String string;
		/**
		 * True sends execute to System.out, false to System.err.
		 */
		public boolean stdout = true;
		public Console_Action() {
		}
		private transient ByteArrayOutputStream baos;
		private transient PrintWriter printWriter;
	}
	public ConsoleActionImpl() {
		super(new FlowChartImpl(), "Console Action");
	}
	public ConsoleActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
		reset();
	}
}
