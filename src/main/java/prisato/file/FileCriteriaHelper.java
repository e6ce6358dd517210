package prisato.file;

import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.Renamer;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.dev.file.FileCriteriaDev;
import prisato.dev.file.FileSystemDev;
import prisato.dev.file.HostFile;
import prisato.logging.AbstractLogger;
import prisato.logging.messages.action.FileMessages;
import prisato.variables.file.Unc_Host;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Set;

/**
 * Helper class for FileCriteria related attributes.
 *
 */
public class FileCriteriaHelper {

	/**
	 * Check whether file pattern ends with a file separator.
	 * 
	 * @param filePattern
	 * @return true if a given file pattern ends with a file
	 * separator, false otherwise
	 */
	public static boolean isEndedWithSlash(String filePattern) {
		// Either slash counts, whatever the host separator is. A null pattern throws
		// NullPointerException.
		if (filePattern.endsWith("/") || filePattern.endsWith("\\")) {
			return true;
		}
		return false;
	}

	/**
	 * Changes all slashes in the given string to the local file separator.
	 * 
	 * @param filename
	 *            a string to be changed to the file separator
	 * @return the result string with the changed slashes, or null if the
	 *         given string is null
	 */
	public static String changeSlashToFileSeparator(String filename) {
		if (filename == null)
			return filename;
		final char UNIX_SLASH = '/';
		final char DOS_SLASH = '\\';
		final char curFileSeparator = File.separatorChar;

		// Only '/' and '\' hosts are handled; with any other separator the name is returned
		// unchanged. On Windows, "a/b\c" becomes "a\b\c".
		if (curFileSeparator == DOS_SLASH)
			filename = filename.replace(UNIX_SLASH, DOS_SLASH);
		else if (curFileSeparator == UNIX_SLASH)
			filename = filename.replace(DOS_SLASH, UNIX_SLASH);
		return filename;
	}

	/**
	 * Determines whether a file pattern is specified in UNIX or DOS style.
	 * 
	 * @param filePattern
	 * @return "/" if the filePattern contains "/", otherwise "\" if the
	 * filePattern contains "\", otherwise null
	 */
	public static String determineSlash(String filePattern) {
		// A forward slash wins when both kinds occur: "C:\dir/x" gives "/".
		if (-1 < filePattern.lastIndexOf("/"))
			return "/";
		if (-1 < filePattern.lastIndexOf("\\"))
			return "\\";
		// no slash found
		return null;
	}

	/**
	 * Check whether filename pattern starts with a file separator.
	 * 
	 * @param filePattern
	 * @return true if a given file pattern starts with a file separator, false
	 * otherwise
	 */
	public static boolean isStartedWithSlash(String filePattern) {
		if (filePattern.startsWith("/") || filePattern.startsWith("\\")) {
			return true;
		}
		return false;
	}

	/**
	 * @param filePattern
	 * @return true if a given file pattern starts with two consecutive
	 * back-slashes, false otherwise.
	 */
	public static boolean isUNCPath(String filePattern) {
		// "\\server\share" gives true. A single leading backslash gives false.
		if (filePattern.startsWith("\\\\")) {
			return true;
		}
		return false;
	}

	/**
	 * Append file separator at the end of a file pattern if it doesn't already.
	 * 
	 * @param filePattern
	 * @return the file pattern ending with a slash
	 */
	public static String appendSlash(String filePattern, String seperator) {
		// appendSlash("dir", "/") gives "dir/". "dir\" is returned unchanged even with "/" as
		// separator, since either slash counts as an ending.
		if (!isEndedWithSlash(filePattern)) {
			StringBuffer sb = new StringBuffer(filePattern);
			sb.append(seperator);
			return sb.toString();
		} else {
			return filePattern;
		}
	}

	/**
	 * If the baseDirectory is prepended to the baseDirFileName and we want to
	 * return the original values.
	 * 
	 * @param baseDirectory
	 * @param pathToBeProcessed
	 * @return pathToBeProcessed
	 */
	public static String removeAbsolutePrefix(String baseDirectory,
			String pathToBeProcessed) {
		// A plain text prefix match. With base "/base/", "/base/a.txt" gives "a.txt". A path
		// without the prefix is returned as is.
		if (pathToBeProcessed.startsWith(baseDirectory)) {
			pathToBeProcessed = pathToBeProcessed.substring(baseDirectory
					.length());
		}
		return pathToBeProcessed;
	}

