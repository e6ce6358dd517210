/*
 * Item names, configuration keys and default limits for CPU usage, handle count and thread count.
 * Each key is its item name plus a suffix, so s_CPU_WARNING_KEY is "% CPU Usage_Warning". Lo/Hi
 * defaults give the value range, and warning and critical defaults lie inside it. Example: CPU
 * runs 0–100 with warning 75 and critical 85.
 */
package com.dratetro.workgroup.health.producer.statusproviders;

public class ProcessConstants
{
  public static String PATH = "Performance";

  public static String s_CPU_ITEM_NAME = "% CPU Usage";
  public static String s_CPU_WARNING_KEY = s_CPU_ITEM_NAME + "_Warning";
  public static String s_CPU_CRITICAL_KEY = s_CPU_ITEM_NAME + "_Critical";
  public static String s_CPU_LO_KEY = s_CPU_ITEM_NAME + "_Lo";
  public static String s_CPU_HI_KEY = s_CPU_ITEM_NAME + "_Hi";
  public static float s_DEF_CPU_LO = 0.0F;
  public static float s_DEF_CPU_HI = 100.0F;
  public static float s_DEF_CPU_WARNING = 75.0F;
  public static float s_DEF_CPU_CRITICAL = 85.0F;

  /**
   * Handle defaults: range 0–25000, warning 15000, critical 20000.
   */
  public static String s_HANDLE_ITEM_NAME = "Handle Count";
  public static String s_HANDLE_WARNING_KEY = s_HANDLE_ITEM_NAME + "_Warning";
  public static String s_HANDLE_CRITICAL_KEY = s_HANDLE_ITEM_NAME + "_Critical";
  public static String s_HANDLE_LO_KEY = s_HANDLE_ITEM_NAME + "_Lo";
  public static String s_HANDLE_HI_KEY = s_HANDLE_ITEM_NAME + "_Hi";
  public static int s_DEF_HANDLE_LO = 0;
  public static int s_DEF_HANDLE_HI = 25000;
  public static int s_DEF_HANDLE_WARNING = 15000;
  public static int s_DEF_HANDLE_CRITICAL = 20000;

  /**
   * Thread defaults: range 0–4000, warning 2000, critical 3000.
   */
  public static String s_THREAD_ITEM_NAME = "Thread Count";
  public static String s_THREAD_WARNING_KEY = s_THREAD_ITEM_NAME + "_Warning";
  public static String s_THREAD_CRITICAL_KEY = s_THREAD_ITEM_NAME + "_Critical";
  public static String s_THREAD_LO_KEY = s_THREAD_ITEM_NAME + "_Lo";
  public static String s_THREAD_HI_KEY = s_THREAD_ITEM_NAME + "_Hi";
  public static int s_DEF_THREAD_LO = 0;
  public static int s_DEF_THREAD_HI = 4000;
  public static int s_DEF_THREAD_WARNING = 2000;
  public static int s_DEF_THREAD_CRITICAL = 3000;
}
