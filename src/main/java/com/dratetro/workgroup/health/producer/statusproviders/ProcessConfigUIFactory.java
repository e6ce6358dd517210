/*
 * Hands a configuration object and provider id to the configuration framework. getUI() builds a
 * new ProcessConfigUI for that object on each call, under the fixed name "Performance".
 */
package com.dratetro.workgroup.health.producer.statusproviders;

import com.dratetro.workgroup.configuration.IConfigurationObject;
import com.dratetro.workgroup.configuration.IIdentifiableConfigurationFactory;

import javax.swing.JPanel;

public class ProcessConfigUIFactory
  implements IIdentifiableConfigurationFactory
{
  private IConfigurationObject m_configurationObject;
  private String m_statusProviderID;

  public ProcessConfigUIFactory(IConfigurationObject co, String providerID)
  {
    this.m_configurationObject = co;
    this.m_statusProviderID = providerID;
  }

  public JPanel getUI() {
    return new ProcessConfigUI(this.m_configurationObject);
  }

  public String getName()
  {
    return "Performance";
  }

  public IConfigurationObject getConfigurationObject() {
    return this.m_configurationObject;
  }

  public String getID()
  {
    return this.m_statusProviderID;
  }
}