	public static String removeFileProtocolPrefix(String fileOrJustFile) {
		if (fileOrJustFile.length() > 7
				&& fileOrJustFile.substring(0, 7).equalsIgnoreCase("file://")) {
			return new File(fileOrJustFile.substring(7)).getAbsolutePath();
		}
		return fileOrJustFile;
	}

	/**
	 * Removes a slash if the filename starts with a slash.
	 * 
	 * @param fileName
	 */
	public static String removeBeginningSlash(String fileName) {
		// Only one character is removed: "//x" gives "/x".
		if (isStartedWithSlash(fileName)) {
			return fileName.substring(1);
		} else {
			return fileName;
		}
	}

	/**
	 * Copy a file.
	 * 
	 * @param sourceFile
	 * @param destFile
	 * @param flowContext
	 * @throws FileActionException
	 */
	public static void copyLocalFile(String sourceFile, String destFile,
			FlowContext flowContext) throws FileActionException {

		FileInputStream fis = null;
		BufferedInputStream bis = null;

		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		int data;

		try {
			fis = new FileInputStream(sourceFile);
			bis = new BufferedInputStream(fis);

			fos = new FileOutputStream(destFile);
			bos = new BufferedOutputStream(fos);

			// read returns -1 only at end of stream. Each pass writes exactly the count read, so a
			// short final read copies no stale bytes.
			byte[] readData = new byte[8192];

			while ((data = bis.read(readData)) >= 0) {
				bos.write(readData, 0, data);
			}

		} catch (FileNotFoundException e) {
			// Both failure kinds produce the same exception with no file maps, and the underlying
			// cause is not kept.
			throw new FileActionException(FileMessages.unsuccessfulCopyMove(
					sourceFile, destFile), null, null);
		} catch (IOException e) {
			throw new FileActionException(FileMessages.unsuccessfulCopyMove(
					sourceFile, destFile), null, null);
		} finally {
			// Each stream is closed in its own try block, so a failing close does not skip the
			// rest. Close errors are logged as warnings and never thrown.
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				((AbstractLogger) flowContext.getLogger()).log(
						Level.WARNING, e, flowContext.getFlowChart().getName(),
						null);
			}
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				((AbstractLogger) flowContext.getLogger()).log(
						Level.WARNING, e, flowContext.getFlowChart().getName(),
						null);
			}
			// bos is closed before fos so its buffered bytes are flushed while fos is still open.
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
				((AbstractLogger) flowContext.getLogger()).log(
						Level.WARNING, e, flowContext.getFlowChart().getName(),
						null);
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				((AbstractLogger) flowContext.getLogger()).log(
						Level.WARNING, e, flowContext.getFlowChart().getName(),
						null);
			}
		}
	}

	/**
	 * Replace forward slashes and/or back slashes in <code>pattern</code> with
	 * a character from the host's file system.
	 * 
	 * @param pattern
	 *            the String pattern to replace slashes in
	 * @param separatorChar
	 *            the separator character to use for the host's file system.
	 */
	public static String replaceHostSlashes(String pattern, char separatorChar) {
		// Every '/' and '\' is replaced, including both characters of a UNC prefix. With '/',
		// "a\b/c" gives "a/b/c".
		char[] patternArray = pattern.toCharArray();
		char[] newPattern = new char[pattern.length()];
		for (int i = 0; i < pattern.length(); i++) {
			if (patternArray[i] == '/' || patternArray[i] == '\\') {
				newPattern[i] = separatorChar;
			} else {
				newPattern[i] = patternArray[i];
			}
		}
		return new String(newPattern);
	}

	public static String[] setToStringArray(Set setOfString) {
		// An empty set gives null, not an empty array.
		if (setOfString.size() == 0)
			return null;

		String[] returnValue = new String[setOfString.size()];
		{
			int i = 0;
			for (Iterator it = setOfString.iterator(); it.hasNext();) {
				returnValue[i++] = (String) it.next();
			}
		}
		return returnValue;
	}

	public static String[] removeAbsoluteBaseDir(String baseDir, String[] array,
			boolean augmentSlash, String seperator) {
		// An empty base returns the same array instance, without augmentSlash being applied.
		if ("".equals(baseDir)) {
			return array;
		}

		String[] result = null;

		if (array != null) {
			result = new String[array.length];

			for (int i = 0; i < array.length; i++) {
				String working = array[i];

				// Strips the base plus one more character, the separator after it. With base
				// "/base", "/base/a/b" gives "a/b". An entry equal to the base is kept whole.
				if (working.startsWith(baseDir)
						&& working.length() > baseDir.length()) {
					working = working.substring(1 + baseDir.length());
				}

				if (augmentSlash) {
					result[i] = FileCriteriaHelper.appendSlash(working,
							seperator);
				} else {
					result[i] = working;
				}
			}
		}
		return result;
	}

	/**
	 * create the target file name, replace the source file name with the
	 * destination file name. For instance source directory is '/path/' and
	 * source file name is '/path/file.const' and the destination is
	 * '/destination/' - if NOT preserveDirectoryStructure, then the target file
	 * name will be '/destination/file.const' - if preserveDirectoryStructure,
	 * then the target file name will be '/destination/path/file.const'
	 * 
	 * @param filename
	 *            string representing the source file name
	 * @param source
	 *            the source for the given filename
	 * @param target
	 *            the target destination for the renamed file; if
	 *            <code>null</code>, the source host's separator is used
	 * @param preserveDirectoryStructure
	 *            true if the directory structure of the file should be
	 *            preserved, false otherwise
	 * @param renamer
	 *            the renamer that maps the processed source name to the
	 *            target name
	 * @return string representing the target filename
	 */
	public static String generateTargetFileName(String filename,
			FileCriteriaDev source, FileCriteriaDev target,
			boolean preserveDirectoryStructure, Renamer renamer, Logger log)
			throws FileActionException {
		if (log != null)
			log.log(Level.FINEST, "Generating target file name for '"
					+ filename + "'.");
		FileSystemDev hostFs = source.getFileSystem();
		HostFile sourceFile = hostFs.makeFileObject(filename);
		boolean sourceIsDirectory = false;
		String targetHostSeperator;
		// Without a target, the source host's separator is used.
		if (null == target)
			targetHostSeperator = hostFs.getSeparator();
		else
			targetHostSeperator = target.getFileSystem().getSeparator();
		if (log != null)
			log.log(Level.FINEST, "Target host seperator is: '"
					+ targetHostSeperator + "'");

		// A trailing separator marks the source as a directory
		if (isEndedWithSlash(filename)) {
			if (log != null)
				log.log(Level.FINEST, "Source is represented as a directory.");
			sourceIsDirectory = true;
		}
		String targetFileName;
		String sourceFileName;
		if (preserveDirectoryStructure) {
			// The unresolved base directory of the source
			String baseDir = source.getBaseDirectoryForRuntime();
			// A UNC file's name is its smb URL, so its base is compared in that form
			if (hostFs instanceof Unc_Host && baseDir != null)
				try {
					baseDir = appendSlash(((Unc_Host) hostFs).makeUrl(baseDir), "/");
				} catch (MalformedURLException e) {
					throw new FileActionException(e, null, null);
				}
			if (log != null)
				log.log(Level.FINEST,
						"Source base directory for runtime: '" + baseDir
								+ "'");

			// If the file starts with the expected base directory then the
			// rest of it is a path relative to the base directory
			if (baseDir != null && filename.startsWith(baseDir)) {
				// With base "/path/", "/path/sub/f.txt" gives "sub/f.txt".
				sourceFileName = filename.substring(baseDir.length());
			} else {
				// The filename starts with a directory that differs from the
				// baseDir, so strip the file system root instead
				// A file without a root (an empty UNC file) has nothing to strip
				HostFile rootFile = sourceFile.getRootFile();
				String rootFileName = rootFile == null ? "" : rootFile.getAbsolutePath();
				// With root "/", "/other/f.txt" gives "other/f.txt".
				sourceFileName = removeAbsolutePrefix(rootFileName, filename);
			}
		} else {
			// We are not preserving the directory structure of the source, so
			// only the plain name is kept
			if (null != sourceFile)
				sourceFileName = sourceFile.getName();
			else
				sourceFileName = "";
		}
		if (sourceIsDirectory) { // if the source was defined as a directory,
			// we should make the target filename
			// end in a separator
			sourceFileName = appendSlash(sourceFileName, targetHostSeperator);
		}

		// replace all of the "/"s or "\"s with the appropriate targetHostSeperator
		// in the processed sourceFileName
		sourceFileName = replaceHostSlashes(sourceFileName, targetHostSeperator
				.charAt(0));
		if (log != null)
			log.log(Level.FINEST, "Target filename: '" + sourceFileName + "'");
		// The renamer is required; a null renamer throws NullPointerException here.
		targetFileName = renamer.map(sourceFileName);
		return targetFileName;

	}

	/**
	 * @param variableToBeChecked
	 * @param name
	 * @throws IllegalArgumentException
	 */
	public static void checkNullOrEmpty(String variableToBeChecked, String name)
			throws IllegalArgumentException {
		// Both null and "" are rejected.
		if ((variableToBeChecked == null) || (variableToBeChecked.equals(""))) {
			throw new IllegalArgumentException(ErrorMessages
					.makeNullOrEmptyError(name));
		}
	}

	/**
	 * 
	 * @param variableToBeChecked
	 * @param name
	 * @throws IllegalArgumentException
	 */
	public static void checkNull(String variableToBeChecked, String name)
			throws IllegalArgumentException {
		if (variableToBeChecked == null) {
			throw new IllegalArgumentException(ErrorMessages
					.makeNullError(name));
		}
	}

	/**
	 * 
	 * @param absolutePath
	 * @return It detects whether the given path is a path or a path + file
	 * pattern. If a path is given then it just returns it. If a path+file
	 * pattern is given then it returns the path part only. If the given value
	 * contains no separator, an empty string is returned.
	 */
	public static String getPath(String absolutePath, String seperator) {

		if (!isEndedWithSlash(absolutePath)) {
			int index = absolutePath.lastIndexOf(seperator);
			if (index >= 0) {
				if (absolutePath.substring(index, absolutePath.length())
						.lastIndexOf(".") > -1
						|| absolutePath.substring(index, absolutePath.length())
								.lastIndexOf("*") > -1)
					return appendSlash(absolutePath.substring(0, index),
							seperator);
				else
					return appendSlash(absolutePath, seperator);
			} else
				return "";
		} else {
			return absolutePath;
		}

	}

	public static String getPattern(String absolutePath, String seperator) {

		if (!isEndedWithSlash(absolutePath)) {
			int index = absolutePath.lastIndexOf(seperator);
			if (index >= 0) {
				if (absolutePath.substring(index, absolutePath.length())
						.lastIndexOf(".") > -1
						|| absolutePath.substring(index, absolutePath.length())
								.lastIndexOf("*") > -1)
					return absolutePath.substring(index + 1, absolutePath
							.length());
				else
					return "";
			} else
				return absolutePath;
		} else
			return "";

	}

	/**
	 * Combine a given base directory with a file path.
	 * 
	 * @param baseDirectory
	 * @param file_path
	 *            is a single file not a filename pattern
	 */
	public static String constructPath(String baseDirectory, String file_path) {
		String endResult = null;
		// First see if baseDirectory was set correctly
		try {
			// A null or empty base throws here, and the catch below then uses the file path alone.
			checkNullOrEmpty(baseDirectory, ("Base Directory"));

			// remove duplicate slashes
			baseDirectory = baseDirectory.replaceAll("//", "/");
			baseDirectory = appendSlash(baseDirectory, "/");
			// A base of "/" ends up as the file path alone.
			if (baseDirectory.length() > 1
					&& (!baseDirectory.equalsIgnoreCase("."))) {
				// If the file path begins with '/' or '\' then
				// strip it since it is taken as relative to the
				// base directory
				if (!isStartedWithSlash(file_path)) {
					endResult = baseDirectory + file_path;
				} else {
					endResult = baseDirectory
							+ removeBeginningSlash(file_path);
				}
			} else {
				// Set the file only
				endResult = file_path;
			}

		} catch (IllegalArgumentException e) {
			// No base directory given, use the file path alone
			endResult = file_path;
		}
		// Also applies to the file path, so "x//y" gives "x/y".
		endResult = endResult.replaceAll("//", "/");
		return endResult;
	}

	public static String getFileName(String filepath) {
		// Only '/' is recognised: "a\b" is returned whole.
		int idx = filepath.lastIndexOf('/');
		return idx == -1 ? filepath : filepath.substring(idx + 1);
	}

	public static String getParent(String filepath) {
		String parent = null;
		// The trailing slash is kept: "/a/b.txt" gives "/a/". A path without '/' is returned as
		// is.
		int idx = filepath.lastIndexOf('/');
		if (idx != -1) {
			parent = filepath.substring(0, idx + 1);
		} else
			parent = filepath;
		return parent;
	}

	private FileCriteriaHelper() {
	}
}
