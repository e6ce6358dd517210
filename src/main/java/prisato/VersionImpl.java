package prisato;

import flux.Version;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VersionImpl implements Version {
	public static final String COMPONENT_NAME = "Flux";
	
	private static final String ANT_VERSION_MAJOR = "7";
	private static final String ANT_VERSION_MINOR = "7";
	private static final String ANT_VERSION_MAINTENANCE = "15";
	/**
	 * The three parts join with dots and then take the build suffix, so "7", "7" and "15" give
	 * "7.7.15" followed by that suffix. getVersionNumber returns this whole string.
	 */
	private static final String ANT_VERSION_COMPLETE = ANT_VERSION_MAJOR + "." + ANT_VERSION_MINOR + "." + ANT_VERSION_MAINTENANCE + "-build-2009-03-20";
	/**
	 * Must stay in "dd MMM yyyy" form with an English month name, because getReleaseDate parses it
	 * with that pattern under the US locale.
	 */
	private static final String ANT_RELEASE_DATE = "20 March 2009";
	private static final String ANT_COPYRIGHT = "Copyright 2000-2009 Example Vendor Ltd. All rights reserved.";
	
	/**
	 * Returns the copyright string for this Version. 
	 */
	public String getCopyright() {
		return ANT_COPYRIGHT;
	}

	/**
	 * Returns the major version number of this Version.
	 * 
	 * @see #getVersionNumber() 
	 */
	public int getMajorVersionNumber() {
		// Parsed on every call, so each part constant must stay a plain decimal integer or this
		// throws NumberFormatException.
		return Integer.parseInt(ANT_VERSION_MAJOR);
	}

	/**
	 * Returns the minor version number of this Version.
	 * 
	 * @see #getVersionNumber() 
	 */	
	public int getMinorVersionNumber() {
		return Integer.parseInt(ANT_VERSION_MINOR);
	}

	/**
	 * Returns the maintenance version number of this Version.
	 * 
	 * @see #getVersionNumber()
	 */	
	public int getMaintenanceVersionNumber() {
		return Integer.parseInt(ANT_VERSION_MAINTENANCE);
	}

	/**
	 * Returns the release date {@link Date} of this Version.
	 * 
	 * @see Date
	 * @see #getReleaseDateAsString()
	 */	
	public Date getReleaseDate() {
		// A new formatter is built per call, since SimpleDateFormat is not thread-safe. Locale.US
		// keeps month-name parsing independent of the default locale.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.US);
		Date theDate;
		try {
			theDate = dateFormatter.parse(ANT_RELEASE_DATE);
		} catch (ParseException e) {
			// the built-in release date constant is malformed
			throw new IllegalStateException(
			"An error occurred: \"" + ANT_RELEASE_DATE + "\" is formatted wrong. " +
			"This error should not occur. Please email this error, with the stack " +
			"trace, to \"support@vendor.example\". Thank you.");
		}
		return theDate;
	}

	/**
	 * Returns the release date as a {@link String} of this Version.
	 * 
	 * @see #getReleaseDate()
	 */	
	public String getReleaseDateAsString() {
		return ANT_RELEASE_DATE;
	}

	/**
	 * Returns the version number as a {@link String} of this Version.
	 * 
	 * @see #getMinorVersionNumber()
	 * @see #getMajorVersionNumber()
	 * @see #getMaintenanceVersionNumber()
	 */	
	public String getVersionNumber() {
		return ANT_VERSION_COMPLETE;
	}
	
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(getHeader());
		result.append(getFooter());
		return result.toString();
	}
	
	public String getFooter() {
		StringBuffer result = new StringBuffer();
		result.append("Example Vendor Ltd.\n");
		result.append("www.vendor.example\n");
		result.append("support@vendor.example\n");
		return result.toString();
	}
	
	public String getHeader() {
		StringBuffer result = new StringBuffer();
		// First header line is the component name, a space, then the full version string.
		result.append(COMPONENT_NAME + " " + getVersionNumber() + "\n");
		result.append(getCopyright() + "\n");
		result.append("\n");
		result.append("Released on " + getReleaseDateAsString() + ".\n");			
		result.append("\n");
		return result.toString();
	}
}
