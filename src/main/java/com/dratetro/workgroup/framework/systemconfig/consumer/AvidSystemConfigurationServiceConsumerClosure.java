/*
 * Declares an empty package-private class that has no fields, constructors or methods.
 */
package com.dratetro.workgroup.framework.systemconfig.consumer;

class AvidSystemConfigurationServiceConsumerClosure {}
