/*
 * Shows one month as a 7 by 7 grid of buttons, a row of weekday names over 42 day cells, with
 * buttons above it that step back or forward by a month or a year. Each step changes year or month
 * and calls setDates, which blanks the day cells and refills them from the first of that month.
 * Clicking a numbered cell builds a midnight Calendar for that day and passes it to the listener
 * from setListener, if one is set.
 */
package com.dratetro.workgroup.framework.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class DatePicker extends JPanel {


	public static abstract class Listener {
		public abstract void dateChosen(Calendar date);
	}

	private static final long serialVersionUID = 1L;
	private Listener listener = null;
	private final Calendar cal = Calendar.getInstance();
	private int year = cal.get(Calendar.YEAR);
	/**
	 * Not kept within 0 to 11; the lenient default Calendar rolls month -1 into December of the
	 * year before, in both setDates and displayDatePicked.
	 */
	private int month = cal.get(Calendar.MONTH);
	private JLabel dateLabel;
	/**
	 * Indexes 0 to 6 are the weekday header, 7 to 48 the day cells.
	 */
	JButton[] btn = new JButton[49];

	public DatePicker() {
		buildGUI();
		setDates();
	}

	private final void buildGUI() {
		setLayout(new BorderLayout());
		JPanel dateChooser = new JPanel(new GridLayout(1, 5));
		add(dateChooser, BorderLayout.NORTH);

		JButton toAdd = new JButton("<<");
		toAdd.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				year--;
				setDates();
			}
		});
		dateChooser.add(toAdd);
		toAdd = new JButton("<");
		toAdd.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				month--;
				setDates();
			}
		});
		dateChooser.add(toAdd);
		dateLabel = new JLabel("", SwingConstants.CENTER);

		dateChooser.add(dateLabel);

		toAdd = new JButton(">");
		toAdd.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				month++;
				setDates();
			}
		});
		dateChooser.add(toAdd);
		toAdd = new JButton(">>");
		toAdd.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				year++;
				setDates();
			}
		});
		dateChooser.add(toAdd);
		String[] header = { "Sun", "Mon", "Tue", "Wed", "Thur", "Fri", "Sat" };
		JPanel monthPanel = new JPanel(new GridLayout(7, 7));
		for (int x = 0; x < btn.length; x++) {
			int selection = x;
			btn[x] = new JButton();
			btn[x].setFocusPainted(false);
			if (x > 6) {
				// Header buttons get no listener, so clicking them does nothing.
				btn[x].addActionListener(new ActionListener() {
					public void actionPerformed(final ActionEvent ae) {
						displayDatePicked(btn[selection].getActionCommand());
					}
				});
			}
			if (x < 7) {
				btn[x].setText(header[x]);
			}
			monthPanel.add(btn[x]);
		}
		add(monthPanel, BorderLayout.CENTER);
	}

	private final void setDates() {
		final int x = 7;
		for (int index = x; index < btn.length; index++) {
			btn[index].setText("");
		}
		cal.set(year, month, 1);
		final int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		final int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		// first day button: after the header row, offset by the weekday of the 1st
		int y = x - 1;
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a 1st on Wednesday (4) starts
		// at index 10; a 31-day month starting Saturday ends at index 43.
		y += dayOfWeek;
		for (int day = 1; day <= daysInMonth; day++) {
			btn[y].setText("" + day);
			y++;
		}
		final SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
		// Formats the rolled calendar, so the label shows the real month and year.
		dateLabel.setText(sdf.format(cal.getTime()));
	}

	public final void setListener(Listener l) {
		this.listener = l;
	}

	private final void displayDatePicked(final String day) {
		// A button's action command falls back to its text, so blank cells give "" and are
		// ignored.
		if (!day.equals("")) {
			final Calendar cal = Calendar.getInstance();
			// Cleared separately because the six-argument set leaves milliseconds at the current
			// time.
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(year, month, Integer.parseInt(day), 0, 0, 0);
			if (null != listener) {
				listener.dateChosen(cal);
			}
		}
	}
}
