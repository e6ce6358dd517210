/*
 * Exposes a Throwable through IThrown. setThrowable records the throwable and its stack frames,
 * and builds one adapter for each cause in the chain, which getIThrown returns. The frame
 * accessors index the recorded array, so setThrowable must run first and every index must be below
 * getStackFrameCount.
 */
package com.dratetro.workgroup.diagnostics.logging;

/**
 * Adapts a java.lang.Throwable to IThrown
 */
class ThrowableAdapter implements IThrown {

    private Throwable m_throwable;
    private StackTraceElement[] m_astackTraceElements;
    private ThrowableAdapter m_cause;

    public ThrowableAdapter() {
    }

    public ThrowableAdapter(Throwable throwable) {
        m_throwable = throwable;
    }

    void setThrowable(Throwable throwable) {
        m_throwable = throwable;
        m_astackTraceElements = m_throwable.getStackTrace();
        if (m_throwable.getCause() != null) {
            m_cause = new ThrowableAdapter();
            // The recursion adds one adapter per cause and stops when getCause returns null.
            m_cause.setThrowable(m_throwable.getCause());
        }
        else {
            // Clearing the field stops a reused adapter from returning a cause chain left over
            // from an earlier throwable.
            m_cause = null;
        }
    }

    public String getDescription() {
        return m_throwable.toString();
    }

    public IThrown getIThrown() {
        return m_cause;
    }

    public String getClassName(int nFrameIdx) {
        return m_astackTraceElements[nFrameIdx].getClassName();
    }

    public int getLineNumber(int nFrameIdx) {
        return m_astackTraceElements[nFrameIdx].getLineNumber();
    }

    public String getMethodName(int nFrameIdx) {
        return m_astackTraceElements[nFrameIdx].getMethodName();
    }

    public int getStackFrameCount() {
        return m_astackTraceElements.length;
    }
}
