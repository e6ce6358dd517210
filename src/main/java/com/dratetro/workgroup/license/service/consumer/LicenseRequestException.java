/*
 * Checked exception for license requests that could not be started, carrying only a message.
 */
package com.dratetro.workgroup.license.service.consumer;

public class LicenseRequestException extends Exception
{
  private static final long serialVersionUID = 1L;

  public LicenseRequestException( String message )
  {
    super( message );
  }
}
