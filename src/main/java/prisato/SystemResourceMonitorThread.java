/*
 * Background thread that repeatedly runs an external command, logs anything it writes to stderr as
 * a warning, and parses five tab-separated numbers from its stdout into the CPU and memory fields
 * read by the getters. Each field stays -1 until the first successful parse. The loop pauses for
 * the configured interval between runs and ends once interrupt sets the quit flag.
 */
package prisato;

import flux.EngineException;
import flux.Factory;
import flux.logging.Level;
import flux.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SystemResourceMonitorThread extends Thread {

	private String command;
	private long interval;
	private boolean quit;
	private Logger logger;
	private float cpuUsage = -1f;

	public float getCpuUsage() {
		return cpuUsage;
	}

	private long totalPhysicalMemory = -1;

	public long getTotalPhysicalMemory() {
		return totalPhysicalMemory;
	}

	private long freePhysicalMemory = -1;

	public long getFreePhysicalMemory() {
		return freePhysicalMemory;
	}

	private long totalVirtualMemory = -1;

	public long getTotalVirtualMemory() {
		return totalVirtualMemory;
	}

	private long freeVirtualMemory = -1;

	public long getFreeVirtualMemory() {
		return freeVirtualMemory;
	}

	public void run(){

		while(quit == false){
			try {
				Process process = Runtime.getRuntime().exec(command);
				process.waitFor();

				//Deal with a stderror output.
				String error = readStream(process.getErrorStream());
				if(StringUtil.isNullOrEmpty(error) == false){
					logger.log(Level.WARNING, error);
				}

				//Deal with a stdout output.
				parse(readStream(process.getInputStream()));

				sleep(interval);
			}
			catch (InterruptedException e) {
				// interrupt() sets quit before interrupting, so a shutdown wakes the sleep and the
				// loop condition then ends the thread.
				continue;
			}
			catch (Exception e) {
				// Errors such as a failed exec or fewer than five output fields are logged and
				// followed by the usual pause, so polling continues.
				logger.log(Level.WARNING, e);
				try {
					sleep(interval);
				}
				catch (InterruptedException ie) {
					continue;
				}
			}
		}
	}

	private final String readStream(InputStream is) throws IOException{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String retVal = "";
		String s;
		while( (s = reader.readLine()) != null){
			// Lines are joined with no separator, so all five fields must sit on one tab-separated
			// line for parse to split them.
			retVal += s;
		}

		return retVal;
	}

	private final void parse(String commandResult){
		String[] results = commandResult.split("\t");
		cpuUsage = Float.valueOf(results[0]).floatValue();
		totalPhysicalMemory = Long.valueOf(results[1]).longValue();
		freePhysicalMemory = Long.valueOf(results[2]).longValue();
		totalVirtualMemory = Long.valueOf(results[3]).longValue();
		freeVirtualMemory = Long.valueOf(results[4]).longValue();
	}

	public void interrupt(){
		quit = true;
		super.interrupt();
	}

	public SystemResourceMonitorThread(String command, String interval, Logger logger) throws EngineException{
		if(StringUtil.isNullOrEmpty(command) || StringUtil.isNullOrEmpty(interval)){
			// With a missing command or interval the thread is never started, and the getters keep
			// returning -1.
			return;
		}
		this.command = command;
		// The interval is a time expression resolved against now; subtracting the current time
		// turns the resulting date into a delay, e.g. an expression resolving ten seconds ahead
		// gives about 10000 ms.
		this.interval = Factory.makeInstance().makeEngineHelper().applyTimeExpression(interval, null, null).getTime() - System.currentTimeMillis();
		this.logger = logger;

		start();
	}

}
