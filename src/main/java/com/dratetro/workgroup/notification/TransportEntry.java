package com.dratetro.workgroup.notification;

import net.jini.entry.AbstractEntry;

/**
 * Holds one transport type in a public field of a Jini entry, with the public no-argument
 * constructor entries need.
 */
public class TransportEntry extends AbstractEntry {
	private static final long serialVersionUID = 256L;
	public NotificationTransportType m_transport;
	public TransportEntry() {
	}
	TransportEntry(NotificationTransportType transport) {
		m_transport = transport;
	}
}
