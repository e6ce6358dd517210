/*
 * Package-private class that declares no members.
 */
package com.dratetro.workgroup.license.service.consumer;

class LicenseRenewalManagerClosure
{
}
