package flux;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

/**
    This interface is implemented by modules that
    run external processes.
*/

public interface ProcessAction extends Action
{
    /**
        Returns the agent pool that runs the process.
    */
    public java.lang.String getAgentPool();
    
    /**
        Provides the append to or overwrite capability
        of the output file.
        @return <CODE>true</CODE> if append mode.
    */
    public boolean isAppendToOutputFile();
    
    /**
        Returns a <CODE>List</CODE> of string
        arguments.
    */
    public List getArguments();

    /**
        Returns whether the command executes in the
        foreground or in the background.
    */
    public boolean getAsynchronous();
    
    /**
        Returns the process command.
    */
    public java.lang.String getCommand();
    
    /**
        Returns the command properties.
        @return A <CODE>Properties</CODE> map.
    */
    public Properties getCommandProperties();
 
    /**
        Determines whether the process is destroyed
        when an interrupt occurs.
        
        @return <CODE>true</CODE> if destroyed on interrupt.
    */
    public boolean getDestroyOnInterrupt();
    
    /**
        Determines whether the process is destroyed
        when a signal is raised.
        
        @return <CODE>true</CODE> if destroyed on signal.
    */
    public boolean getDestroyOnSignal();
    
    /**
        Determines whether the process is destroyed
        when the action times out.
        @return <CODE>true</CODE> if destroyed on timeout.
    */
    public boolean getDestroyOnTimeout();
    
    /**
        Returns a <CODE>Properties</CODE> map
        holding process environment variables.

        @return a <CODE>Properties</CODE> object mapping
                strings to string holding the environment.
    */
    public Properties getEnvironment();
    
    /**
        Returns the absolute or relative path
        to a file into which process error
        output will be written.
    */
    public java.lang.String getStderrFile();
    
    /**
        Returns the absolute or relative path
        to a file from which process input will be
        read.
    */
    public java.lang.String getStdinFile();
    
    /**
        Returns the absolute or relative path
        to a file into which process output will be
        written.
    */
    public java.lang.String getStdoutFile();
    
    /**
        Returns the working directory of the process.
        @return The working directory.
    */
    public java.lang.String getWorkingDirectory();
    
    /**
        Sets the agent pool that runs the process.
    */
    public void setAgentPool(java.lang.String agentPool);
    
    /**
        Sets the <CODE>appendToOutputFile</CODE> property
        @param append as <CODE>true</CODE> to append and
               <CODE>false</CODE> to overwrite.
    */
    public void setAppendToOutputFile(boolean append);
    
    /**
        Sets the process' runtime arguments.
        @param arguments Sets a <CODE>List</CODE> of argument strings.
    */
    public void setArguments(List arguments);

    /**
        Sets whether the command executes asynchronously.
        @param asynchronous <CODE>true</CODE> for asynchronous execution.
    */
    public void setAsynchronous(boolean asynchronous);

    /**
        Sets the <CODE>command</CODE> for the Process.
        @param command Sets the process command.
    */
    public void setCommand(java.lang.String command);
    
    /**
        Sets the <CODE>commandProperties</CODE> property.
        @param properties Sets the properties.
    */
    public void setCommandProperties(Properties properties);
    
    /**
        Sets the <CODE>destroyOnInterrupt</CODE> property.
        @param destroy as destroy if <CODE>true</CODE>.
    */
    public void setDestroyOnInterrupt(boolean destroy);
    
    /**
        Sets the <CODE>destroyOnSignal</CODE> property.
        @param destroy as destroy if true.
    */
    public void setDestroyOnSignal(boolean destroy);
    
    /**
        Sets the <CODE>destroyOnTimeout</CODE> property.
        @param destroy as destroy if <CODE>true</CODE>.
    */
    public void setDestroyOnTimeout(boolean destroy);
    
    /**
        Sets the process' environment properties.
        @param environment Sets the environment as a <CODE>Properties</CODE> object.
    */
    public void setEnvironment(Properties environment);
    
    /**
        Sets the absolute or relative path to the error
        output file.
        @param stderrFile Sets the stderr text file as a <CODE>String</CODE>.
    */
    public void setStderrFile(java.lang.String stderrFile);
    
    /**
        Sets the absolute or relative path to the
        input file.
        @param stdinFile The stdin text file as a <CODE>String</CODE>.
    */
    public void setStdinFile(java.lang.String stdinFile);
    
    /**
        Sets the absolute or relative path to the output
        file.
        @param stdoutFile Sets the stdout text file as a <CODE>String</CODE>.
    */
    public void setStdoutFile(java.lang.String stdoutFile);

    /**
        Sets the working directory of the process.
    */
    public void setWorkingDirectory(java.lang.String workingDirectory);

    /**
        Result of a process action: the result code and the
        process' standard error and output.
    */
    public class ProcessAction_Res
    implements Serializable, Cloneable
    {
        /**
         * Only result survives serialization. stderr and stdout are transient, so they arrive as
         * null on the receiving side.
         */
        public int result;
        public transient String stderr;
        public transient String stdout;

        /**
         * Renders just the result code. The captured output is not included.
         */
        public String toString() { return String.valueOf(result); }
        
        //Implement Cloneable.
        public Object clone() throws CloneNotSupportedException
        {
            return super.clone();
        }
    }   
    
    /**
     * Redeclares result, stderr and stdout, which hides the parent's fields. A reference typed as
     * ProcessAction_Res reads the parent's copies, not these.
     */
    public class ProcessActionResult 
        extends ProcessAction_Res
    {
        /**
         * These fields follow the same serialization rule as in the parent: result is kept, and
         * the transient output strings are dropped.
         */
        public int result;
        public transient String stderr;
        public transient String stdout;

        public String toString() { return String.valueOf(result); }

        /**
         * A shallow copy, so the clone shares the same output String references.
         */
        public Object clone() throws CloneNotSupportedException
        {
            return super.clone();
        }
    }
}
