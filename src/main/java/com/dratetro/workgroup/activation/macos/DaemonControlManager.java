/*
 * A singleton that controls launchd daemons through sudo and launchctl, sharing one ProcessBuilder
 * whose lock also guards the set of loaded labels. authenticate must succeed first, because only
 * then does a background thread start that reruns 'launchctl list' every five seconds and records
 * the matching labels that isLoaded reads. start and stop launch load or unload commands without
 * waiting for them, so the effect shows only after a later list refresh. getSystemActivatables
 * builds MacDaemon objects once from the matching plists in the LaunchDaemons directory and caches
 * them.
 */
package com.dratetro.workgroup.activation.macos;

import com.dratetro.workgroup.activation.IActivatable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DaemonControlManager
{
	public static DaemonControlManager getInstance()
	{
		return s_this;
	}
	
	/**
	 * Runs 'sudo -v' and reads at most 100 characters of its first output. No output means
	 * credentials were already cached. An exact 'Password:' prompt gets the password written to
	 * stdin, and end of output after that means success. Any other text, a null password, or an
	 * exception returns false.
	 */
	public boolean authenticate(String password)
	{
		synchronized(m_processBuilder)
		{
			m_processBuilder.command("sudo", "-v");
			
			try
			{
				Process p = m_processBuilder.start();
				
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				PrintStream ps = new PrintStream(p.getOutputStream());
				
				char[] input = new char[100];
				int nChars = br.read(input, 0, 100);				
							
				if(nChars == -1)
				{
					//No output at all means sudo did not need a password.
					startListThread();
					return true;
				}
							
				String s = new String(input, 0, nChars);
				
				if(s.equals("Password:") == false)
				{
					//If the sudo password prompt wasn't shown, we can't continue. 
					p.destroy();
					return false;
				}
				
				if(null == password)
				{
					//If no password is supplied, lets assume authentication failed. 
					p.destroy();
					return false;
				}
				
				// println ends the entry with the platform line separator, which submits it to
				// sudo; flush pushes it through the PrintStream buffer.
				ps.println(password);
				ps.flush();

				//Skip bare line separators; end of output means the password was accepted.
				do
				{
					nChars = br.read(input, 0, 100);

					if(nChars == -1)
					{
						startListThread();
						return true;
					}
				}
				while(nChars == 1 && input[0] == lineSeperator);
				
				//Any other output means the password was rejected. 
				p.destroy();
				return false;
			}
			catch(Exception e)
			{
				return false;
			}
		}
	}
	
	public List<IActivatable> getSystemActivatables()
	{
		// Built once; later changes to the directory are not seen, and every caller gets the same
		// list object.
		if(m_activatables != null)
			return m_activatables;
		
		m_activatables = new ArrayList<IActivatable>();
		
		File launchDaemons = new File("/Library/LaunchDaemons");
		File [] avidPlists = launchDaemons.listFiles(new AvidNameFilter());

		for(int i = 0; i < avidPlists.length; ++i)
		{
			MacDaemon md = new MacDaemon(avidPlists[i]);
			m_activatables.add(md);
		}
		
		return m_activatables;
	}
	
	public void start(String plistName)
	{
		loadUnload("load", plistName);
	}
	
	public void stop(String plistName)
	{
		loadUnload("unload", plistName);
	}

	public boolean isLoaded(String label)
	{
		boolean rv = false;
		
		// Reads under the same lock the list thread holds while it clears and refills the set, so
		// a lookup never sees a half-built set.
		synchronized(m_processBuilder)
		{
			if(m_loaded.contains(label))
				rv = true;
		}
		
		return rv;
	}
	
	private DaemonControlManager()
	{
		m_processBuilder = new ProcessBuilder();
		// Plist names passed to launchctl resolve against this directory. Merging stderr into
		// stdout puts sudo's prompt on the stream that authenticate reads.
		m_processBuilder.directory(new File("/Library/LaunchDaemons"));	
		m_processBuilder.redirectErrorStream(true);
	}
	
	private void loadUnload(String cmd, String plist)
	{
		synchronized(m_processBuilder)
		{
			// The plist is a bare file name, resolved against the builder's working directory. The
			// command runs in the background and its output is never read.
			m_processBuilder.command("sudo", "launchctl", cmd, "-w", plist);
			
			try
			{
				m_processBuilder.start();
			}
			catch(Exception e)
			{
			}
		}
	}
	
	private void startListThread()
	{
		ListThread lt = new ListThread();
		lt.start();
	}
	
	//Periodically refreshes the set of loaded daemons from "launchctl list".
	private class ListThread extends Thread
	{
		@Override
		public void run()
		{
			while(true)
			{
				synchronized(m_processBuilder)
				{
					// Clearing and refilling happen inside one synchronized block, so isLoaded
					// sees either the old set or the complete new one.
					m_loaded.clear();
					
					m_processBuilder.command("sudo", "launchctl", "list");
	
					try
					{
						Process p = m_processBuilder.start();
						BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
	
						for(;;)
						{
							String line = br.readLine();
							
							if(null == line)
								break;
							
							// Only the label column (the last tab-separated column) is stored,
							// so a lookup by label matches it exactly.
							String[] cols = line.split("\t");
							String label = cols[cols.length - 1];
							if(label.startsWith("com.dratetro.interplay"))
								m_loaded.add(label);
						}						
					}
					catch(Exception e)
					{
					} 
				}
				
				try
				{
					// Sleeps outside the lock, so start, stop and isLoaded can run between
					// refreshes.
					sleep(LIST_INTERVAL);
				}
				catch(Exception e)
				{
				}
			}
		}
	}
	
	private static class AvidNameFilter implements FilenameFilter
	{
		public boolean accept(File dir, String name)
		{
			// Uses the same prefix the list thread checks on labels, limited to plist files.
			return name.startsWith("com.dratetro.interplay") && name.endsWith(".plist");
		}
	}
	
	public static void main(String [] args)
	{
		DaemonControlManager dcm = DaemonControlManager.getInstance();
		// Runs authentication with an empty password; if sudo prompts, an empty line is sent as
		// the answer.
		dcm.authenticate("");
	}


	/**
	 * Created eagerly when the class loads; the private constructor makes this the only instance.
	 */
	private static DaemonControlManager s_this = new DaemonControlManager();
	
	private ProcessBuilder m_processBuilder;
	private List<IActivatable> m_activatables;
	/**
	 * Raw set of label strings, guarded by the m_processBuilder lock.
	 */
	private HashSet m_loaded = new HashSet();
	
	/**
	 * Only the separator's first character is compared, so with '\n' a read that returns just that
	 * one character is skipped.
	 */
	private static final char lineSeperator = System.getProperty("line.separator").charAt(0);
	/**
	 * Milliseconds between list refreshes, here five seconds.
	 */
	private static final int LIST_INTERVAL = 5000;	
}
