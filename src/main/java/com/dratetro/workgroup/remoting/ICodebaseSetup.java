/*
 * Contract for installing a codebase and reporting its files and local annotation string.
 */
package com.dratetro.workgroup.remoting;

import java.io.File;
import java.io.IOException;

import net.jini.config.ConfigurationException;

public interface ICodebaseSetup {
    void install() throws ConfigurationException, IOException;
    
    File[] getFilesOnCodebase();

    String getLocalAnnotationString();
}
