/*
 * Wraps an exception as an IllegalStateException that carries its message. Each printStackTrace
 * form prints the wrapped trace first, then its own.
 */
package prisato;

import java.io.PrintStream;
import java.io.PrintWriter;

public class NestedIllegalStateException
extends IllegalStateException
{

	private Exception nested;

	public void printStackTrace(){
		nested.printStackTrace();
		super.printStackTrace();
	}
	
	public void printStackTrace(PrintStream s){
		nested.printStackTrace(s);
		super.printStackTrace(s);
	}
	
	public void printStackTrace(PrintWriter s){
		nested.printStackTrace(s);
		super.printStackTrace(s);
	}
	
	/**
	 * e must not be null, since its message is read immediately.
	 */
	public NestedIllegalStateException(Exception e){
		super(e.getMessage());
		nested = e;
	}
}
