/*
 * Shows the services held in a Jini LookupCache as a single-selection Swing table with five text
 * columns: name, service ID, host, interfaces and codebase. The cache reports additions, removals
 * and changes to InternalServiceDiscoveryListener. That listener appends each event to the shared
 * queue m_queueSvcDiscEvents and, for the first event of a batch, schedules applyEvents on the
 * Swing event thread. applyEvents drains the queue into a map keyed by service ID, rebuilds the
 * row list from it and fires a full data change. A TableSorter wraps the model, so view rows must
 * be mapped back to model rows, and dispose must be called to detach the listener from the cache.
 */
package com.dratetro.workgroup.framework.ui.remoting;

import com.dratetro.workgroup.framework.util.CollectionsHelper;
import com.dratetro.workgroup.remoting.entry.HostName;

import java.awt.Component;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.jini.core.lookup.ServiceItem;
import net.jini.lookup.LookupCache;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.ServiceDiscoveryListener;
import net.jini.lookup.entry.Name;

class LookupCacheTable extends JTable
{
	/**
	 * Logger named after the package, used to report failures while queuing discovery events.
	 */
	private static final Logger s_logger = Logger.getLogger(LookupCacheTable.class.getPackage().getName());
	
	/** The LookupCacheTable subclasses JTableHeader in order to access createDefaultRenderer. */
	static class TableHeader extends JTableHeader
	{
		TableHeader(TableColumnModel cm) 
		{
			super(cm);
		}	
		
		/**
		 * @see javax.swing.table.JTableHeader#createDefaultRenderer()
		 */
		public TableCellRenderer createDefaultRenderer() 
		{
			// createDefaultRenderer is protected in JTableHeader, so the outer table could not
			// call it from another package; this public override lets initializeTable build one
			// header renderer per column.
			return super.createDefaultRenderer();
		}		
	}
	
	/** The LookupCacheTable uses a table model. */
	private final class InternalTableModel extends AbstractTableModel
	{
		/**
		 * Kept so dispose can remove from this same cache the listener the constructor added.
		 */
		private LookupCache					m_lookupCache		= null;
		private ServiceDiscoveryListener	m_svcDiscListener	= null;
		/**
		 * Current services keyed by service ID, so a repeated addition or a change for the same ID
		 * replaces one entry instead of adding a row; it is touched only inside applyEvents.
		 */
		private HashMap						m_mapSvcItems		= new HashMap();
		/**
		 * Row list read by the table, rebuilt from the map values after each batch, so row order
		 * follows HashMap iteration order rather than arrival order.
		 */
		private List						m_listSvcItems 		= new ArrayList();
		
		private InternalTableModel(LookupCache lookupCache)
		{
			m_lookupCache	 = lookupCache;
			m_svcDiscListener = new InternalServiceDiscoveryListener();
			// Events may arrive as soon as this listener is registered; they are only queued until
			// applyEvents runs on the event thread.
			m_lookupCache.addListener(m_svcDiscListener);
		}
		
		private void dispose()
		{
			// Nothing else removes the listener, so without this call the cache keeps feeding
			// events to a table that is no longer shown.
			m_lookupCache.removeListener(m_svcDiscListener);			
		}
		
		/**
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount() 
		{
			return COLUMNS.length;
		}
		
		/**
		 * @see javax.swing.table.TableModel#getColumnName(int)
		 */
		public String getColumnName(int columnIndex) 
		{
			// The column index must be 0 to 4; any other value throws
			// ArrayIndexOutOfBoundsException.
			return COLUMNS[columnIndex].getName();
		}	
		
