package com.dratetro.workgroup.remoting.entry;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory that creates an instance of {@link AvidProductInfo} given a product name.
 * 
 * For the version field of the new AvidProductInfo object, it tries to read the
 * Implementation-Version attribute from the main section of the manifest of the jar
 * that contains the main class. If it fails, the version is set to the unknown version. 
 */
public class AvidProductInfoFactory {
	
	/**
	 * The logger is named after the package, so one logging setting covers every class in this
	 * package.
	 */
	private static final Logger s_logger = Logger.getLogger(AvidProductInfoFactory.class.getPackage().getName());
	
	/**
	 * Given any String object, this method will return a String object in which all 
	 * spaces have been converted to the characters "%20".
	 * 
	 * @param 	name is the String to be scanned for spaces			
	 * @return 	a copy of the original String in which all spaces are escaped. If
	 * 			no spaces existed then a reference to the original String is returned.
	 */
    public static String escapeSpaces(String name) {
        
    	if (name == null) {
            throw new IllegalArgumentException("name == null");
        }

        // The buffer is sized to the input length, but each space adds two extra characters, so it
        // may grow.
        StringBuffer buffer = new StringBuffer(name.length());
        // This stays true only while every character seen so far is a space, so an all-space or
        // empty name skips the trailing pass.
        boolean leadingSpace = true;
        boolean wasModified = false;

        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == ' ') {
                buffer.append("%20");
                wasModified = true;
            } else {
            	buffer.append(c);
                leadingSpace = false; // a set flag once the 1st non-' ' is found.
            }
        }

        // Trailing spaces were already turned into "%20" by the first loop, so the delete below
        // removes three characters per trailing space. For "a b " the buffer is "a%20b%20", the
        // delete takes off the last "%20" and then appends one "%20".
        if (!leadingSpace) { // handle tailing spaces
            int tailingSpaces = 0;
            for (int i = name.length() - 1; (i >= 0) && 
            	 (name.charAt(i) == ' '); i--) {
                tailingSpaces++;
            }
            // delete tailing spaces.
            buffer.delete(buffer.length() - tailingSpaces * 3, buffer.length());
            // add the right number of %20's
            for (int i = 0; i < tailingSpaces; i++) {
                wasModified = true;
                buffer.append("%20");
            }
        }
        // The original reference comes back unchanged when there are no spaces, so callers cannot
        // count on getting a new string.
        return wasModified ? buffer.toString() : name;
    }
    
	/**
	 * Cannot obtain a version, version will have this value.
	 */
	public static final String UNKNOWN_VERSION = "0";
	
	/**
	 * Default version message appended to all warning messages when a version string
	 * cannot be created.
	 */
	private static final String DEFAULT_VERSION_MSG = 
		" Version will be the default: " + UNKNOWN_VERSION + ".";

	/**
	 * Creates and returns an instance of {@link AvidProductInfo}. The version of the product
	 * is set to the same as the main entry point. If it cannot be determined it will
	 * be the default specified by {@link #UNKNOWN_VERSION};
	 * 
	 * @param	productName		the product's name
	 * @param	mainClass	   	the class that contains the main method which is used
	 * 							to extract the version string (from the manifest of the
	 * 							jar that contains it).
	 * @return	an instance of {@link AvidProductInfo} which is filled with the correct product
	 * 			name and version
	 */
	public AvidProductInfo create(String productName, Class mainClass) {
		
		// The name is checked before the try block, so a null name throws to the caller and never
		// falls back to the unknown version.
		if (null == productName) {
			throw new NullPointerException("productName");
		}
		
		AvidProductInfo rv;
		
		try {
	        // A null code source makes this throw, and the catch below then falls back to the
	        // unknown version.
	        URL jarFileURL = mainClass.getProtectionDomain().getCodeSource().getLocation();
	        
            // only the jar's URL is meaningful in this case:
            if (jarFileURL.getPath().endsWith(".jar")) {
            	s_logger.log(Level.INFO, "Seeking version in manifest of "+jarFileURL.toString()+".");

            	// Spaces are escaped first because URI rejects a raw space, as in a jar under
            	// "Program Files".
            	URI jarFileURI = new URI(escapeSpaces(jarFileURL.toString()));

        		s_logger.log(Level.FINE, "Trying to create JarFile object for FileURI "+jarFileURI.toString());
                // File(URI) needs a "file:" URI, so a jar loaded over the network throws and falls
                // back to the unknown version.
                JarFile jarFile = new JarFile(new File(jarFileURI));
            
                try {
                	s_logger.log(Level.FINE, "Trying to create AvidProductIfno object for JarFile");
                	// The returned info holds only strings, so the jar can be closed as soon as
                	// this call returns.
                	rv = create(productName, jarFile);
            	} finally {
            		/*
            		 * Close the jar file unconditionally
            		 */
            		try {jarFile.close();} catch(IOException e) {}
                }
            }
            else {
            	s_logger.log(Level.INFO,
            			"Cannot obtain version: main class is not in jar file." +
            			DEFAULT_VERSION_MSG);
            	rv = createWithUnknownVersion(productName);
            }	            
		} catch (Throwable t) {
			/*
			 * Catching all throwables on purpose, so that any failure falls back
			 * to the unknown version.
			 */
			 s_logger.log(Level.WARNING, "Cannot obtain version." + DEFAULT_VERSION_MSG, t);
			 rv = createWithUnknownVersion(productName);
		}
		
		return rv;
	}
	
	/**
	 * Creates an instance of {@link AvidProductInfo}. The version of the product is taken
	 * from the jar's manifest. If it cannot be determined it will be the default
	 * specified by {@link #UNKNOWN_VERSION}.
	 * 
	 * @param	productName		the product's name.
	 * @param	jarFile			the jarFile to extract the Implementation-Version from (from
	 * 							its manifest)
	 * @return	an instance of {@link AvidProductInfo} which is filled with the correct product
	 * 			name and version.
	 */
	public AvidProductInfo create(String productName, JarFile jarFile) {

		// A null jarFile is caught by the catch block below and gives the unknown version, but a
		// null name throws.
		if (null == productName) {
			throw new NullPointerException("productName");
		}
		
		AvidProductInfo rv;
		
		try {
             s_logger.fine("Getting Manifest for " + jarFile.getName());
			 Manifest manifest = jarFile.getManifest();
			 
			 if (null == manifest) {
				 s_logger.warning(
						 "Cannot obtain version: jar has no manifest." + DEFAULT_VERSION_MSG);
				 rv = createWithUnknownVersion(productName);
			 } else {
				 rv = create(productName, manifest);
			 }
		} catch (Throwable t) {
			/*
			 * Catching all throwables on purpose, so that any failure falls back
			 * to the unknown version.
			 */
			 s_logger.log(Level.WARNING, 
					 "Cannot obtain version from jar file's manifest." + DEFAULT_VERSION_MSG, t);
			 rv = createWithUnknownVersion(productName);
		}
		
		return rv;
	}
	
	/**
	 * Creates and returns an instance of {@link AvidProductInfo}. The version of the product
	 * is read from the manifest. If it cannot be determined it will
	 * be the default specified by {@link #UNKNOWN_VERSION};
	 * 
	 * @param	productName		the product's name
	 * @param	manifest	   	the manifest to extract the version string from 
	 * @return	an instance of {@link AvidProductInfo} which is filled with the correct product
	 * 			name and version
	 */
	AvidProductInfo create(String productName, Manifest manifest) { 
		
		// A null manifest throws inside the try block and gives the unknown version.
		AvidProductInfo rv;
		
		try {
			s_logger.log(Level.INFO,"Getting manifest attributes...");
			Attributes mainAttributes = manifest.getMainAttributes();
			String sVersionKey = Attributes.Name.IMPLEMENTATION_VERSION.toString();
			// A fresh key is built from the standard name, and attribute keys match without regard
			// to case.
			Attributes.Name versionKey = new Attributes.Name(sVersionKey);
			if (mainAttributes.containsKey(versionKey)) {
				// parse the version field
				String fullVersion = mainAttributes.getValue(versionKey);
				// The split is at the last dot: "9.0.9006.0" gives version "9.0.9006" and build
				// "0".
				int lastDot = fullVersion.lastIndexOf('.');
				String version, build;
				if (0 <= lastDot) {
					// has at least one dot: <version>.<build>
					build 	 = fullVersion.substring(lastDot + 1);
					// A leading dot such as ".5" gives build "5" and version UNKNOWN_VERSION,
					// since the part before it is empty.
					version = 0 < lastDot ? fullVersion.substring(0, lastDot) : UNKNOWN_VERSION;
				} else {
					// no dots: <version>
					version  = fullVersion;
					// With no dot the whole string is the version and there is no build, so
					// getFullVersion returns it as it is.
					build 	 = null;
				}
					
				// create the object
				rv = new AvidProductInfo(productName, version);

				// set the build, if found
				rv.m_build = build;
			}
			else {
				s_logger.log(Level.WARNING,
					"Cannot obtain version: manifest lacks attribute "+versionKey+"." +
					DEFAULT_VERSION_MSG);               		
				rv = createWithUnknownVersion(productName);
			}
		} catch (Throwable t) {
			/*
			 * Catching all throwables on purpose, so that any failure falls back
			 * to the unknown version.
			 */
			 s_logger.log(Level.WARNING, "Cannot obtain version from manifest." + DEFAULT_VERSION_MSG, t);
			 rv = createWithUnknownVersion(productName);
		}
		
		return rv;
	}
	
	/**
	 * Creates a {@link AvidProductInfo} with the unknown version 
	 * 
	 * @param	productName	the product name.
	 * @return	the new {@link AvidProductInfo} created with name & version.
	 */
	private AvidProductInfo createWithUnknownVersion(String productName) {
		// The result has version "0" and a null build, so getFullVersion returns "0".
		return new AvidProductInfo(productName, UNKNOWN_VERSION);
	}
}
