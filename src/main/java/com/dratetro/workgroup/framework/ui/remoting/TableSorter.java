package com.dratetro.workgroup.framework.ui.remoting;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another model sorted by one column. A click on a column
 * header sorts by that column, ascending; a second click on the same header sorts descending, and
 * a third shows the model's own order again.
 */
public class TableSorter extends AbstractTableModel
{
	private final TableModel m_model;
	private Integer[] m_viewToModel = null;
	private int m_sortColumn = -1;
	private boolean m_ascending = true;

	public TableSorter(TableModel model)
	{
		m_model = model;
		m_model.addTableModelListener(new TableModelListener()
		{
			public void tableChanged(TableModelEvent e)
			{
				// Unsorted view rows equal model rows, so the event is forwarded with only its
				// source changed.
				if (m_sortColumn < 0)
				{
					m_viewToModel = null;
					fireTableChanged(new TableModelEvent(TableSorter.this, e.getFirstRow(), e.getLastRow(),
							e.getColumn(), e.getType()));
				}
				else
				{
					// Rows may move anywhere once sorted: sort again and redraw them all.
					m_viewToModel = null;
					fireTableDataChanged();
				}
			}
		});
	}

	/**
	 * Sorts on clicks on the header's columns.
	 */
	public void setTableHeader(final JTableHeader tableHeader)
	{
		tableHeader.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				int viewColumn = tableHeader.columnAtPoint(e.getPoint());
				if (viewColumn < 0)
					return;
				// Uses the model column, so sorting follows a column the user has dragged
				// elsewhere.
				int column = tableHeader.getColumnModel().getColumn(viewColumn).getModelIndex();
				if (column != m_sortColumn)
				{
					m_sortColumn = column;
					m_ascending = true;
				}
				else if (m_ascending)
				{
					m_ascending = false;
				}
				else
				{
					m_sortColumn = -1;
				}
				// Dropped so the next row access sorts again by the new column and direction.
				m_viewToModel = null;
				fireTableDataChanged();
			}
		});
	}

	/**
	 * @param viewIndex a row as shown
	 * @return the row of the underlying model
	 */
	public int modelIndex(int viewIndex)
	{
		if (m_sortColumn < 0)
			return viewIndex;
		if (m_viewToModel == null)
		{
			// Built on first access after a change, sized by the model's row count at that time;
			// viewIndex must lie below it.
			m_viewToModel = new Integer[m_model.getRowCount()];
			for (int i = 0; i < m_viewToModel.length; i++)
				m_viewToModel[i] = Integer.valueOf(i);
			Arrays.sort(m_viewToModel, new Comparator<Integer>()
			{
				@SuppressWarnings("unchecked")
				public int compare(Integer a, Integer b)
				{
					Object va = m_model.getValueAt(a.intValue(), m_sortColumn);
					Object vb = m_model.getValueAt(b.intValue(), m_sortColumn);
					int rv;
					// Nulls sort first ascending and last descending, and two nulls compare equal.
					// compareTo is used only within one class; otherwise the toString texts are
					// compared.
					if (va == null || vb == null)
						rv = (va == null ? 0 : 1) - (vb == null ? 0 : 1);
					else if (va instanceof Comparable && va.getClass() == vb.getClass())
						rv = ((Comparable<Object>) va).compareTo(vb);
					else
						rv = va.toString().compareTo(vb.toString());
					// Arrays.sort on objects is stable, so equal values keep the model's order in
					// both directions.
					return m_ascending ? rv : -rv;
				}
			});
		}
		return m_viewToModel[viewIndex].intValue();
	}

	public int getRowCount()
	{
		return m_model.getRowCount();
	}

	public int getColumnCount()
	{
		return m_model.getColumnCount();
	}

	public String getColumnName(int column)
	{
		return m_model.getColumnName(column);
	}

	public Class<?> getColumnClass(int column)
	{
		return m_model.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column)
	{
		return m_model.isCellEditable(modelIndex(row), column);
	}

	public Object getValueAt(int row, int column)
	{
		return m_model.getValueAt(modelIndex(row), column);
	}

	public void setValueAt(Object value, int row, int column)
	{
		m_model.setValueAt(value, modelIndex(row), column);
	}
}
