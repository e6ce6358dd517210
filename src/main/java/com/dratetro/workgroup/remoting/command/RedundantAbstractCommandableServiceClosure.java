/*
 * Declares an empty package-private class with no members.
 */
package com.dratetro.workgroup.remoting.command;

class RedundantAbstractCommandableServiceClosure { }
