/*
 * Tracks, for one producer, which connections want which of its fixed topic classes and under
 * which filters, plus a sequence counter per topic and send counts per connection. A connection
 * must first be registered with addConnection before addInterest can attach filters to it for a
 * topic. Senders then pick target channels with getTopicConnectionMapSnapshot or isSendableTopic,
 * and record each write with rememberSentOne. removeInterest and dropConnection undo this, and
 * m_numInterested on the connection decides when the connection itself leaves the table.
 */
package com.dratetro.workgroup.notification;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Encapsulates the topics written by a single TCP Producer
 * @see NotificationFilter
 */
public class TCPProducerTopicTable {
	/**
	 * One connection's subscription to a single topic; the filter set drops equal duplicates, so
	 * addFilter returns false for a filter already present.
	 */
	private static class ConsumerInfo {
		private SocketChannel m_channel;
		private final Set<NotificationFilter> m_filters = new HashSet<>();

		private ConsumerInfo(SocketChannel channel) {
			m_channel = channel;
		}

		private SocketChannel getChannel() {
			return m_channel;
		}

		private boolean addFilter(NotificationFilter filter) {
			return m_filters.add(filter);
		}
	}

	/**
	 * Parallel arrays: the ID at index i belongs to the channel at index i.
	 */
	static class ArrayConnectionMap {
		String[] m_connectIDs;
		SocketChannel[] m_channels;
	}

	/**
	 * Per-topic state: a sequence counter starting at 0 and the subscribed connections keyed by
	 * connect ID.
	 */
	private static class TopicInfo {
		private long m_seqNo;

		private final Map< String, ConsumerInfo> m_mapConnectIDToConsumerInfo;
		
		private TopicInfo() {
			m_mapConnectIDToConsumerInfo = new HashMap< String, ConsumerInfo>();
			m_seqNo = 0;
		}

		private long incSeqNo() {
			m_seqNo = NotificationUtil.incrementSeqNo(m_seqNo);
			return m_seqNo;
		}
		
		private long getSeqNo() {
			return m_seqNo;
		}
	}
	
	/**
	 * Bytes are summed as a double, so the summaries print them with a decimal part, e.g. 120
	 * bytes shows as 120.0.
	 */
	private static class CountAndBytes {
		private int m_count = 0;
		private double m_bytes = 0;
		
		private void incrementCount() {
			m_count++;
		}

		private void addToBytes(long newBytes) {
			m_bytes += newBytes;
		}

		private int getCount() {
			return m_count;
		}

		private double getBytes() {
			return m_bytes;
		}
	}
	
	/**
	 * m_numInterested counts filters newly added for this connection across all topics;
	 * removeInterest drops the connection when it reaches zero.
	 */
	private static class ConnectionInfo {
		SocketChannel m_channel;
		int m_numInterested;
		Map<String, CountAndBytes> m_topicStringToCount = new HashMap<String, CountAndBytes>();
	}
	
	static final String NL = System.getProperty("line.separator");

	private final Map< Class, TopicInfo> m_mapTopicToTopicInfo;
	private final Map< String, ConnectionInfo> m_connectionTable;
	private final Logger m_logger = Logger.getLogger(getClass().getName());

	/**
	 * The topic set is fixed here; later calls for any other class get -1, null or a
	 * NotificationException.
	 */
	TCPProducerTopicTable(Class [] topics) {
		m_mapTopicToTopicInfo = new HashMap<Class, TopicInfo>(topics.length);
		for (int i = 0; i < topics.length ; i++) {
			m_mapTopicToTopicInfo.put(topics[i], new TopicInfo());
		}
		m_connectionTable = new HashMap<String, ConnectionInfo>();
	}
	
	/**
	 * Returns the current counter without changing it, or -1 for a topic not given to the
	 * constructor.
	 */
	long getSequenceNumber(Class topic, NotificationFilter filter) {
		long ret = -1;
		TopicInfo ti = m_mapTopicToTopicInfo.get(topic);
		if (ti != null) {
			ret = ti.getSeqNo();
		}
		
		return ret;
	}
	
	/**
	 * Returns the value held before the step, so the first call on a fresh topic returns 0.
	 */
	long getSequenceNumberPostIncrement(Class topic, NotificationFilter filter) {
		long ret = -1;
		TopicInfo ti = m_mapTopicToTopicInfo.get(topic);
		if (ti != null) {
			ret = ti.getSeqNo();
			ti.incSeqNo();
		}
		
		return ret;
	}
	
