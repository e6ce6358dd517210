/*
 * Contract with an apply that returns a boolean and a reset with no result.
 */
package com.dratetro.workgroup.configuration;

public interface IConfigurationUI
{
    boolean apply();
    void reset();
}
