/*
 * Applies the look and feel at startup: a stored preference wins, and a fixed class name is tried
 * only when no preference node exists at all.
 */
package com.dratetro.workgroup.ui;

import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.ui.setting.LookAndFeelSetting;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

public class LookAndFeelSetup {
	private static final Logger s_logger = Logger.getLogger(LookAndFeelSetup.class.getPackage().getName());
	/**
	 * Created eagerly when the class loads, and the private constructor keeps it the only
	 * instance.
	 */
	private static final LookAndFeelSetup s_instance = new LookAndFeelSetup();
	private static final String AVID_PLAF_CLASS_NAME = "com.dratetro.plaf.AvidLookAndFeel";
	
	private LookAndFeelSetup() {
		/* Empty Body */
	}

	public static LookAndFeelSetup getInstance() {
		return s_instance;
	}

	public void install() throws PreferencesException {
		// An exception thrown here reaches the caller without the log entry below.
		LookAndFeelSetting.load();
		
		try {
			LookAndFeelSetting setting = LookAndFeelSetting.read();
			
			// Null means neither the user nor the system tree has the node.
			if (null == setting) {
				try {
					UIManager.setLookAndFeel(AVID_PLAF_CLASS_NAME);
				} catch (Exception e) {
					// Don't care. Fall back to default.
				}
			} else {
				setting.setAsDefault();
			}
		} catch (PreferencesException e) {
			s_logger.log(Level.FINE, "Could not set look and feel.", e);
			throw e;
		}
	}
}
