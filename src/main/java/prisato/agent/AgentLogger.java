/*
 * Writes timestamped lines to a per-agent file. The constructor derives the file name from the
 * registry bind name and port, then deletes and recreates the file so each new logger starts
 * empty. Each log call opens, appends one line and closes again.
 */
package prisato.agent;

import flux.agent.AgentConfiguration;

import prisato.Util;
import prisato.core.superstate.ErrorResultFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AgentLogger implements Serializable {
	private File logFile;
	
	/**
	 * Opens the file in append mode on every call and writes "timestamp TAB message". Any failure
	 * is printed to standard error and not thrown.
	 */
	public void log(String message) {
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(logFile,true));
			bw.write(new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS z").format(new Date()));
			bw.write("\t");
			bw.write(message);
			bw.newLine();
			bw.close();
		} catch (Exception e) {
			Util.printExceptionToStandartError(e);
		}
	}
	
	public void log(Exception e) {
		
		// log the stack trace as a string
		log(ErrorResultFactory.makeErrorResult(e).stackTrace);
	}
	
	public void log(String message, Exception exception) {
		
		// log the message followed by the stack trace as a string
		log(new StringBuffer()
			.append(message)
			.append(" cause: ")
			.append(ErrorResultFactory.makeErrorResult(exception).stackTrace).toString());
	}
	
	public AgentLogger(AgentConfiguration config) {
		// Example: bind name "agent1" and port 1099 give "flux-agent-agent1-1099.log", a path
		// relative to the working directory.
		String logFileName = new StringBuffer()
							.append("flux-agent-")
							.append(config.getRegistryBindName())
							.append("-")
							.append(config.getRegistryPort())
							.append(".log").toString();
		
		this.logFile = new File(logFileName);
		
		// if the log file exists, we delete it
		if(this.logFile.exists()) {
			this.logFile.delete();
		}
		
		// A failure to create the file is only printed; later log calls still try to append to it.
		try {
			logFile.createNewFile();
		} catch (IOException e) {
			Util.printExceptionToStandartError(e);
		}

	}

}
