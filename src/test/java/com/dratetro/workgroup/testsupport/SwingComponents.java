package com.dratetro.workgroup.testsupport;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

/**
 * Finds the components of a window the Swing tests drive.
 */
public final class SwingComponents
{
	private SwingComponents()
	{
	}

	/**
	 * Searches depth first and includes nested containers but not root itself. Returns an empty
	 * list when nothing matches.
	 */
	public static <T extends Component> List<T> find(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	/**
	 * Returns the first button found in find's order. Throws AssertionError so a missing button
	 * fails the test.
	 */
	public static AbstractButton button(Container root, String text)
	{
		for (AbstractButton b : find(root, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}
}
