/*
 * Receives license request results, one token per callback invocation.
 */
package com.dratetro.workgroup.license.service.consumer;

import com.dratetro.workgroup.license.service.common.ILicenseToken;

public interface ILicenseRequestListener
{
	public abstract void callback( ILicenseToken licenseToken );
}
