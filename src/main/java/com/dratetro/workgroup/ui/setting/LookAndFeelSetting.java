/*
 * Keeps one look-and-feel class name in a preferences node. Reading looks in the user tree and
 * then the system tree, while writing goes to the user tree only. setAsDefault passes the name to
 * Swing's UIManager and turns each failure into a PreferencesException, so callers handle one
 * checked type.
 */
package com.dratetro.workgroup.ui.setting;

import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.prefs.PreferencesNodeFactory;
import com.dratetro.workgroup.prefs.PreferencesPath;
import com.dratetro.workgroup.prefs.PreferencesType;
import com.dratetro.workgroup.remoting.entry.AvidProductInfo;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class LookAndFeelSetting implements Cloneable {
	/**
	 * The path is built from this class's name, the manufacturer preference type and an
	 * AvidProductInfo made from two nulls.
	 */
	private static final PreferencesPath PATH = PreferencesPath.makePath(
			LookAndFeelSetting.class.getName(), PreferencesType.manufacturer, new AvidProductInfo(null, null));

	private static final String KEY_LOOK_AND_FEEL = "laf";
	
	private String m_lookAndFeelClassName = null;
	
	@Override // java.lang.Object
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen because the class implements Cloneable.
			throw new Error("Unexpected error.", e);
		}
	}
	
	@Override // java.lang.Object
	public boolean equals(Object o) {
		return (o instanceof LookAndFeelSetting) ? this.equals((LookAndFeelSetting)o) : false;
	}
	
	public boolean equals(LookAndFeelSetting that) {
		return (null != that) && (null == this.m_lookAndFeelClassName
				? null == that.m_lookAndFeelClassName
				: this.m_lookAndFeelClassName.equals(that.m_lookAndFeelClassName));
	}
	
	@Override // java.lang.Object
	public int hashCode() {
		// Hashing always throws, so instances cannot serve as keys in hash-based collections.
		throw new UnsupportedOperationException("mutable type");
	}

	@Override // java.lang.Object
	public String toString() {
		return this.getClass().getSimpleName() + "(" + this.m_lookAndFeelClassName + ")";
	}
	
	public static void load() throws PreferencesException {
		LookAndFeelSetting setting = LookAndFeelSetting.read();
		
		// When nothing is stored, a new setting with a null name is applied, and that changes
		// nothing.
		if (null == setting) {
			setting = new LookAndFeelSetting();
		}
		
		setting.setAsDefault();
	}
	
	public void setAsDefault() throws PreferencesException {
		// A null name leaves the current look and feel untouched.
		if (null != this.m_lookAndFeelClassName) {
			try {
				UIManager.setLookAndFeel(this.m_lookAndFeelClassName);
			} catch (ClassNotFoundException e) {
				throw new PreferencesException("Look and feel class not found.", e);
			} catch (InstantiationException e) {
				throw new PreferencesException("Look and feel class could not be instantiated.", e);
			} catch (IllegalAccessException e) {
				throw new PreferencesException("Look and feel class could not be accessed.", e);
			} catch (UnsupportedLookAndFeelException e) {
				throw new PreferencesException("This look and feel is not supported on this platform.", e);
			}
		}
	}
	
	public String getLookAndFeelClassName() throws PreferencesException {
		return this.m_lookAndFeelClassName;
	}
	
	public void setLookAndFeelClassName(String name) {
		this.m_lookAndFeelClassName = name;
	}
	
	public static LookAndFeelSetting read() throws PreferencesException {
		LookAndFeelSetting rv = null;
		Preferences node = null;

		// The user node shadows the system one, so when both exist the system value is never read,
		// even if the user node lacks the key.
		if (PreferencesNodeFactory.user().nodeExists(PATH)) {
			node = PreferencesNodeFactory.user().node(PATH);
		} else if (PreferencesNodeFactory.system().nodeExists(PATH)) {
			node = PreferencesNodeFactory.system().node(PATH);
		} else {
			node = null;
		}

		if (null != node) {
			rv = new LookAndFeelSetting();
			// The node can exist without the key, which yields a non-null setting whose name is
			// null.
			rv.m_lookAndFeelClassName = node.get(KEY_LOOK_AND_FEEL, null);
		}

		return rv;
	}

	public static void write(LookAndFeelSetting setting) throws  BackingStoreException, PreferencesException {
		if (null == setting) {
			throw new NullPointerException("setting");
		}

		Preferences node = PreferencesNodeFactory.user().node(PATH);
		// Preferences.put throws NullPointerException on a null value, so a setting whose name is
		// null cannot be written.
		node.put(KEY_LOOK_AND_FEEL, setting.m_lookAndFeelClassName);
		// flush pushes the change to the backing store before returning and throws
		// BackingStoreException if that fails.
		node.flush();
	}    
}
