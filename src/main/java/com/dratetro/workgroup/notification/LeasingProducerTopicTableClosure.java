/*
 * Declares a package-private class with no fields, constructors or methods.
 */
package com.dratetro.workgroup.notification;

class LeasingProducerTopicTableClosure
{
}
