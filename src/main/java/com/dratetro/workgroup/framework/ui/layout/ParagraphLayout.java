package com.dratetro.workgroup.framework.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out a form as paragraphs: a component added with {@link #NEW_PARAGRAPH} (its label) starts
 * a new row in the label column, and the components added after it follow on the same row. A
 * component added with {@link #STRETCH_H} takes the width left in its row.
 */
public class ParagraphLayout implements LayoutManager2
{
	/** starts a new paragraph with this component in the label column */
	public static final Integer NEW_PARAGRAPH = Integer.valueOf(1);
	/** stretches this component over the width left in its row */
	public static final Integer STRETCH_H = Integer.valueOf(2);

	private static final int GAP = 5;

	private final Map<Component, Object> m_constraints = new HashMap<Component, Object>();

	public void addLayoutComponent(Component comp, Object constraints)
	{
		m_constraints.put(comp, constraints);
	}

	/**
	 * Name-only additions get no constraint, so such components continue the current row.
	 */
	public void addLayoutComponent(String name, Component comp)
	{
	}

	public void removeLayoutComponent(Component comp)
	{
		m_constraints.remove(comp);
	}

	/**
	 * @return the rows of visible components, each beginning with its paragraph's label
	 */
	private List<List<Component>> rows(Container parent)
	{
		List<List<Component>> rows = new ArrayList<List<Component>>();
		for (Component c : parent.getComponents())
		{
			if (!c.isVisible())
				continue;
			// The first visible component opens a row even without NEW_PARAGRAPH, so index 0 is
			// always the label. Hidden components are skipped, so a hidden label's followers join
			// the previous row.
			if (rows.isEmpty() || NEW_PARAGRAPH.equals(m_constraints.get(c)))
				rows.add(new ArrayList<Component>());
			rows.get(rows.size() - 1).add(c);
		}
		return rows;
	}

	private int labelWidth(List<List<Component>> rows)
	{
		int width = 0;
		for (List<Component> row : rows)
			width = Math.max(width, row.get(0).getPreferredSize().width);
		return width;
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		List<List<Component>> rows = rows(parent);
		int labelWidth = labelWidth(rows);
		int width = 0;
		int height = 0;
		for (List<Component> row : rows)
		{
			int rowWidth = labelWidth;
			int rowHeight = 0;
			for (int i = 0; i < row.size(); i++)
			{
				Dimension d = row.get(i).getPreferredSize();
				// The label's own width is replaced by labelWidth: a label column of 60 and a 100
				// wide field give 60+5+100=165, plus 2*GAP and the insets.
				if (i > 0)
					rowWidth += GAP + d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			width = Math.max(width, rowWidth);
			// GAP below every row plus GAP above the first: two rows 20 high give 2*(20+5)+5=55.
			height += rowHeight + GAP;
		}
		Insets insets = parent.getInsets();
		return new Dimension(width + 2 * GAP + insets.left + insets.right,
				height + GAP + insets.top + insets.bottom);
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return preferredLayoutSize(parent);
	}

	public Dimension maximumLayoutSize(Container target)
	{
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public void layoutContainer(Container parent)
	{
		Insets insets = parent.getInsets();
		List<List<Component>> rows = rows(parent);
		int labelWidth = labelWidth(rows);
		int right = parent.getWidth() - insets.right - GAP;
		int y = insets.top + GAP;
		for (List<Component> row : rows)
		{
			int rowHeight = 0;
			for (Component c : row)
				rowHeight = Math.max(rowHeight, c.getPreferredSize().height);
			int x = insets.left + GAP;
			for (int i = 0; i < row.size(); i++)
			{
				Component c = row.get(i);
				Dimension d = c.getPreferredSize();
				int width = i == 0 ? labelWidth : d.width;
				if (STRETCH_H.equals(m_constraints.get(c)))
					width = Math.max(d.width, right - x);
				// Centred vertically: a 20 high component in a 24 high row sits 2 below the row
				// top.
				c.setBounds(x, y + (rowHeight - d.height) / 2, width, d.height);
				x += width + GAP;
			}
			y += rowHeight + GAP;
		}
	}

	public float getLayoutAlignmentX(Container target)
	{
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target)
	{
		return 0.5f;
	}

	public void invalidateLayout(Container target)
	{
	}
}
