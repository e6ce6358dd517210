/*
 * Shows, in a Swing table, each lookup locator that a Jini discovery manager has either discovered
 * or been told to expect. Each row has a status icon, an editable expected checkbox, the host and
 * port, and, when a registrar is known, its service ID and groups. The inner table model rebuilds
 * its rows by merging the facade's discovered and expected locator sets and matching them to the
 * manager's registrars, then swaps the new list in on the event thread under a shared lock. A
 * discovery listener, added in the constructor and removed by dispose, reruns that rebuild quietly
 * on each discovered or discarded event, while the constructor and refresh run it with error
 * dialogs. Ticking the checkbox writes the flag into per-group preference caches and then re-reads
 * it, so the table shows what was actually stored.
 */
package com.dratetro.workgroup.framework.ui.remoting;

import com.dratetro.workgroup.framework.ui.AlertFactory;
import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.remoting.DiscoveryManagerFacade;
import com.dratetro.workgroup.remoting.setting.GroupLocatorsSetting;
import com.dratetro.workgroup.remoting.setting.LookupLocatorSetting;

import java.awt.Component;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.DiscoveryManagement;

/**
 * Table listing the lookup locators known to a discovery manager, showing whether each
 * was discovered and whether it is expected.
 */
class DiscoveryManagerRegistrarsTable extends JTable {

	/**
	 * Logger named after the package rather than this class.
	 */
	private static final Logger s_logger = Logger.getLogger(DiscoveryManagerRegistrarsTable.class.getPackage().getName());

	/**
	 * Holds the two status icons, loaded from classpath resources and shared through s_resources
	 * by every table instance.
	 */
	private static final class InternalResources {

		private Icon m_iconDiscovered = null;
		private Icon m_iconDiscoveredNot = null;

		private InternalResources() {
			// Load the icons.
			m_iconDiscovered = new ImageIcon(DiscoveryManagerRegistrarsTable.class
					.getResource("/com/dratetro/workgroup/framework/ui/remoting/resources/Discovered.png"));
			m_iconDiscoveredNot = new ImageIcon(DiscoveryManagerRegistrarsTable.class
					.getResource("/com/dratetro/workgroup/framework/ui/remoting/resources/DiscoveredNot.png"));
		}
	}

	/**
	 * Created lazily by the first RegistrarTableModel; getValueAt reads its icons, so a model must
	 * exist before a status cell is rendered.
	 */
	private static InternalResources s_resources = null;

	/**
	 * Both callbacks do the same thing, a quiet full rebuild, and catch Throwable so a failure is
	 * only logged and never escapes into the discovery manager's event delivery.
	 */
	private class InternalDiscoveryListener implements DiscoveryListener {

		public void discovered(DiscoveryEvent discoveryEvent) {
			try {
				m_registrarTableModel.updateModel(false);
			} catch (Throwable e) {
				s_logger.log(Level.WARNING, "Problem while processing discovered event.", e);
			}
		}

		public void discarded(DiscoveryEvent discoveryEvent) {
			try {
				m_registrarTableModel.updateModel(false);
			} catch (Throwable e) {
				s_logger.log(Level.WARNING, "Problem while processing discarded event.", e);
			}
		}
	}

	/**
	 * Per-column header text, header tooltip and value class; the value class lets JTable pick its
	 * built-in icon renderer for column 0 and its checkbox renderer and editor for column 1.
	 */
	private static class Column {

		private String m_name;
		private String m_toolTip;
		private Class m_class;

		public Column(String name, String toolTip, Class cls) {
			m_name = name;
			m_toolTip = toolTip;
			m_class = cls;
		}

		public String getName() {
			return m_name;
		}

		public String getToolTip() {
			return m_toolTip;
		}

		public Class getColumnClass() {
			return m_class;
		}
	}

	/**
	 * Order must match COL_STATUS through COL_GROUPS, because the model indexes this array with
	 * those constants; the first two headers are empty and rely on their tooltips.
	 */
	private static final Column[] COLUMNS = {
			new Column("", Messages.getString("DiscoveryManagerRegistrarsTable.Column.Discovered.Header.ToolTip"),
					ImageIcon.class),
			new Column("", Messages.getString("DiscoveryManagerRegistrarsTable.Column.Expected.Header.ToolTip"),
					Boolean.class),
			new Column(Messages.getString("DiscoveryManagerRegistrarsTable.Column.Url.Header"),
					Messages.getString("DiscoveryManagerRegistrarsTable.Column.Url.Header.ToolTip"),
					String.class),
			new Column(Messages.getString("DiscoveryManagerRegistrarsTable.Column.ServiceID.Header"),
					Messages.getString("DiscoveryManagerRegistrarsTable.Column.ServiceID.Header.ToolTip"), String.class),
			new Column(Messages.getString("DiscoveryManagerRegistrarsTable.Column.Groups.Header"),
					Messages.getString("DiscoveryManagerRegistrarsTable.Column.Groups.Header.ToolTip"),
					String.class)
	};

