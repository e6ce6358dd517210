package prisato.logging.internal;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Appends queued entries to one file per engine and day, named "flux-" + engine name + "-" + date
 * (d-MMM-yyyy) + ".log". Size rotation adds ".1" to ".6".
 */
public class FileLoggerThread extends LoggerThread {

	//**************************************************************************
	// Statics
	//**************************************************************************
	private static final String NAME = "File Logger";
	private static final String LOG_EXTENSION = "log";
	private static final long SLEEP_TIME = 1000; //sleeps a second
	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
	 */
	private static final long SEVEN_DAYS = 604800000;  //7 days in milliseconds
	/**
	 * Matches FluxLogFileNameFilter, which accepts only ".log" and ".log.1" through ".log.6".
	 */
	private static final int MAX_NUMBER_OF_LOG_FILES = 7; //maximum number of log files
															//to save after old files are rotated

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("d-MMM-yyyy");
	
	//**************************************************************************
	// Class variables
	//**************************************************************************
	private String LOG_DIR;
	private String currentLogFileName;
	
	//this is to reduce the frequency of errors printed on console.
	private long lastTimeErrorPrintedOnConsole = System.currentTimeMillis();
	/**
	 * 5 * 60000 = 300,000 ms. At most one write error is printed per five minutes, and the others
	 * are dropped.
	 */
	private long consoleErrorPrintInterval = 5 * 60000; //five minute
	
	//**************************************************************************
	// Factory methods
	//**************************************************************************

	public static FileLoggerThread getLoggerThread(Master master) {

		if (master.getFileLoggerThread() == null) {

			FileLoggerThread fileLoggerThread = new FileLoggerThread(master);
			fileLoggerThread.start();
			master.setFileLoggerThread(fileLoggerThread);
		}
		return master.getFileLoggerThread();
	}
	
	//**************************************************************************
	// Utility  methods
	//**************************************************************************

	/**
	 * This is the actual method that persist the object taken from the queue to 
	 * log's destination.
	 */
	public void persistNextLogChunk() {
		
		try{
			// The date and size check runs before opening, so entries always go to the name chosen
			// for this call.
			updateFileNameAndDeleteOldFiles();
			
			// Opened in append mode, so repeated calls on the same day add to the same file.
			FileWriter fw = new FileWriter(getActualFileName(), true);
			
			// Unlike the database logger, this drains the whole queue in one call, with no chunk
			// limit.
			while(logQueue.size() > 0){
				
				fw.write(logQueue.remove(0).toString() + System.getProperty("line.separator"));
			}

			fw.close();						
		}
		catch(Exception ex){
			printErrorMessageToConsole(ex);
		}		
	}
	
	private final String getActualFileName(){
		
		return LOG_DIR + currentLogFileName;
	}
	
	private final void printErrorMessageToConsole(Exception ex){
		
		// The timestamp starts at construction, so no error is printed during the first five
		// minutes after start.
		if ((System.currentTimeMillis() - lastTimeErrorPrintedOnConsole) > consoleErrorPrintInterval){
			
			Util.printToSystemOut(ErrorMessages.makeCouldNotWriteToLogFile(getActualFileName(), ex.getMessage()));
			Util.printExceptionToStandartError(ex);
			
			lastTimeErrorPrintedOnConsole = System.currentTimeMillis();
		}
	}
	
	/**
	 * This is called by the thread base class
	 */
	public void removeThread() {
		
		this.master.setFileLoggerThread(null);
	}	

	/**
	 * It returns new file name according to today date.
	 */
	private final String getFileNameForToday(){
		
		return getFileName(new java.util.Date(System.currentTimeMillis()));
	}
	
	private final String getFileNamePrefix(){
		
		return "flux-" + master.getEngineName() + "-"; //make notice that engine name is a part of the prefix pattern
	}
	
	/**
	 * It returns file name for a specific date parameter.
	 */
	private final String getFileName(java.util.Date date){
		
		return getFileNameWithoutExtension(date) + "." + LOG_EXTENSION;
	}
	
	private final String getFileNameWithoutExtension(java.util.Date date){
		
		return getFileNamePrefix() + dateFormat.format(date);
	}
	
	private final void updateFileNameAndDeleteOldFiles(){
		
		//check if the date in today's file name differs from the current one
		String name = getFileNameForToday();
		
		// On a day change the size check is skipped for that call. The switch purges only files
		// dated exactly seven days back.
		if (!currentLogFileName.equalsIgnoreCase(name)){
			
			currentLogFileName = name;
			
			//the date has changed, so switch to today's file and delete
			//the files from seven days ago
			removeSevenDayOldFiles();
		}
		else { // even if date hasn't changed, if the size of the log file is larger than the allowed size...
			   // rotate files according to the rules...
			
			if (new File(this.getActualFileName()).length() > master.getConfiguration().getInternalLoggerFileRotationSize()){
				
				rotateLogFiles();
			}
		}
	}
	
