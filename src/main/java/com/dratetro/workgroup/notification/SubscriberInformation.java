/*
 * Declares an empty public class that holds no state and defines no behavior.
 */
package com.dratetro.workgroup.notification;

public class SubscriberInformation {

}