	private static final int COL_STATUS = 0;
	private static final int COL_EXPECTED = 1;
	private static final int COL_URL = 2;
	private static final int COL_SVC_ID = 3;
	private static final int COL_GROUPS = 4;

	/**
	 * One table row; m_registrar stays null when no registrar's locator matched, and then the
	 * service ID and groups cells are blank.
	 */
	private static final class RowData {

		private LookupLocator m_locator;
		private boolean m_isExpected = false;
		private boolean m_isDiscovered = false;
		private ServiceRegistrar m_registrar = null;

		RowData(LookupLocator locator) {
			m_locator = locator;
		}
	}

	private class RegistrarTableModel extends AbstractTableModel {

		/**
		 * Icons are taken to fit within 18 by 18; the row height and the icon column width are
		 * derived from these values.
		 */
		static final int MAX_ICON_HEIGHT = 18;
		static final int MAX_ICON_WIDTH = 18;

		/**
		 * Replaced wholesale by updateModel rather than changed in place; m_mutex guards only this
		 * reference.
		 */
		private List m_listRows = new ArrayList();
		private DiscoveryManagement m_discMgr;
		private DiscoveryManagerFacade m_discMgrFacade;
		private final Object m_mutex = new Object();

		RegistrarTableModel(DiscoveryManagement discMgr) {
			m_discMgr = discMgr;
			m_discMgrFacade = new DiscoveryManagerFacade(discMgr);

			if (null == s_resources) {
				s_resources = new InternalResources();
			}
		}