	/**
	 * This method rotates the log files. Files beyond the maximum number of log files
	 * are deleted, the rest are renamed to the current file name with their rotation
	 * number incremented by one.
	 */
	private final void rotateLogFiles(){
	
		File logDir = new File(LOG_DIR);
		
		FluxLogFileNameFilter filter = new FluxLogFileNameFilter(currentLogFileName);
		// If the directory cannot be listed, listFiles returns null and the resulting exception
		// reaches persistNextLogChunk's handler.
		File[] logFiles = logDir.listFiles(filter);
		Arrays.sort(logFiles, new FluxLogFileNameComparator());
		
		for(int i = 0; i < logFiles.length; i++){
		
			File logFile = logFiles[i];
		
			// Only the current day's files are listed, sorted highest rotation number first.
			// With 8 files, indexes 0 and 1 (8 - i >= 7) are deleted and six are renamed, so at
			// most six survive.
			if ((logFiles.length - i) >= MAX_NUMBER_OF_LOG_FILES){
				
				logFile.delete(); //delete file
			}
			else {
				
				//find next extension number
				String name = logFile.getName();
				
				//get extension after last dot
				String ext = name.substring(name.lastIndexOf(".") + 1);
				int extensionNumber = 0;
				
				// The plain ".log" file counts as number 0 and becomes ".log.1".
				if (!ext.equalsIgnoreCase(LOG_EXTENSION))
					extensionNumber = Integer.parseInt(ext);
				
				//rename this file by incrementing its extension number
				File dest = new File(getActualFileName()+ "." + (extensionNumber + 1));
				// Highest number first means each target was freed one step earlier: ".5" moves to
				// ".6" before ".4" moves to ".5".
				logFile.renameTo(dest);
			}
		}
	}

	/**
	 * It deletes files that are 7 days old. It is useful to know the date format used for the actual file name.
	 */
	private final void removeSevenDayOldFiles(){
		
		File logDir = new File(LOG_DIR);
		java.util.Date dateWeek = new java.util.Date(System.currentTimeMillis() - SEVEN_DAYS);
		
		//filter all matching files regardless of their extension
		FluxLogFileNameFilter filter = new FluxLogFileNameFilter(getFileNameWithoutExtension(dateWeek));
		File[] logFiles = logDir.listFiles(filter);
		
		for(int i = 0; i < logFiles.length; i++){
			
			File logFile = logFiles[i];
			logFile.delete(); //delete file
		}
	}
	
	//**************************************************************************
	// Constructors
	//**************************************************************************
	private FileLoggerThread(Master master) {

		super(master, SLEEP_TIME, NAME);
		
		// LOG_DIR always ends with the platform separator, so file names are appended to it
		// directly.
		LOG_DIR = master.getConfiguration().getInternalLoggerFileDirectory() + System.getProperty("file.separator");
		currentLogFileName = getFileNameForToday();
	}
	
	/******************************************************************************
	 * File name filter for rotated log files
	 */
	public class FluxLogFileNameFilter implements FilenameFilter {
		
		private String prefix;
		
	    public boolean accept(File dir, String name) {
	    	
	      // Case-insensitive. Names outside ".log" to ".log.6" are never rotated or deleted.
	      return name.toLowerCase().startsWith(prefix.toLowerCase()) && 
	      		 (name.toLowerCase().endsWith("." + LOG_EXTENSION)   ||
	      		  name.toLowerCase().endsWith("." + LOG_EXTENSION + ".1") ||
	      		  name.toLowerCase().endsWith("." + LOG_EXTENSION + ".2") ||
	      		  name.toLowerCase().endsWith("." + LOG_EXTENSION + ".3") ||
	      		  name.toLowerCase().endsWith("." + LOG_EXTENSION + ".4") ||
	      		  name.toLowerCase().endsWith("." + LOG_EXTENSION + ".5") ||
	      		  name.toLowerCase().endsWith("." + LOG_EXTENSION + ".6")
	      		);
	    }
	    
	    public FluxLogFileNameFilter(String prefix){
	    
	    	this.prefix = prefix;
	    }
	}
	
	/******************************************************************************
	 * File comparator for rotated log files. Sorts by date, newest first, and for
	 * equal dates by rotation number, highest first.
	 */
	public class FluxLogFileNameComparator implements Comparator{
		
		
		public int compare(Object o1, Object o2){
			
			String name1 = ((File)o1).getName();
	    	String name2 = ((File)o2).getName();
	    	
	    	//compare dates first
	    	String date1 = name1.substring(getFileNamePrefix().length(), name1.lastIndexOf("."));
	    	String date2 = name2.substring(getFileNamePrefix().length(), name2.lastIndexOf("."));
	    	
	    	Date dt1 = null;
	    	Date dt2 = null;
	    	
	    	try{
	    		dt1 = dateFormat.parse(date1);
	    		dt2 = dateFormat.parse(date2);
	    	}
	    	catch (ParseException ex){
	    	
	    		printErrorMessageToConsole(ex);
	    	}
	    	// If either date fails to parse, the pair compares equal and keeps no defined order.
	    	if ((dt1 != null) && (dt2 != null) && (dt1.compareTo(dt2) == 0)){ //if dates are equal...
	    		
	    		//extract numbers after the extension dot and compare them
	    		String ext1 = name1.substring(name1.lastIndexOf(".") + 1);
	    		String ext2 = name2.substring(name2.lastIndexOf(".") + 1);
	    		
	    		int num1 = 0;
	    		int num2 = 0;
	    		
	    		if (!ext1.equalsIgnoreCase(LOG_EXTENSION))
	    			num1 = Integer.parseInt(ext1);
	    		
	    		if (!ext2.equalsIgnoreCase(LOG_EXTENSION))
	    			num2 = Integer.parseInt(ext2);
	    		
	    		// A higher rotation number sorts first.
	    		return num2 - num1;  //to sort in descending order so that the first one is the oldest one
	    	}
	    	else if ((dt1 != null) && (dt2 != null))	
	    		return dt2.compareTo(dt1);  //to sort in descending order so that the newest date comes first
	    	else
	    		return 0;
	    }
	}
}
