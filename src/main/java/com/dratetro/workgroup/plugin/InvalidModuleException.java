package com.dratetro.workgroup.plugin;

public class InvalidModuleException extends Exception {

  /**
   * Creates a new <code>InvalidModuleException</code> instance.
   */
  public InvalidModuleException() {
  }

  /**
   * Creates a new <code>InvalidModuleException</code> instance.
   *
   * @param msg a <code>String</code> value
   */
  public InvalidModuleException(final String msg) {
    super(msg);
  }

}