		public List getRowData() {
			return m_listRows;
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		public Class getColumnClass(int columnIndex) {
			return COLUMNS[columnIndex].getColumnClass();
		}

		/**
		 * Read under m_mutex so the count comes from whichever list updateModel's swap last
		 * installed.
		 */
		public int getRowCount() {
			int size;
			synchronized (m_mutex) {
				size = m_listRows.size();
			}
			return size;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			Object rv = null;

			RowData rowData = null;
			synchronized (m_mutex) {
				// Only the lookup is locked; the row's fields are then read outside the lock.
				rowData = (RowData) m_listRows.get(rowIndex);
			}
			LookupLocator rowLocator = rowData.m_locator;

			switch (columnIndex) {
			case COL_STATUS: {
				// Get status icon.
				rv = (rowData.m_isDiscovered ? s_resources.m_iconDiscovered : s_resources.m_iconDiscoveredNot);
				break;
			}
			case COL_EXPECTED: {
				rv = new Boolean(rowData.m_isExpected);
				break;
			}
			case COL_URL: {
				// Host and port joined with a colon, e.g. host h and port 4160 give "h:4160".
				rv = rowLocator.getHost() + ":" + rowLocator.getPort(); // $NON-NLS-1$
				break;
			}
			case COL_SVC_ID: {
				if (null != rowData.m_registrar) {
					rv = rowData.m_registrar.getServiceID().toString();
				}
				break;
			}
			case COL_GROUPS: {
				if (null != rowData.m_registrar) {
					// Groups are joined with commas and no spaces, e.g. {"a", "b"} gives "a,b"; a
					// null array gives an empty string.
					try {
						StringBuilder sbGroups = new StringBuilder();
						String[] groups = rowData.m_registrar.getGroups();
						if (null != groups) {
							for (int i = 0; i < groups.length; ++i) {
								if (0 != i) {
									sbGroups.append(","); // $NON-NLS-1$
								}
								sbGroups.append(groups[i]);
							}
						}
						rv = sbGroups.toString();
					} catch (RemoteException e) {
						s_logger.log(Level.FINE, Messages.getString("DiscoveryManagerRegistrarsTable.Column.Groups.Error.Remote"), e); // $NON-NLS-1$
						// No groups shown for this registrar.
					}
				}
				break;
			}
			default: {
				rv = null;
			}
			}

			return rv;
		} // end getValueAt(.)

		/**
		 * Only the status and expected columns get cell tooltips; null for the others makes
		 * prepareRenderer leave the component's tooltip as it is.
		 */
		String getToolTipAt(int row, int col) {
			String rv = null;

			RowData rowData = null;
			synchronized (m_mutex) {
				rowData = (RowData) m_listRows.get(row);
			}

			switch (col) {
			case COL_STATUS: {
				// Get status tool tip.
				rv = (rowData.m_isDiscovered ? Messages
						.getString("DiscoveryManagerRegistrarsTable.Column.Discovered.Cell.ToolTip.Discovered") : Messages
						.getString("DiscoveryManagerRegistrarsTable.Column.Discovered.Cell.ToolTip.NotDiscovered"));
				break;
			}
			case COL_EXPECTED: {
				rv = (rowData.m_isExpected ? Messages.getString("DiscoveryManagerRegistrarsTable.Column.Expected.Cell.ToolTip.Expected") : Messages
						.getString("DiscoveryManagerRegistrarsTable.Column.Expected.Cell.ToolTip.NotExpected"));
				break;
			}
			default: {
				rv = null;
			}
			}

			return rv;
		} // end getToolTipAt(int,int)

		public String getColumnName(int columnIndex) {
			return COLUMNS[columnIndex].getName();
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// Only the expected checkbox can be changed by the user; setValueAt stores it.
			return COL_EXPECTED == col;
		}

		/**
		 * Values that are not Boolean, and every column but the expected one, are ignored.
		 */
		@Override
		public void setValueAt(Object value, int row, int col) {
			RowData rowData = null;
			synchronized (m_mutex) {
				rowData = (RowData) m_listRows.get(row);
			}

			switch (col) {
			case COL_EXPECTED: {
				if (value instanceof Boolean) {
					boolean isExpected = ((Boolean) value).booleanValue();
					try {
						// The flag is written once for each of the manager's groups that has a
						// system cache; groups without one are skipped, so with no cached group
						// nothing is stored.
						String[] groups = m_discMgrFacade.getGroups();
						if (null != groups) {
							for (String group : groups) {
								if (GroupLocatorsSetting.hasSystemCacheForGroup(group)) {
									// Get the system cache.
									Preferences groupNode = GroupLocatorsSetting.getSystemCacheForGroup(group);
									// Get the preference node for the locator.
									Preferences locatorNode = GroupLocatorsSetting.getLocatorSettingNode(groupNode,
											rowData.m_locator);
									// Now store whether it is expected.
									LookupLocatorSetting.setExpected(locatorNode, isExpected);
								}
							}
						}
					} catch (PreferencesException e) {
						// A failed write is reported, but the finally block still re-reads the
						// stored state.
						AlertFactory.showMessageDialog(DiscoveryManagerRegistrarsTable.this,
								(Messages.getString("DiscoveryManagerRegistrarsTable.Column.Expected.Set.Failed.Message")), // $NON-NLS-1$
								e, Messages
										.getString("DiscoveryManagerRegistrarsTable.Column.Expected.Set.Failed.Title"), // $NON-NLS-1$
								JOptionPane.OK_OPTION);
					} finally {
						// Explicitly set the value to be what the lower level preferences
						// now indicate.
						try {
							// Re-reads the expected set instead of trusting the click, so if
							// nothing was stored the checkbox flips back to its previous state.
							rowData.m_isExpected = m_discMgrFacade.getExpectedLocators().contains(rowData.m_locator);
							fireTableCellUpdated(row, col);
						} catch (PreferencesException e) {
							AlertFactory
									.showMessageDialog(
											DiscoveryManagerRegistrarsTable.this,
											(Messages.getString("DiscoveryManagerRegistrarsTable.Column.Expected.Get.Failed.Message")), // $NON-NLS-1$
											e,
											Messages.getString("DiscoveryManagerRegistrarsTable.Column.Expected.Get.Failed.Title"), // $NON-NLS-1$
											JOptionPane.OK_OPTION);
						}
					}
				}
				break;
			}
			default: {
				// Ignore.
			}
			}
		}

		String getColumnToolTip(int columnIndex) {
			return COLUMNS[columnIndex].getToolTip();
		}

		/**
		 * bNoisy true shows a dialog on a preferences failure; false, as the discovery listener
		 * passes, just leaves an empty table.
		 */
		void updateModel(boolean bNoisy) {
			try {
				// Get what Jini tells us.
				Set setDiscoveredLocators = m_discMgrFacade.getDiscoveredLocators();
				Set setExpectedLocators = m_discMgrFacade.getExpectedLocators();

				// Create a set of merged locators.
				Set setLocators = new HashSet(setDiscoveredLocators);
				// Union of both sets: discovered {A, B} and expected {B, C} give rows A
				// (discovered only), B (both) and C (expected only).
				setLocators.addAll(setExpectedLocators);

				// Create a map of the locators to the registrars.
				Map mapLocatorsToRegistrars = new HashMap();
				ServiceRegistrar[] registrars = m_discMgr.getRegistrars();
				for (int i = 0; i < registrars.length; ++i) {
					ServiceRegistrar registrar = registrars[i];
					try {
					// Registrars that cannot report their locator are left out of the map; their
					// row still appears if discovered, with blank service ID and groups.
					// Keyed by the plain locator, the form the facade's locator sets hold.
					LookupLocator locator = registrar.getLocator();
					// The host is lowercased for the key, so a registrar reporting "Host" on port
					// 4160 matches a set locator for "host" on 4160; if two registrars give the
					// same key the later one wins.
					mapLocatorsToRegistrars.put(new LookupLocator(locator.getHost().toLowerCase(), locator.getPort()), registrar);
					} catch (RemoteException e) {
						s_logger.log(Level.FINE, "Unable to get locator from registrar.", e); // $NON-NLS-1$
					}
				}

				// Now build the new row data:
				final List listRows = new ArrayList();
				// Rows follow HashSet iteration order, so they are unsorted and may reorder
				// between rebuilds.
				Iterator it = setLocators.iterator();
				while (it.hasNext()) {
					LookupLocator locator = (LookupLocator) it.next();
					RowData rowData = new RowData(locator);

					rowData.m_isDiscovered = setDiscoveredLocators.contains(locator);
					rowData.m_isExpected = setExpectedLocators.contains(locator);
					// null when no registrar in the map has this locator.
					rowData.m_registrar = (ServiceRegistrar) mapLocatorsToRegistrars.get(locator);

					listRows.add(rowData);
				}

				// The new list is built outside the lock and swapped in whole on the event thread, so
				// the table never reads a row count from one list and rows from another.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						synchronized (m_mutex) {
							m_listRows = listRows;
						}
						fireTableDataChanged();
					}
				});

			} // end try{} - updating the model rows
			catch (PreferencesException e) {
				// Cache an empty model, swapped in on the event thread as above.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						synchronized (m_mutex) {
							m_listRows = new ArrayList();
						}
						fireTableDataChanged();
					}
				});
				// If we're told to be noisy, let the user know the reading of the preferences
				// failed.
				if (bNoisy) {
					AlertFactory.showMessageDialog(DiscoveryManagerRegistrarsTable.this,
							(Messages.getString("DiscoveryManagerRegistrarsTable.Update.Failed.Message")), // $NON-NLS-1$
							e, (Messages.getString("DiscoveryManagerRegistrarsTable.Update.Failed.Title")), // $NON-NLS-1$
							JOptionPane.OK_OPTION);
				}
			}

		} // end updateModel(boolean)
	} // end class RegistrarTableModel

	/**
	 * Its only change makes createDefaultRenderer public, so initializeTableColumns can build a
	 * separate renderer for each column.
	 */
	static class TableHeader extends JTableHeader {

		TableHeader(TableColumnModel cm) {
			super(cm);
		}

		public TableCellRenderer createDefaultRenderer() {
			return super.createDefaultRenderer();
		}
	}

	/**
	 * These three stay null when the no-argument constructor is used.
	 */
	private DiscoveryManagement m_discMgr = null;
	private RegistrarTableModel m_registrarTableModel = null;
	private InternalDiscoveryListener m_discoveryListener = null;

	/**
	 * Builds a table with no discovery manager, model of its own or listener; dispose then does
	 * nothing.
	 */
	DiscoveryManagerRegistrarsTable() {
		initialize();
	}

	/**
	 * The model must be set before initializeTable sizes its columns, and the listener is added
	 * before the first noisy rebuild so a discovery arriving in between still triggers an update.
	 */
	DiscoveryManagerRegistrarsTable(DiscoveryManagement discMgr) {
		initialize();
		if (null != discMgr) {
			m_discMgr = discMgr;
			m_registrarTableModel = new RegistrarTableModel(m_discMgr);
			setModel(m_registrarTableModel);
			initializeTable();

			m_discoveryListener = new InternalDiscoveryListener();
			// Listen for discovery changes.
			discMgr.addDiscoveryListener(m_discoveryListener);

			m_registrarTableModel.updateModel(true);
		}
	}

	/**
	 * Detaches the listener so the discovery manager stops calling into this table; call when the
	 * table is discarded.
	 */
	public void dispose() {
		if (null != m_discMgr) {
			m_discMgr.removeDiscoveryListener(m_discoveryListener);
		}
	}

	/**
	 * Rebuilds with error dialogs on preference failure; the new rows appear later, on the event
	 * thread.
	 */
	public void refresh() {
		m_registrarTableModel.updateModel(true);
	}

	private final void initialize() {
		// Set multiple selections.
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setSize(300, 200);
	}

	private final void initializeTable() {
		initializeTableRows();
		initializeTableColumns();
	}

	private void initializeTableColumns() {
		// Define our desired cell widths.
		int iconColumnWidth = RegistrarTableModel.MAX_ICON_WIDTH + getIntercellSpacing().width + 4;
		int urlColumnWidth = 210;
		int svcIDColumnWidth = 240;
		int groupsColumnWidth = 169;

		// The cast holds because createDefaultTableHeader below always returns a TableHeader.
		TableHeader tableHeader = (TableHeader) getTableHeader();
		for (int i = 0; i < m_registrarTableModel.getColumnCount(); ++i) {
			TableColumn col = getColumnModel().getColumn(i);
			// Override the default renderer here so it renders the tool tips.
			TableCellRenderer rendH = tableHeader.createDefaultRenderer();
			col.setHeaderRenderer(rendH);
			// Rendering once here yields the header component whose tooltip and enabled state are
			// then set.
			Component compH = rendH.getTableCellRendererComponent(this, col.getHeaderValue(), false, false, 0, 0);
			if (compH instanceof JComponent) {
				((JComponent) compH).setToolTipText(m_registrarTableModel.getColumnToolTip(i));
			}

			switch (i) {
			case COL_STATUS: {
				col.setPreferredWidth(iconColumnWidth);
				break;
			}
			case COL_EXPECTED: {
				   // The column heading is shown disabled.
				   compH.setEnabled(false);

				col.setPreferredWidth(iconColumnWidth);
				break;
			}
			case COL_URL: {
				col.setPreferredWidth(urlColumnWidth);
				break;
			}
			case COL_SVC_ID: {
				col.setPreferredWidth(svcIDColumnWidth);
				break;
			}
			case COL_GROUPS: {
				col.setPreferredWidth(groupsColumnWidth);
				break;
			}
			default: {
				// Do nothing.
			}
			} // end switch( col) {...}

			TableColumn colStatus = getColumnModel().getColumn(COL_STATUS);
			colStatus.setPreferredWidth(iconColumnWidth);
			TableColumn colExpected = getColumnModel().getColumn(COL_EXPECTED);
			colExpected.setPreferredWidth(iconColumnWidth);

			// Columns keep the preferred widths set above instead of being stretched to the
			// table's width.
			setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			doLayout();
		}
	} // end initializeTableColumns()

	private void initializeTableRows() {
		int rowHeight = getRowHeight();
		int iconHeight = RegistrarTableModel.MAX_ICON_HEIGHT;
		// e.g. a row margin of 1 gives 18 + 1 + 2 = 21; a current height of 16 is raised to 21, a
		// larger one is kept.
		int iconRowHeight = (iconHeight + getRowMargin()) + 2;

		rowHeight = Math.max(rowHeight, iconRowHeight);

		// The new row height.
		setRowHeight(rowHeight);
	}

	// Use our own header class, whose default renderer is used for the column headers.
	protected JTableHeader createDefaultTableHeader() {
		// JTable calls this while it is constructed; columnModel is the inherited field.
		return new TableHeader(columnModel);
	}

	// Implement table cell tool tips.
	public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
		Component c = super.prepareRenderer(renderer, row, col);
		if (c instanceof JComponent) {
			JComponent jc = (JComponent) c;
			// The view row is passed straight to the model; no sorter is installed here, so view
			// and model rows match.
			String tooltip = m_registrarTableModel.getToolTipAt(row, col);
			if (null != tooltip) {
				jc.setToolTipText(tooltip);
			}
		}
		return c;
	}

	/**
	 * Returns registrars of the selected rows in selection order, skipping rows without one, so
	 * the array can be shorter than the selection or empty.
	 */
	public ServiceRegistrar[] getSelectedRegistrars() {
		List listSelReg = new ArrayList();

		// Get the selected row indices.
		int[] selRows = getSelectedRows();

		// Copy the row data.
		List listRows = new ArrayList(m_registrarTableModel.getRowData());
		// Go through the selected rows.
		for (int i = 0; i < selRows.length; ++i) {
			int selRow = selRows[i];
			// Indexes the copy taken above, so a list swapped in by updateModel during this loop
			// is not read.
			RowData rowData = (RowData) listRows.get(selRow);
			if (null != rowData.m_registrar) { // If we have a registrar.
				// Add it to the selection.
				listSelReg.add(rowData.m_registrar);
			}
		}
		// The sized array is filled directly, giving a ServiceRegistrar[] rather than Object[].
		return (ServiceRegistrar[]) listSelReg.toArray(new ServiceRegistrar[listSelReg
				.size()]);
	}
}