	/**
	 * Returns null for an unknown topic and empty arrays when nobody matches; a connection is
	 * included when any one of its filters accepts the given filter.
	 */
	ArrayConnectionMap getTopicConnectionMapSnapshot(Class topic, NotificationFilter filter) {
		ArrayConnectionMap ret = null;
		
		Map<String, ConsumerInfo> connMap = getTopicConnectionMap(topic);
		if (connMap != null) {
			ret = new ArrayConnectionMap();
			List<String> connectIDs = new ArrayList<>(connMap.size());
			List<SocketChannel> channels = new ArrayList<>(connMap.size());
			for(Map.Entry<String, ConsumerInfo> entry : connMap.entrySet()) {
				String connectID = entry.getKey();
				ConsumerInfo ci = entry.getValue();
				SocketChannel chan = ci.getChannel();
				boolean foundMatch = false;
				for (NotificationFilter subscribingFilter : ci.m_filters) {
					if (subscribingFilter.accepts(filter)) {
						foundMatch = true;
						break;
					}
				}
				if (foundMatch) {
					connectIDs.add(connectID);
					channels.add(chan);
				}
			}
			
			ret.m_connectIDs = connectIDs.toArray(new String[0]);
			ret.m_channels= channels.toArray(new SocketChannel[0]);
		}
		
		return ret;
	}
	
