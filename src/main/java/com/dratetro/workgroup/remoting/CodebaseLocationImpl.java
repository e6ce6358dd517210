/*
 * Remote service that answers codebase URI requests by delegating to the setup object given at
 * construction.
 */
package com.dratetro.workgroup.remoting;

import java.rmi.RemoteException;

import net.jini.config.ConfigurationException;

public class CodebaseLocationImpl extends AbstractServiceImpl implements ICodebaseLocation
{
    public CodebaseLocationImpl(ICodebaseSetupUrl codebaseSetup) throws ConfigurationException
    {
        m_codebaseSetup = codebaseSetup;
    }

    public String getCodebaseUri() throws RemoteException
    {
        return m_codebaseSetup.getServedCodebaseUrl();
    }

    /**
     * Transient, so Java serialization skips it and a deserialized copy holds null.
     */
    private transient ICodebaseSetupUrl m_codebaseSetup;

}
