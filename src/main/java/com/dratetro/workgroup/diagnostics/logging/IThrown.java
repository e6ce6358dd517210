/*
 * Exception as a description, indexed stack frames, and the next exception through getIThrown.
 */
package com.dratetro.workgroup.diagnostics.logging;

public interface IThrown
{
	public String getDescription();

	public int getStackFrameCount();

	public String getClassName(int nStackFrame);

	public String getMethodName(int nStackFrame);

	public int getLineNumber(int nStackFrame);

	public IThrown getIThrown();
}
