/*
 * Declares an empty package-private class with no members.
 */
package com.dratetro.workgroup.health.producer.statusproviders;

class DiscoveryStatusProviderClosure
{
}