		/**
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount() 
		{
			return m_listSvcItems.size();
		}
		
		/**
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public Object getValueAt(int rowIndex, int columnIndex) 
		{
			// A row outside the current list gives a blank cell instead of an exception.
			ServiceItem svcItem = getServiceItemAt(rowIndex);
			if(null == svcItem)
			{
				return null;
			}
			
			Object rv = null;
			switch(columnIndex)
			{
			////////////////////////////////////////////////////////////////////////
			case COL_NAME:	// Get the name of the service.
				// Takes the first Name entry found among the attribute sets; a service with no
				// Name attribute shows an empty cell.
				Collection nameCollection = 
					CollectionsHelper.findInstancesOf(
						Arrays.asList(svcItem.attributeSets),
						Name.class);
				if(0 < nameCollection.size()) 
				{
					rv = ((Name)nameCollection.toArray()[0]).name;
				}
				break;
			////////////////////////////////////////////////////////////////////////
			case COL_SVC_ID:	// Get the service' ID.
				rv = svcItem.serviceID;
				break;
			////////////////////////////////////////////////////////////////////////
			case COL_HOST:	// Get the name of the host.
				Collection hostNameCollection = 
					CollectionsHelper.findInstancesOf(
						Arrays.asList(svcItem.attributeSets),
						HostName.class);
				if(0 < hostNameCollection.size()) 
				{
					// Same rule as the name column, using the first HostName attribute's host name
					// field.
					rv = ((HostName)hostNameCollection.toArray()[0]).m_hostName;
				}
				break;
			////////////////////////////////////////////////////////////////////////
			case COL_INTERFACES:	// Get the service' interfaces.
				Object svc = svcItem.service;
				if(null != svc)
				{
					// getInterfaces lists only the interfaces the proxy's own class declares, not
					// those of its superclasses; Remote is skipped and each name is cut to its
					// simple name, so a proxy implementing java.rmi.Remote and com.example.Foo
					// shows just Foo.
					Class[] ifaces = svc.getClass().getInterfaces();
					StringBuffer sb = new StringBuffer();
					for(int i=0; i < ifaces.length; i++)
					{
						if(!ifaces[i].equals(Remote.class))
						{
							if(0 < sb.length())
							{
								sb.append(Messages.getString("LookupCacheTable.Column.Interfaces.Separator")); //$NON-NLS-1$
							}
							String clsName = ifaces[i].getName();
							sb.append(clsName.substring(clsName.lastIndexOf('.') + 1));
						}
					}
					rv = sb.toString();
				}
				break;
			////////////////////////////////////////////////////////////////////////
			case COL_CODEBASE:
				svc = svcItem.service;
				if(null != svc)
				{
					// Only a URLClassLoader exposes its URLs, so for any other loader the cell
					// stays empty; the URLs are joined in loader order with the localized
					// separator.
					ClassLoader cldr = svcItem.service.getClass().getClassLoader();
					if(cldr instanceof URLClassLoader) 
					{
						URLClassLoader urlCldr = (URLClassLoader)cldr;
						URL[] urls = urlCldr.getURLs();
						StringBuffer sb = new StringBuffer();
						for(int i = 0; i < urls.length; i++)
						{
							if(0 < sb.length())
							{
								sb.append(Messages.getString("LookupCacheTable.Column.Codebase.Separator")); //$NON-NLS-1$
							}
							String clsName = urls[i].toExternalForm();
							sb.append(clsName);
						}
						rv = sb.toString();
					}			
				}
				break;
			////////////////////////////////////////////////////////////////////////
			default:
				rv = null;
				break;
			}
			return rv;
		}
		
		private ServiceItem getServiceItemAt(int rowIndex)
		{
			ServiceItem svcItem = null;
			// The bounds check is against the list last built on the event thread; view rows must
			// first be converted with the sorter's modelIndex.
			if(0 <= rowIndex && rowIndex < m_listSvcItems.size())
			{
				svcItem = (ServiceItem)m_listSvcItems.get(rowIndex);
			}
			return svcItem;
		}
		
		String getColumnToolTip(int columnIndex)
		{
			return COLUMNS[columnIndex].getToolTip();
		}

		private void applyEvents()
		{
			// Holding the queue lock for the whole drain keeps listeners from appending mid-batch;
			// an event arriving meanwhile waits, then finds the queue empty and posts a fresh run.
			synchronized(m_queueSvcDiscEvents) {
				while(0 < m_queueSvcDiscEvents.size()) {
					ServiceDiscoveryEvent event = (ServiceDiscoveryEvent)m_queueSvcDiscEvents.removeFirst();
					
					ServiceItem preSvcItem 	= event.getPreEventServiceItem();
					ServiceItem postSvcItem = event.getPostEventServiceItem();
					// An event with no pre-event item is an addition and one with no post-event
					// item is a removal. A change with both items replaces the stored item, so
					// changed attributes are shown.
					if(null == preSvcItem) {
						m_mapSvcItems.put(postSvcItem.serviceID, postSvcItem);
					}
					else if(null == postSvcItem) {
						m_mapSvcItems.remove(preSvcItem.serviceID);
					}
					else {
						m_mapSvcItems.put(postSvcItem.serviceID, postSvcItem);
					}
				}
				
				// A new list replaces the old one, and fireTableDataChanged makes the sorter and
				// view reread every row.
				m_listSvcItems = new ArrayList(m_mapSvcItems.values());
				fireTableDataChanged();
			}		
		}
	}
	
	private final class InternalServiceDiscoveryListener implements ServiceDiscoveryListener
	{
		public void serviceAdded(ServiceDiscoveryEvent event) 
		{
			try {
				synchronized(m_queueSvcDiscEvents) {
					// All three callbacks do the same thing: enqueue under the lock, then schedule
					// a drain. Any Throwable is logged instead of being thrown back to the cache.
					m_queueSvcDiscEvents.addLast(event);
					dequeueLater();
				}
			}
			catch(Throwable th) {
				s_logger.log(Level.WARNING, "Exception in ServiceDiscoveryListener.serviceAdded.", th); //$NON-NLS-1$
			}
		}
		
		public void serviceRemoved(ServiceDiscoveryEvent event) 
		{
			try {
				synchronized(m_queueSvcDiscEvents) {
					m_queueSvcDiscEvents.addLast(event);
					dequeueLater();
				}
			}
			catch(Throwable th) {
				s_logger.log(Level.WARNING, "Exception in ServiceDiscoveryListener.serviceRemoved.", th); //$NON-NLS-1$
			}
		}
		
		public void serviceChanged(ServiceDiscoveryEvent event) 
		{
			try {
				synchronized(m_queueSvcDiscEvents) {
					m_queueSvcDiscEvents.addLast(event);
					dequeueLater();
				}
			}
			catch(Throwable th) {
				s_logger.log(Level.WARNING, "Exception in ServiceDiscoveryListener.serviceChanged.", th); //$NON-NLS-1$
			}
		}
		
		private void dequeueLater()
		{
			// A size of 1 means this is the first event since the last drain, so one applyEvents
			// is posted per batch and later events ride on that pending run; callers hold the
			// queue lock, which keeps this check consistent with the drain.
			if(1 == m_queueSvcDiscEvents.size()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						applyEvents();
					}
				});
			}			
		}
	}
	
	/**
	 * Header text, tooltip and value class for one column; entries in COLUMNS are addressed by the
	 * COL_ constants.
	 */
	private static class Column
	{
		private String m_name;
		private String m_toolTip;
		private Class  m_class;
		
