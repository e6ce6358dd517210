package com.dratetro.workgroup.health.common;

import java.io.Serializable;

/**
 * This marker class is to indicate that the full health status has been delivered when sending
 * objects. e.g. when we are sending full status tree across, we may use this to indicate
 * that we are guaranteeing that we have indeed received all we wanted to.
 */
public class CompleteMarker implements Serializable
{
	/** Serializable ID **/
	private static final long serialVersionUID = 256L;

}
