/*
 * Declares nothing beyond IAsyncCommandable, giving the license service its own asynchronous type.
 */
package com.dratetro.workgroup.license.service.consumer;

import com.dratetro.workgroup.remoting.command.IAsyncCommandable;

public interface IAsyncLicenseService extends IAsyncCommandable
{
}