		public Column(String name, String toolTip, Class cls)
		{
			m_name = name;
			m_toolTip = toolTip;
			m_class = cls;
		}
		
		public String getName()
		{
			return m_name;
		}
		
		public String getToolTip()
		{
			return m_toolTip;
		}
		
		public Class  getColumnClass()
		{
			return m_class;
		}
	}
	
	private InternalTableModel m_tableModel = null;
	/**
	 * Shared between the listener, which appends on whatever thread delivers cache events, and
	 * applyEvents, which empties it on the Swing thread; every access synchronizes on this list.
	 */
	private LinkedList m_queueSvcDiscEvents = new LinkedList();
	/**
	 * Sorting view over m_tableModel and the model actually set on the table, so selected row
	 * numbers are sorter indexes.
	 */
	private TableSorter m_tableSorter;

	/**
	 * LookupCacheTable constructor.
	 */
	public LookupCacheTable() 
	{
		// Without a cache no model is created, m_tableModel stays null and dispose does nothing.
		initialize();
	}
	
	public LookupCacheTable(LookupCache lookupCache) 
	{
		initialize();
		m_tableModel = new InternalTableModel(lookupCache);
		// The sorter must be installed before initializeTable, which reads the column model built
		// from it and the header made by createDefaultTableHeader.
		m_tableSorter = new TableSorter(m_tableModel);
		setModel(m_tableSorter);
		m_tableSorter.setTableHeader(getTableHeader());
		initializeTable();
	}
	
