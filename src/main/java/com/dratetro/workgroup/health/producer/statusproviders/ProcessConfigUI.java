/*
 * Swing panel for editing the CPU usage warning and critical limits stored in a configuration
 * object. reset() copies both stored values into the text fields. apply() parses both fields and
 * writes each value back only if it lies strictly between 0 and 100. Both methods use the
 * configuration object, which only the one-argument constructor sets.
 */
package com.dratetro.workgroup.health.producer.statusproviders;

import com.dratetro.workgroup.configuration.IConfigurationObject;
import com.dratetro.workgroup.configuration.IConfigurationUI;
import com.dratetro.workgroup.framework.ui.layout.ParagraphLayout;
import com.dratetro.workgroup.health.common.ConfigUtil;

import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ProcessConfigUI extends JPanel
  implements IConfigurationUI
{
  private static Logger s_logger = Logger.getLogger(ProcessConfigUI.class.getName());
  private IConfigurationObject m_configurationObject;
  private JLabel m_cpuUsageWarningLabel;
  private JTextField m_cpuUsageWarningTF;
  private JLabel m_cpuUsageCriticalLabel;
  private JTextField m_cpuUsageCriticalTF;

  public ProcessConfigUI()
  {
    initialize();
  }

  public ProcessConfigUI(IConfigurationObject co)
  {
    // The fields must exist before reset() writes into them.
    initialize();
    this.m_configurationObject = co;
    reset();
  }

  private void initialize()
  {
    this.m_cpuUsageWarningLabel = new JLabel();
    this.m_cpuUsageWarningTF = new JTextField();
    this.m_cpuUsageCriticalLabel = new JLabel();
    this.m_cpuUsageCriticalTF = new JTextField();

    setLayout(new ParagraphLayout());

    this.m_cpuUsageWarningLabel.setText("% CPU Usage (Warning)");
    add(this.m_cpuUsageWarningLabel, ParagraphLayout.NEW_PARAGRAPH);

    add(this.m_cpuUsageWarningTF, ParagraphLayout.STRETCH_H);

    this.m_cpuUsageCriticalLabel.setText("% CPU Usage (Critical)");
    add(this.m_cpuUsageCriticalLabel, ParagraphLayout.NEW_PARAGRAPH);

    add(this.m_cpuUsageCriticalTF, ParagraphLayout.STRETCH_H);
  }

  /**
   * && short-circuits: if the warning value is rejected, the critical value is neither checked nor
   * stored, and apply() returns false.
   */
  public boolean apply()
  {
    return (setCPUWarningLimit()) && (setCPUCriticalLimit());
  }

  public void reset()
  {
    ConfigUtil.setTextFieldWithFloatProperty(this.m_cpuUsageWarningTF, ProcessConstants.s_CPU_WARNING_KEY, this.m_configurationObject);
    ConfigUtil.setTextFieldWithFloatProperty(this.m_cpuUsageCriticalTF, ProcessConstants.s_CPU_CRITICAL_KEY, this.m_configurationObject);
  }

  /**
   * Example: "75" is stored and returns true, "0" or "100" is rejected by the exclusive range, and
   * "abc" throws NumberFormatException. The last two cases are logged and return false, leaving
   * the stored property unchanged.
   */
  private boolean setCPUWarningLimit()
  {
    boolean bRet = false;
    try {
      float value = Float.parseFloat(this.m_cpuUsageWarningTF.getText());
      if ((value > 0.0F) && (value < 100.0F)) {
        this.m_configurationObject.addProperty(ProcessConstants.s_CPU_WARNING_KEY, value);
        bRet = true;
      }
      else {
        s_logger.warning("Warning limit for % cpu usage not configured, as an invalid value was specified!");
      }
    }
    catch (NumberFormatException e) {
      s_logger.warning("Warning limit for % cpu usage not configured, as text field did not contain a float value!");
    }

    return bRet;
  }

  /**
   * Same parsing and exclusive 0–100 range as the warning limit, but stored under the critical
   * key.
   */
  private boolean setCPUCriticalLimit() {
    boolean bRet = false;
    try {
      float value = Float.parseFloat(this.m_cpuUsageCriticalTF.getText());
      if ((value > 0.0F) && (value < 100.0F)) {
        this.m_configurationObject.addProperty(ProcessConstants.s_CPU_CRITICAL_KEY, value);
        bRet = true;
      }
      else {
        s_logger.warning("Critical limit for % cpu usage not configured, as an invalid value was specified!");
      }
    }
    catch (NumberFormatException e) {
      s_logger.warning("Critical limit for % cpu usage not configured, as text field did not contain a float value!");
    }

    return bRet;
  }
}
