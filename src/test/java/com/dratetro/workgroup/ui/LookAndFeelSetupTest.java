package com.dratetro.workgroup.ui;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.prefs.PreferencesNodeFactory;
import com.dratetro.workgroup.prefs.PreferencesPath;
import com.dratetro.workgroup.prefs.PreferencesType;
import com.dratetro.workgroup.remoting.entry.AvidProductInfo;
import com.dratetro.workgroup.ui.setting.LookAndFeelSetting;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LookAndFeelSetupTest
{
	@AfterEach
	void restore() throws Exception
	{
		// Removes the user preference node the setting is stored under, so no stored look and feel
		// carries over to the next test.
		PreferencesNodeFactory.user().node(PreferencesPath.makePath(LookAndFeelSetting.class.getName(),
				PreferencesType.manufacturer, new AvidProductInfo(null, null))).removeNode();
		// Metal is put back so later Swing code does not run under Nimbus.
		UIManager.setLookAndFeel(new MetalLookAndFeel());
	}

	@Test
	void storedLookAndFeelIsInstalled() throws Exception
	{
		LookAndFeelSetting setting = new LookAndFeelSetting();
		setting.setLookAndFeelClassName(NimbusLookAndFeel.class.getName());
		LookAndFeelSetting.write(setting);
		// Checks that writing and then reading the setting gives an equal setting.
		assertEquals(setting, LookAndFeelSetting.read());

		LookAndFeelSetup.getInstance().install();
		assertTrue(UIManager.getLookAndFeel() instanceof NimbusLookAndFeel);

		setting.setLookAndFeelClassName("com.example.NoSuchLookAndFeel");
		LookAndFeelSetting.write(setting);
		// An unknown class name makes install fail with a PreferencesException that wraps
		// ClassNotFoundException.
		PreferencesException e = assertThrows(PreferencesException.class, () -> LookAndFeelSetup.getInstance().install());
		assertTrue(e.getCause() instanceof ClassNotFoundException);
	}
}
