/*
 * Serializable bundle of a name, a configuration panel and the configuration object behind it.
 */
package com.dratetro.workgroup.configuration;

import java.io.Serializable;

import javax.swing.JPanel;

public interface IConfigurationFactory extends Serializable
{
    public JPanel getUI();
    public String getName();
    public IConfigurationObject getConfigurationObject();
}
