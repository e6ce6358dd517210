/*
 * Static helpers that rebuild the URL and filename lists of a file trigger result from its URL
 * strings, and clone a result with those lists rebuilt. All methods synchronize on the class, and
 * a malformed URL string makes createdVariable throw.
 */
package prisato.file;

import flux.file.FileTrigger;

import prisato.util.ObjectCloner;

import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class FileResultUtil {

	public static synchronized void createdVariable(FileTrigger.FileTriggerResult result) throws Exception {
		
		result.url_object_matches.clear();
		for (Iterator iterator = result.url_string_matches.iterator(); iterator.hasNext();) {
			String s = (String) iterator.next();
			result.url_object_matches.add(new URL(s));
		}
		
		// Each filename is the text after the last slash, once one trailing slash is dropped:
		// "file:/in/a.txt" gives "a.txt" and "file:/in/sub/" gives "sub".
		result.filename_matches.clear();
		for (Iterator iterator = result.url_string_matches.iterator(); iterator.hasNext();) {
			String filename = (String) iterator.next();
			if ( filename.endsWith("/") ) {
				filename = filename.substring(0, filename.length() - 1);
			}
			if ( filename.indexOf("/") > -1 ) {
				filename = filename.substring(filename.lastIndexOf("/") + 1, filename.length());
			}
			result.filename_matches.add(filename);
		}
		
	}

	public static synchronized Object makeClone(FileTrigger.FileTriggerResult result) throws CloneNotSupportedException {

		FileTrigger.FileTriggerResult clone = (FileTrigger.FileTriggerResult) result.clone();
		// The clone gets its own copy of the URL string list before clone.createdVariable()
		// refills the derived lists; any failure there is rethrown as CloneNotSupportedException.
		clone.url_string_matches = (List) ObjectCloner.cloneByReflection(result.url_string_matches);
		try {
			clone.createdVariable();
		} catch (Exception e) {
			throw new CloneNotSupportedException(e.getMessage());
		}
		return clone;
	}

	public static synchronized void persistingVariable(FileTrigger.FileTriggerResult result) {
	}

}