	/**
	 * True only when this connection is subscribed to the topic and at least one of its filters
	 * accepts the given filter.
	 */
	boolean isSendableTopic(String connectionID, Class<? extends AbstractNotification> topic, NotificationFilter filter) {
		Map<String, ConsumerInfo> connMap = getTopicConnectionMap(topic);
		if (connMap != null) {
			ConsumerInfo consumerInfo = connMap.get(connectionID);
			if (null != consumerInfo) {
				for (NotificationFilter subscribingFilter : consumerInfo.m_filters) {
					if (subscribingFilter.accepts(filter))
						return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Logs a summary for the connection, removes it from the connection table
	 * and purges it from all topics.
	 */
	void dropConnection(String connectID) {
		// The summary is built before removal because it reads the connection's counts from the
		// table.
		m_logger.info(getConnectionNotificationSummary(connectID, "Dropping producer-side connection.  Notifications summary for:" + connectID));
		m_connectionTable.remove(connectID);
		purgeConnectionFromTopics(connectID);
	}

	/**
	 * With a null title the connect ID is the heading; each topic then prints as
	 * "--name:count(bytes)", e.g. "--Alarm:3(120.0)".
	 */
	String getConnectionNotificationSummary(String connectID, String title) {
		ConnectionInfo connectionInfo = m_connectionTable.get(connectID);
		String titlePlus = (title == null) ? (connectID + NL) : (title + NL);
		// An unknown connection and one that has sent nothing give the same text, without a
		// trailing line separator.
		if ((connectionInfo == null) || (connectionInfo.m_topicStringToCount.entrySet().size() == 0)) {
			return titlePlus + "--NO NOTIFICATIONS SENT";
		}
		StringBuffer buf = new StringBuffer(titlePlus);
		for(Map.Entry<String, CountAndBytes> entry : connectionInfo.m_topicStringToCount.entrySet()) {
			buf.append("--" + entry.getKey() + ":" + entry.getValue().getCount() + "(" + entry.getValue().getBytes() + ")" + NL);
		}
		return buf.toString();
	}
	
	String getProducerNotificationSummary(String title) {
		StringBuffer buf = new StringBuffer(title + NL);
		if (m_connectionTable.keySet().size() == 0) {
			buf.append("No connections");
		} else {
			// Each connection section is headed by its own connect ID.
			for (String connectID : m_connectionTable.keySet()) {
				buf.append(getConnectionNotificationSummary(connectID, null));
			}
		}
		return buf.toString();
	}

	/**
	 * Counts are keyed by topic name; a send on an unregistered connection is logged and not
	 * counted, and the first send on a topic creates its counter.
	 */
	void rememberSentOne (String connectID, String topicName, int bytesWritten) {
		ConnectionInfo connectionInfo = m_connectionTable.get(connectID);
		if (connectionInfo == null) {
			m_logger.warning("ignoring attempt to send notification:" + topicName + " through invalid connection:" + connectID);
			return;
		}
		CountAndBytes cabSent = connectionInfo.m_topicStringToCount.get(topicName);
		if (cabSent == null) {
			cabSent = new CountAndBytes();
			connectionInfo.m_topicStringToCount.put(topicName, cabSent);
		}
		cabSent.incrementCount();
		cabSent.addToBytes(bytesWritten);
	}
	
	/**
	 * Replaces any record under the same ID, which resets its counts and interest counter but
	 * leaves topic subscriptions untouched.
	 */
	void addConnection(String connectID, SocketChannel channel) {
		ConnectionInfo connectionInfo = new ConnectionInfo();
		connectionInfo.m_channel = channel;
		connectionInfo.m_numInterested = 0;
		m_connectionTable.put(connectID, connectionInfo);
	}
	
	/**
	 * A copy, so the caller may drop connections while walking it.
	 */
	String[] getConnectIDs() {
		return m_connectionTable.keySet().toArray(new String[0]);
	}

	SocketChannel getConnectionChannel(String connectID) {
		SocketChannel ret = null;
		ConnectionInfo connectionInfo = m_connectionTable.get(connectID);
		if (connectionInfo != null) {
			ret = connectionInfo.m_channel;
		}
		
		return ret;
	}

	/**
	 * Both the topic and the connection must already be known, or a NotificationException is
	 * thrown.
	 */
	void addInterest(String connectID, Class topic, NotificationFilter filter) throws NotificationException {
		TopicInfo topicInfo = m_mapTopicToTopicInfo.get(topic);
		if (topicInfo == null) {
			throw new NotificationException("addInterest: Producer does not produce topic: " + topic);
		}
		ConnectionInfo connectionInfo = m_connectionTable.get(connectID);
		if (connectionInfo == null) {
			throw new NotificationException("addInterest: Connection not known to TCPProducerTopicTable:" + connectID);
		}
		Map<String, ConsumerInfo> connectMap = topicInfo.m_mapConnectIDToConsumerInfo;
		ConsumerInfo consumerInfo = connectMap.get(connectID);
		if (consumerInfo == null) {
			// The consumer record takes its channel from the connection record, so both hold the
			// same channel.
			consumerInfo = new ConsumerInfo(connectionInfo.m_channel);
			connectMap.put(connectID, consumerInfo);
		}
		
		// Only a newly added filter is counted, so repeating the same interest does not inflate
		// the counter that removeInterest decrements.
		if (consumerInfo.addFilter(filter)) {
			connectionInfo.m_numInterested++;
		}
}
	
	/**
	 * Returns the channel only when this removal took the connection's last interest and removed
	 * it from the table; otherwise null.
	 */
	SocketChannel removeInterest(String connectID, Class topic, NotificationFilter filter) throws NotificationException {
		SocketChannel channel = null;
		TopicInfo topicInfo = m_mapTopicToTopicInfo.get(topic);
		if (topicInfo == null) {
			throw new NotificationException("removeInterest: Producer does not produce topic: " + topic);
		}
		
		// An unknown connection is purged from all topics
		ConnectionInfo connectionInfo = m_connectionTable.get(connectID);
		if (connectionInfo == null) {
			purgeConnectionFromTopics(connectID);
			return null;
		}
		
		Map<String, ConsumerInfo> connectMap = topicInfo.m_mapConnectIDToConsumerInfo;
		
		ConsumerInfo consumerInfo = connectMap.get(connectID);
		if (consumerInfo == null) { 
			m_logger.warning("removeInterest: connection not delivering topic: " + topic);
			return null;
		} else {
			channel = consumerInfo.m_channel;
			// A filter that was never added leaves the counter as it is and is only logged.
			if (!consumerInfo.m_filters.remove(filter)) {
				m_logger.warning("removeInterest: connection not delivering topic: " + topic + " for filter: " + filter);
			} else {
				connectionInfo.m_numInterested--;
			}
			// An empty subscription is removed so that snapshots no longer list this connection
			// for the topic.
			if (consumerInfo.m_filters.isEmpty()) {
				connectMap.remove(connectID);
			}
			
			if (connectionInfo.m_numInterested == 0) {
				m_connectionTable.remove(connectID);
				return channel;
			} else {
				return null;
			}
		}

	}
	
	/**
	 * Removes the connection from every topic's subscriber map; the connection table is not
	 * touched here.
	 */
	private void purgeConnectionFromTopics(String connectID) {
		for (TopicInfo ti : m_mapTopicToTopicInfo.values()) {
			Map<String, ConsumerInfo> connectionMap = ti.m_mapConnectIDToConsumerInfo;
			connectionMap.remove(connectID);
		}
	}
	
	/**
	 * Returns the live map, not a copy, or null for an unknown topic.
	 */
	private Map<String, ConsumerInfo> getTopicConnectionMap(Class topic) {
		Map<String, ConsumerInfo> ret = null;
		TopicInfo ti = m_mapTopicToTopicInfo.get(topic);
		if (ti != null) {
			ret = ti.m_mapConnectIDToConsumerInfo;
		}
		
		return ret;
	}

}
