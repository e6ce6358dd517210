/*
 * Declares an empty public class in the setup package, with no members.
 */
package com.dratetro.workgroup.setup;

public class JVMSetup {
}
