/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dratetro.workgroup.notification;

class UDPSubscriberInformationClosure {}
