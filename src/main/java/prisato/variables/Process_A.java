package prisato.variables;

import prisato.util.ObjectCloner;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Process_A implements Serializable, Cloneable {
    public boolean asynchronous;
	// command
	public Properties cmd_properties;
	public String command;
	public List arguments;
	// destroy flag and other exit conditions
	public boolean destroy;
	public boolean destroyOnSignal;
	public boolean destroyOnTimeout;
	// directory
	public String directory;
	public Map environment;	// environment variables
	public String agentPool;	// agent pool
	// std/in/out/err
	public String stderr;
	public String stdin;
	public String stdout;
	public boolean append;	// append flag for stdout/err

	public Process_A() {
		// The command properties ignore case when looking up keys.
		cmd_properties=new CaseInsensitiveProperties();
		arguments=new LinkedList();
		destroy=false;
		destroyOnSignal=false;
		destroyOnTimeout=false;
		append=false;
	}

  /**
   * clone method
   * @return Object - the clone
   */
	public Object clone() throws CloneNotSupportedException {
		// environment and cmd_properties are copied so the clone can change them independently.
		// arguments is copied as well.
		Process_A clone = (Process_A) super.clone();
		clone.environment = (Map) ObjectCloner.cloneDeeply(this.environment);
		clone.arguments = (List) ObjectCloner.cloneDeeply(this.arguments);
		clone.cmd_properties = (CaseInsensitiveProperties) this.cmd_properties.clone();
		return clone;
	}	
}