	public void dispose()
	{
		if(null != m_tableModel)
		{
			m_tableModel.dispose();
		}
	}
	
	public ServiceItem getSelectedServiceItem()
	{
		try
		{
			if (getSelectedRow() < 0) 
			{
				return null;
			}
			// Converts the selected view row to a model row through the sorter; any failure, such
			// as a table built without a cache, returns null.
			return m_tableModel.getServiceItemAt(m_tableSorter.modelIndex(getSelectedRow()));
		}
		catch(Throwable th)
		{
			return null;	
		}
	}
	
	/**
	 * Order must match the COL_ constants below, which getValueAt switches on.
	 */
	private static final Column[] COLUMNS =
		new Column[] 
		{
			new Column(Messages.getString("LookupCacheTable.Column.Name.Header"), 		// name
					Messages.getString("LookupCacheTable.Column.Name.Header.ToolTip"), 	// toolTip
					String.class), 														// class
			new Column(Messages.getString("LookupCacheTable.Column.ServiceID.Header"),	// name
					Messages.getString("LookupCacheTable.Column.ServiceID.Header.ToolTip"), 				// toolTip
					String.class),														// class
			new Column(Messages.getString("LookupCacheTable.Column.Host.Header"),	// name
					Messages.getString("LookupCacheTable.Column.Host.Header.ToolTip"), 				// toolTip
					String.class),														// class
			new Column(Messages.getString("LookupCacheTable.Column.Interfaces.Header"),	// name
					Messages.getString("LookupCacheTable.Column.Interfaces.Header.ToolTip"), 				// toolTip
					String.class),														// class
			new Column(Messages.getString("LookupCacheTable.Column.Codebase.Header"),	// name
					Messages.getString("LookupCacheTable.Column.Codebase.Header.ToolTip"), 				// toolTip
					String.class),														// class
		};
	
	private static final int COL_NAME			= 0;
	private static final int COL_SVC_ID			= 1;
	private static final int COL_HOST			= 2;
	private static final int COL_INTERFACES 	= 3;
	private static final int COL_CODEBASE		= 4;

	/**
	 * Initializes the new and empty LookupCacheTable.
	 */
	private final void initialize()
	{
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setSize(300, 200);
	}
	
	private final void initializeTable()
	{
		// The cast holds because createDefaultTableHeader always returns a TableHeader.
		TableHeader tableHeader = (TableHeader)getTableHeader();
		for(int i = 0; i < m_tableModel.getColumnCount(); i++)
		{
			TableColumn col = this.getColumnModel().getColumn(i);
			// Each column gets its own header renderer, and the component it returns for that
			// column's header receives the column's tooltip.
			TableCellRenderer rendH = tableHeader.createDefaultRenderer();
			col.setHeaderRenderer(rendH);
			Component compH = rendH.getTableCellRendererComponent(this, col.getHeaderValue(), false, false, 0, 0);
			if (compH instanceof JComponent)
			{
				((JComponent)compH).setToolTipText(m_tableModel.getColumnToolTip(i));
			}
		}		
	}
	/**
	 * This method initializes this.getTableHeader()
	 */
	protected JTableHeader createDefaultTableHeader()
	{
		// JTable calls this while it is being constructed, so getTableHeader returns a TableHeader
		// from then on.
		return new TableHeader(columnModel);
	}
	
	private void applyEvents()
	{
		// The listener, an inner class of the table, reaches the model's drain through this
		// delegate.
		m_tableModel.applyEvents();
	}
}
