/*
 * Carries a topic class as a public class-name string, resolving it back to a Class on first use
 * and caching it.
 */
package com.dratetro.workgroup.notification;

import net.jini.entry.AbstractEntry;

public class TopicEntry extends AbstractEntry{
	private static final long serialVersionUID = 256L; 
	private transient Class m_topicClass;
	public String m_className;
	public TopicEntry() { 
	}
	public Class getTopic() {
		if (m_topicClass == null) {
			try {
				m_topicClass = Class.forName(m_className);
			} catch (Exception e) {
				// Any failure to load the named class, including a null name, resolves to Object.
				m_topicClass = Object.class;
			}
		}
			
		return m_topicClass;
	}
		
	TopicEntry(Class topicClass) {
		m_topicClass = topicClass;
		m_className = topicClass.getName();
	}
}
