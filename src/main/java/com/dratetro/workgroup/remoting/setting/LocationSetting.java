package com.dratetro.workgroup.remoting.setting;

import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.prefs.PreferencesNodeFactory;
import com.dratetro.workgroup.prefs.PreferencesPath;
import com.dratetro.workgroup.prefs.PreferencesType;
import com.dratetro.workgroup.remoting.entry.AvidProductInfo;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import net.jini.lookup.entry.Location;

/**
 * Data object for getting or setting location information to registry or property files.
 */
public class LocationSetting
{
	/** Preferences path for location attribute */
    private static final PreferencesPath PATH = PreferencesPath.makePath(
    		"com/dratetro/workgroup/remoting/entry/location",
            PreferencesType.manufacturer, 
            new AvidProductInfo(null, null));

	/** Key for storing location building name */
    private static final String KEY_BUILDING = "building";
	
	/** Key for storing location floor name */
    private static final String KEY_FLOOR = "floor";

	/** Key for storing location room name */
    private static final String KEY_ROOM = "room";
    
	/** Cache of last read location */
    private static Location s_location = null;
    
    
	/** Private default constructor to prevent instantiation. */
    private LocationSetting()
    {
        assert false;
    }


	/**
	 * get the location preference from the registry or property file.
	 * 
	 * @return location preference
	 * @throws PreferencesException
	 */
    public static Location getLocation() throws PreferencesException
    {
        // The cache is filled only when non-null, so with no stored location every call re-reads;
        // it is cleared after write() so the next call re-reads.
        if(null == s_location)
        {
            s_location = read();
        }

        return s_location;
    }


	/**
	 * read location preference from the registry or property file.
	 * 
	 * @return location preference
	 * @throws PreferencesException 
	 */
    public static Location read() throws PreferencesException
    {
        Location rv = null;

        // When the node is absent this returns null rather than an empty Location.
        if(PreferencesNodeFactory.system().nodeExists(PATH))
        {
            Preferences node = PreferencesNodeFactory.system().node(PATH);

            rv = new Location();

            rv.building = node.get(KEY_BUILDING, null);
		    rv.floor = node.get(KEY_FLOOR, null);
		    rv.room = node.get(KEY_ROOM, null);
        }

        return rv;
    }


	/**
	 * write the location preference to the registry or property file.
	 * 
	 * @param location - Location attribute preference
	 * @throws BackingStoreException 
	 * @throws PreferencesException 
	 */
    public static void write(Location location) throws BackingStoreException, PreferencesException
    {
        if (null == location)
        {
            throw new NullPointerException("location");
        }

        // The node is created if it does not yet exist.
        Preferences node = PreferencesNodeFactory.system().node(PATH);

	    // Preferences.put throws NullPointerException on a null value, so an unset field removes
	    // its key instead.
	    putOrRemove(node, KEY_BUILDING, location.building);
	    putOrRemove(node, KEY_FLOOR, location.floor);
	    putOrRemove(node, KEY_ROOM, location.room);

        node.flush();

        s_location = null;
    }

    private static void putOrRemove(Preferences node, String key, String value)
    {
        if (null == value)
        {
            node.remove(key);
        }
        else
        {
            node.put(key, value);
        }
    }
}
