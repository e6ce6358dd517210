/*
 * Iterates over the rows of delimited text files and hands one parsed row to the flow context on
 * each execute call. Configuration and progress are kept in a For_Each_Deli stored under
 * "FOR_EACH_DELI" in the variable manager. The file iterator, open reader, header row and current
 * file name are transient fields. Whenever those fields are null, execute rebuilds the file list,
 * skips the files and lines already counted, and then calls readNextLine, which moves on to the
 * next file at the end of each one. Rows are split on a literal delimiter and returned as a list
 * or as a map.
 */
package prisato.file;

import flux.EngineException;
import flux.FlowContext;
import flux.ForEachAction;
import flux.file.FileActionException;
import flux.file.FileCriteria;
import flux.file.FilePattern;
import flux.file.ForEachDelimitedTextFileAction;
import flux.logging.Logger;

import prisato.ActionError;
import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.ForEachActionImpl;
import prisato.StringUtil;
import prisato.dev.file.FileCriteriaDev;
import prisato.logging.messages.action.FileMessages;
import prisato.logging.messages.action.ForEachDelimitedTextFileMessages;
import prisato.logging.messages.action.ForEachFileActionMessages;
import prisato.util.FileCriteriaSortingUtility;
import prisato.variables.For_Each;
import prisato.variables.file.AbstractFileCriteria;
import prisato.variables.file.For_Each_Deli;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ForEachDelimitedTextFileActionImpl extends ForEachActionImpl 
                                                implements ForEachDelimitedTextFileAction {
    
    /**
     * Maps column positions 0 to 25 to the letters A to Z; convert uses it to name columns when no
     * header row is present.
     */
    private static final Map map = new HashMap();
    
    /**
     * Remaining file names; null means the list must be rebuilt and repositioned on the next
     * execute.
     */
    private Iterator fileIt;
    /**
     * Reader on the file being read; null means no file is open yet or the loop has expired.
     */
    private BufferedReader reader;
    /**
     * Column names parsed from the header row of the current file, or null when there is no header
     * or it has not been read yet.
     */
    private List headers;
    /**
     * Name of the file being opened or read, reported in the exception that execute throws on
     * failure.
     */
    private String pendingFile;
    
    static {
        map.put(new Integer(0), "A");
        map.put(new Integer(1), "B");
        map.put(new Integer(2), "C");
        map.put(new Integer(3), "D");
        map.put(new Integer(4), "E");
        map.put(new Integer(5), "F");
        map.put(new Integer(6), "G");
        map.put(new Integer(7), "H");
        map.put(new Integer(8), "I");
        map.put(new Integer(9), "J");
        map.put(new Integer(10), "K");
        map.put(new Integer(11), "L");
        map.put(new Integer(12), "M");
        map.put(new Integer(13), "N");
        map.put(new Integer(14), "O");
        map.put(new Integer(15), "P");
        map.put(new Integer(16), "Q");
        map.put(new Integer(17), "R");
        map.put(new Integer(18), "S");
        map.put(new Integer(19), "T");
        map.put(new Integer(20), "U");
        map.put(new Integer(21), "V");
        map.put(new Integer(22), "W");
        map.put(new Integer(23), "X");
        map.put(new Integer(24), "Y");
        map.put(new Integer(25), "Z");
    }
    
    public void add(FileCriteria files) throws IllegalArgumentException {
        if(files == null)
            throw new IllegalArgumentException(ErrorMessages.makeFileCriteriaNullError("files", getName()));
        
        For_Each_Deli variable = getVariablePrivate();
        variable.files.add(files);
        setVariable(variable);
    }
    
    /**
     * Creates the state variable the first time it is needed, so every getter and setter also
     * works on a freshly built action.
     */
    private final For_Each_Deli getVariablePrivate() {
        if(!getVariableManager().contains("FOR_EACH_DELI")) {
            getVariableManager().put("FOR_EACH_DELI", new For_Each_Deli());
        }
        
        return (For_Each_Deli) getVariableManager().get("FOR_EACH_DELI");
    }
    
    protected void setVariable(For_Each variable) {
        getVariableManager().put("FOR_EACH_DELI", variable);
    }

    /**
     * Works in three stages: build and position the file list if needed, open and position a
     * reader if needed, then read one line. The row is parsed into the loop index and the result
     * is true; when the files are used up the result is false and all progress is reset. Engine
     * and IO failures are rethrown as a FileActionException naming pendingFile.
     */
    public Object execute(FlowContext flowContext) throws Exception {
        Logger log = flowContext.getLogger();
        ForEachAction.For_Each_Res result = null;
        
        try {
            // Building and positioning happen together, so the skip by the file counter is applied
            // exactly once, to a new iterator.
            if(fileIt == null) {
                initFileIterator(log);
                positionFileIterator(log);
            }
            
            if(reader == null) {
                positionFileReader(log);
            }
            
            // Still null here only when no file was left to open, so the loop ends.
            if(reader == null) {
                return makeExpiredResult();
            }
            
            String data = readNextLine(log);
            
            log.finest(ForEachDelimitedTextFileMessages.currentRow(data));
            
            result = makeResult(data, flowContext);
            
        } catch(EngineException e) {
            throw new FileActionException(ActionError.makeFileDelimitmError(pendingFile), null, null);
        } catch(IOException e) {
            throw new FileActionException(ActionError.makeFileDelimitmError(pendingFile), null, null);
        }
        
        return result;
    }
    
    /**
     * Runs each criterion's search in the order given by FileCriteriaSortingUtility and collects
     * the names in an ArrayList. Names keep that order, and a file matched by two criteria appears
     * twice, unlike the sorted set in ForEachFileActionImpl.
     */
    private final void initFileIterator(Logger log) throws EngineException {
        List fileList = new ArrayList();
        FileMessages.buildFileList(log, getClass());
        List sortedCriteria = FileCriteriaSortingUtility.sortSingleMatchingCriterias(get());
        Iterator it = sortedCriteria.iterator();
        while(it.hasNext()) {
            FileCriteriaDev criteria = (FileCriteriaDev) it.next();
            ForEachFileActionImpl.addFileNames(fileList, criteria.searchExistingFilesAndDirs());
        }
        
        log.finest(FileMessages.filesFound(fileList));
        
        fileIt = fileList.iterator();
    }
    
    public Set get() {
        return getVariablePrivate().files;
    }
    
    /**
     * Zeroes the persisted row and file counters and drops the transient fields, so the next
     * execute starts again at the first file; the false result ends the loop.
     */
    private final ForEachAction.For_Each_Res makeExpiredResult() {
        For_Each_Deli variable = (For_Each_Deli) getVariable();
        variable.current_row = 0;
        variable.current_count = 0.0d;
        fileIt = null;
        reader = null;
        headers = null;
        setVariable(variable);
        ForEachAction.For_Each_Res result = new ForEachAction.For_Each_Res();
        result.result = false;
        return result;
    }

    protected For_Each getVariable() {
        return getVariablePrivate();
    }
    
    /**
     * At end of data the loop index is removed from the flow context, so no row from the last pass
     * stays visible after the loop.
     */
    private final ForEachAction.For_Each_Res makeResult(String data, FlowContext flowContext) throws FileActionException {
        ForEachAction.For_Each_Res result = new ForEachAction.For_Each_Res();
        
        if(data == null) {
            flowContext.remove(getLoopIndex());
            result = makeExpiredResult();
        } else {
            flowContext.put(getLoopIndex(), parse(data));
            result.result = true;
        }
        
        return result;
    }
    
    /**
     * Without headers, MAP keys are generated column names, so "x,y" with delimiter "," gives
     * {A=x, B=y}. With headers the field count must equal the header count, and a repeated header
     * name keeps only its later column. LIST returns the fields unchanged. Any other return type
     * is rejected.
     */
    private final Object parse(String row) throws FileActionException {
        List data = parseAsList(row);
        
        if(getReturnType() == ReturnType.MAP) {
            Map map = new HashMap();
            if(headers == null) {
                // Digits of the generated column name, least significant first; each is advanced
                // before use, so the first field is named A.
                List list = new LinkedList();
                
                Iterator it = data.iterator();
                
                while(it.hasNext()){
                    Object o = it.next();
                    increment(list);
                    map.put(convert(list), o);
                }
            } else {
                // A row whose field count differs from the header's is rejected as a whole rather
                // than mapped in part.
                if(data.size() != headers.size())
                    throw new FileActionException(ActionError.makeDatabaseCorruption(getName()), null, null);
                
                for(int i = 0, size = data.size(); i < size; i++) {
                    map.put(headers.get(i), data.get(i));
                }
            }
            
            return map;
        } else if(getReturnType() == ReturnType.LIST) {
            return data;
        } else {
            throw new FileActionException(ActionError.makeDatabaseCorruption(getName()), null, null);
        }
    }
    
    private final void increment(List list) {
        increment(list, 0);
    }
    
    /**
     * Increments in base 26 with carry: [24] becomes [25] (Z), and [25] becomes [0] with a new [0]
     * appended, giving [0,0], which convert reads as AA. Because digit 0 is A, names run A to Z,
     * AA to ZZ, then AAA, like spreadsheet columns.
     */
    private final void increment(List list, int startPos) {
        if(startPos == list.size()) {
            list.add(startPos, new Integer(0));
        } else {
            Integer cur = (Integer) list.remove(startPos);
            int val = cur.intValue()+1;
            if((val % 26) == 0) {
                list.add(startPos, new Integer(0));
                increment(list, startPos+1);
            } else {
                list.add(startPos, new Integer(val));
            }
        }
    }
    
    /**
     * Reads the digits from the highest position down, so [1,0] gives AB.
     */
    private final String convert(List source) {
        StringBuffer retval = new StringBuffer();
        
        for(int i = source.size()-1; i >= 0; i--) {
            retval.append(map.get(source.get(i)));
        }
        
        return retval.toString();
    }
    
    public ReturnType getReturnType() {
        return ReturnType.find(getVariablePrivate().return_type);
    }
    
    /**
     * Builds a file URL string from the name, with slashes normalised by
     * FileCriteriaHelper.replaceHostSlashes. The host part is "/" when
     * FileCriteriaHelper.isStartedWithSlash reports that the name has no leading slash, and empty
     * otherwise.
     */
    public String makeUrl(String fileName) throws MalformedURLException {

        String machine = "";

        if(!FileCriteriaHelper.isStartedWithSlash(fileName)) {
           machine = "/";         
        }


        URL url = new URL("file", machine, FileCriteriaHelper.replaceHostSlashes(fileName, "/".charAt(0)));
        return url.toString();
    }

    /**
     * Skips as many names as the persisted file counter shows, so reading resumes at the file it
     * had reached; it stops early if the list is shorter.
     */
    private final void positionFileIterator(Logger log) {
        long currentCount = (long) getCurrentCount();
        ForEachFileActionMessages.currentCount(log, getClass(), currentCount);
        for (int i = 0; i < currentCount; i++) {
            if (!fileIt.hasNext()) {
                ForEachFileActionMessages.noMoreFiles(log, getClass());
                break;
            }
            String name = (String) fileIt.next(); // exclude - we skip up to the
                                                  // counter value
            ForEachFileActionMessages.skipFile(log, getClass(), name);
        }
    }
    
    /**
     * Opens the next file and reads past current_row lines, so reading resumes after the last line
     * consumed. When the header flag is set, the first of those lines is parsed again into
     * headers, because the header list is not persisted. For example, current_row 3 with a header
     * skips the header and two data rows. If no file is left, reader stays null.
     */
    private final void positionFileReader(Logger log) throws IOException {
        if (fileIt.hasNext()) {
            Object filePatternObj = fileIt.next();
            String fileName;
            // An entry may be a FilePattern, whose pattern is then used as the file name.
            if (filePatternObj instanceof FilePattern) {
                fileName = ((FilePattern) filePatternObj).getPattern();
            } else {
                fileName = (String) filePatternObj;
            }
            
            pendingFile = fileName;
            ForEachFileActionMessages.currentFile(log, getClass(), fileName);
            reader = new BufferedReader(new FileReader(fileName));
            
            long currentRow = getCurrentRow();
            
            log.finer(ForEachDelimitedTextFileMessages.currentRowInFile(currentRow));
            for(int i = 0; i < currentRow; i++) {
                String row = reader.readLine();
                
                if(i == 0 && doesHeaderExist()) {
                    makeHeader(row, log);
                }
            }
        }
    }
    
    private final int getCurrentRow() {
        return getVariablePrivate().current_row;
    }
    
    private final void makeHeader(String row, Logger log) {
        headers = parseAsList(row);
        
        log.finest(ForEachDelimitedTextFileMessages.headerRow(headers));
    }
    
    /**
     * Splits on every occurrence of the literal delimiter, with no quoting or escaping. For
     * example, "a,,b" gives [a, "", b], a trailing delimiter gives a final empty field, and an
     * empty row gives one empty field. row must be non-null.
     */
    private final List parseAsList(String row) {
        String delim = getDelimiter();
        List retval = new ArrayList();
        int i = 0;
        StringBuffer sb = new StringBuffer();
        
        while(i < row.length()) {
            if((row.length() >= (i + delim.length()))
                && row.substring(i,i + delim.length()).equals(delim)){               
                retval.add(sb.toString());
                sb = new StringBuffer();
                // Together with the step below, this moves past the whole delimiter, for example
                // two characters for "::".
                i += (delim.length() - 1);
            } else {
                sb.append(row.charAt(i));
            }
            
            i += 1;
        }
       
        retval.add(sb.toString());

        return retval;
    }
    
    public String getDelimiter() {
        return getVariablePrivate().delimiter;
    }
    
    /**
     * Loops until it has a data line or the last file is used up. current_row counts every read in
     * the current file, including the header and the final null read. At the end of a file that is
     * not the last, it closes it, opens the next, increments the file counter and resets the row
     * count to 0, so that file's header is read too. For example, "h1,h2\n1,2" with a header reads
     * the header (row 1), then returns "1,2" (row 2).
     */
    private final String readNextLine(Logger log) throws IOException {
        String data = null;
        for (; data == null;) {
            data = reader.readLine();
            // The header is recognised only as the first line of a file, that is, while the row
            // count is still 0.
            if (data != null && doesHeaderExist() && getCurrentRow() == 0) {
                makeHeader(data, log);
                data = null;
                setCurrentRow(getCurrentRow() + 1);
            } else {
                
                setCurrentRow(getCurrentRow() + 1);
                
                if (data != null) {
                    break;
                } else if (!fileIt.hasNext()) {
                    // Returns null only after closing the last file, which makes makeResult expire
                    // the loop.
                    reader.close();
                    break;
                } else {
                    reader.close();
                    pendingFile = (String) fileIt.next();
                    reader = new BufferedReader(new FileReader(pendingFile));
                   
                    incrementCounter();
                    setCurrentRow(0);
                }
            }
        }
        return data;
    }
    
    private final void setCurrentRow(int count) {
        For_Each_Deli variable = getVariablePrivate();
        variable.current_row = count;
        setVariable(variable);
    }
    
    public FileCriteria[] getFileCriteria() throws EngineException {
       return SingleFileParameterImpl.getFileCriteria(this);
    }

    public FileCriteria getFileCriteria(int index) throws EngineException {
       return SingleFileParameterImpl.getFileCriteria(index, this);
    }    

    public boolean getHeaderExist() {
        return doesHeaderExist();
    }
    
    public boolean doesHeaderExist() {
       return getVariablePrivate().header;
    }

    /**
     * Adds the state variable's key to the hidden set, so the internal record of files and
     * counters is kept out of the exposed variables.
     */
    public Set getHiddenVariableNames() {
        Set set = super.getHiddenVariableNames();
        set.add("FOR_EACH_DELI");
        return set;
    }
    
    /**
     * An empty delimiter would match at every position without parseAsList ever advancing, so it
     * is rejected here as well as in verify.
     */
    public void setDelimiter(String delimiter) throws IllegalArgumentException {
        if(StringUtil.isNullOrEmpty(delimiter))
            throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("delimiter"));
        
        For_Each_Deli variable = getVariablePrivate();
        variable.delimiter = delimiter;
        setVariable(variable);
    }

    /**
     * Clears the stored criteria first, so the array replaces the set instead of adding to it.
     */
    public void setFileCriteria(FileCriteria[] source) throws EngineException, FileActionException {
       clear();
       SingleFileParameterImpl.setFileCriteria(source, this);
    }
    
    public void clear() throws EngineException {
        For_Each_Deli variable = getVariablePrivate();
        variable.files.clear();
        setVariable(variable);
    }

    public void setFileCriteria(int index, FileCriteria source) throws EngineException, FileActionException {
      SingleFileParameterImpl.setFileCriteria(index, source, this);
    }
    
    /**
     * Set this to true if the first row of each file is a header row.
     * Set this to false if the first row is an actual row of data.
     */
    public void setHeaderExist(boolean rowHeaderExists) {
        setHeaderExists(rowHeaderExists);
    }
    
    /**
     * Set this to true if the first row of each file is a header row.
     * Set this to false if the first row is an actual row of data.
     */
    public void setHeaderExists(boolean rowHeaderExists) {
        For_Each_Deli variable = getVariablePrivate();
        variable.header = rowHeaderExists;
        setVariable(variable);
    }
    
    /**
     * Stored in its string form; getReturnType turns it back into a ReturnType with
     * ReturnType.find.
     */
    public void setReturnType(ReturnType returnType) throws FileActionException {
        if(returnType == null) {
            throw new FileActionException(ErrorMessages.makeNullOrEmptyError("return type"), null, null);
        }
        
        For_Each_Deli variable = getVariablePrivate();
        variable.return_type = returnType.toString();
        setVariable(variable);
    }
    
    /**
     * Requires a non-empty delimiter, a return type and at least one file criterion, and has each
     * criterion check its base directory.
     */
    public void verify() throws EngineException, FileActionException {
        super.verify();
        
        For_Each_Deli variable = getVariablePrivate();
        
        if(variable.delimiter == null || variable.delimiter.equals("")) {
            throw new FileActionException(ErrorMessages.makeNullOrEmptyError("delimiter"), null , null);
        }
        
        if(variable.return_type == null) {
            throw new FileActionException(ErrorMessages.makeNullOrEmptyError("return type"), null, null);
        }
        
        if(variable.files.size() == 0) {
            throw new FileActionException(ActionError.makeFileSetError(), null, null);
        }
        
        Iterator it = variable.files.iterator();
        
        while(it.hasNext()) {
            ((AbstractFileCriteria) it.next()).checkCriteriaBaseDirectoryForPeriods();
        }

    }
    
    public ForEachDelimitedTextFileActionImpl() {
        super();
    }
    
    public ForEachDelimitedTextFileActionImpl(FlowChartImpl fc, String name) {
        super(fc, name);
    }
    
}
