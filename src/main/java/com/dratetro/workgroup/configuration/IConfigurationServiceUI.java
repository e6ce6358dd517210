/*
 * Remote marker interface with no methods, implemented by ConfigurationServiceUI.
 */
package com.dratetro.workgroup.configuration;

import java.rmi.Remote;

public interface IConfigurationServiceUI extends Remote
{

}
