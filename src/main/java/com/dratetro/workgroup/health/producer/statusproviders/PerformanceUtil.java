/*
 * Exposes process and performance-counter queries implemented natively, plus helpers that build
 * counter path strings. The constructor loads the framework native library and then calls
 * setRegistrySetting(). It must run before any native method can work, so each instance is usable
 * once built. main() is a sampling loop that logs the current process's CPU, memory and page-file
 * usage once a second.
 */
package com.dratetro.workgroup.health.producer.statusproviders;

import com.dratetro.workgroup.framework.impl.FrameworkNativeLibrary;

import java.util.logging.Logger;

public class PerformanceUtil
{
  private static final Logger s_logger = Logger.getLogger(PerformanceUtil.class.getName());

  public final native String getCurrentProcessName()
    throws Exception;

  public final native int getCurrentProcessID()
    throws Exception;

  public final native long getPerformanceCounterLong(String counterPath)
    throws Exception;

  public final native double getPerformanceCounterDouble(String counterPath)
    throws Exception;

  /**
   * Fills processInfo for the given process and returns whether that succeeded; main() logs only
   * when it returns true.
   */
  public final native boolean getProcessInformation(int processId, int interval, ProcessInformation processInfo);

  public final native int getNumProcessors();

  public final native int getPerformanceCounterInt(String counterPath)
    throws Exception;

  public final native long getPerfCounterSamplesLong(String counterPath)
    throws Exception;

  public final native int getPerfCounterSamplesInt(String counterPath)
    throws Exception;

  public final native double getPerfCounterSamplesDouble(String counterPath)
    throws Exception;

  public final native int setRegistrySetting();

  public PerformanceUtil()
  {
    FrameworkNativeLibrary.load();
    // The int result is ignored.
    setRegistrySetting();
  }

  /**
   * Example: object "Process" and counter "Handle Count" give \\.\Process\Handle Count.
   */
  public final String getCounterPath(String object, String counter) {
    return "\\\\.\\" + object + "\\" + counter;
  }

  /**
   * Example: adding instance "java" gives \\.\Process(java)\Handle Count.
   */
  public final String getCounterPath(String object, String instance, String counter) {
    return "\\\\.\\" + object + "(" + instance + ")\\" + counter;
  }

  public static void main(String[] args) {
    PerformanceUtil performanceUtil = new PerformanceUtil();
    try {
      String currentProcessName = performanceUtil.getCurrentProcessName();
      s_logger.info(currentProcessName);
      int pid = performanceUtil.getCurrentProcessID();
      ProcessInformation pInfo = new ProcessInformation();
      // Runs until an exception is thrown; that exception is logged and main returns.
      while (true) {
        if (performanceUtil.getProcessInformation(pid, 1, pInfo)) {
          s_logger.info("CPUUsage = " + pInfo.getCPUUsage());
          s_logger.info("MemUsage = " + pInfo.getMemUsage() + " K");
          s_logger.info("PageFileUsage = " + pInfo.getPageFileUsage() + " K");
        }
        s_logger.info("************");
        Thread.sleep(1000L);
      }
    }
    catch (Exception e)
    {
      s_logger.severe(e.toString());
    }
  }
}
