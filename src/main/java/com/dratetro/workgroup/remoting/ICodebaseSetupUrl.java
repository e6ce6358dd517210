package com.dratetro.workgroup.remoting;

/** This interface allows a service implementation to choose the URL
 *  its codebase is served from.
 */
public interface ICodebaseSetupUrl {
    
    /**
     * Returns the URL the codebase is served from.
     */
    public String getServedCodebaseUrl();

}
