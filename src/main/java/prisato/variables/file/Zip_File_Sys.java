/*
 * Presents one zip archive on local disk as a file system of entry names separated by "/". Reads
 * (makeFileObject, list, makeInputStream) scan the archive on disk from the start each time.
 * Changes are staged: setup opens a temporary zip, makeOutputStream and create write or queue
 * entries, delete records names in skip, and cleanup copies the surviving original entries across
 * and replaces the archive with the temporary file. Calls that change the archive need setup first
 * (checkSetup enforces it) and only reach the disk once cleanup runs.
 */
package prisato.variables.file;

import flux.EngineException;
import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.FileInfo;

import prisato.ActionError;
import prisato.dev.file.FileCriteriaDev;
import prisato.dev.file.HostFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * One instance carries the state of a single write cycle: out, skip, createSet and entryCounter
 * are filled between setup and cleanup, and cleanup resets out to null.
 */
public class Zip_File_Sys extends AbstractFileSystem {
	
	//entry names to be created as empty entries when the zip file is rewritten
	private Set createSet=new TreeSet();
	//number of entries written to the temporary zip file
	private long entryCounter=0;
	//entry names not to be copied from the original zip file
	private Set skip=new TreeSet();

    /**
     * Equality and hashCode depend only on the archive path, so two instances with pending changes
     * for the same zip are equal.
     */
    public boolean equals(Object obj) {
        if(obj instanceof Zip_File_Sys) {
            Zip_File_Sys other=(Zip_File_Sys)obj;
            if(zip_file==null&&other.zip_file==null) return true;
            if(zip_file!=null&&zip_file.equals(other.zip_file)) return true;
        }
        return false;
    }

    public int hashCode() {
        if(zip_file==null) return 0;
        return zip_file.hashCode();
    }

    public void cleanup(FileCriteriaDev criteria) throws Exception {
        cleanup();
    }

    public void cleanupAfterOperation(boolean success) throws Exception {
        // Closes the entry that makeOutputStream left open; without setup, out is null and nothing
        // happens.
        if(out!=null) out.closeEntry();
    }

    public void cleanupSources(FileCriteriaDev sources,FileCriteriaDev targets,boolean isLastCriteria,boolean isMove) throws Exception {
        cleanup();
    }

    /**
     * Null outside a write cycle, which is how checkSetup detects a missing setup call.
     */
    private ZipOutputStream out;
    private File tempZipFile;
    private FileOutputStream innerStream;

    public void cleanup() throws IOException {
        IOException caughtException=null;
        try {
            // With no cycle open there is nothing to commit, and only the finally block runs.
            if(out!=null) {
                ZipInputStream in=null;
                File originalZipFile=new File(zip_file);
                if(originalZipFile.exists()) in=new ZipInputStream(new FileInputStream(zip_file));
                copyContents(in,out);
                if(in!=null) in.close();
                // entryCounter counts copied, created and written entries, so zero means every
                // entry was deleted. ZipOutputStream.close throws when no entry was written, so a
                // placeholder is written first; both files are then removed and the archive
                // disappears from disk.
                if(entryCounter==0) {
                    out.putNextEntry(new ZipEntry("temp_entry_to_delete_zip"));
                    out.close();
                    tempZipFile.delete();
                    originalZipFile.delete();
                }
                else {
                    out.close();
                    // The original is removed before the rename because File.renameTo may fail
                    // when the destination exists.
                    originalZipFile.delete();

                    //make parent directories if they don't exist
                    File parentFile=originalZipFile.getParentFile();
                    if(parentFile!=null&&!originalZipFile.getParentFile().exists()) originalZipFile.getParentFile().mkdirs();
                    // A byte copy is tried when renaming fails, for example when the temp
                    // directory lies on a different file system.
                    if(!tempZipFile.renameTo(originalZipFile)&&!copyTempZip(tempZipFile,originalZipFile)) {
                        // When neither the rename nor the copy succeeds the temporary file stays behind, so it is marked
                        // for removal at JVM exit before the error is reported.
                        tempZipFile.deleteOnExit();
                        throw new IOException(ActionError.makeCouldNotRenameFileError(tempZipFile.getAbsolutePath(),originalZipFile.getAbsolutePath()));
                    }
                }
            }
        }
        catch(IOException e) {
            // Kept so the inner finally rethrows this error instead of any error raised while
            // closing the streams.
            caughtException=e;
            throw e;
        }
        finally {
             try {
                 if(out!=null) {
                     out.flush();
                     out.close();
                     // Ends the cycle, so later writes fail in checkSetup until setup runs again.
                     out=null;
                 }
             }
             finally {
                 innerStream.close();
                 // After a successful rename nothing is left under this name and the delete just
                 // returns false.
                 tempZipFile.delete();
                 if(caughtException!=null) throw caughtException;
             }
        }
    }

    /** copies the bytes of from into to, returning false if the copy fails */
    private static boolean copyTempZip(File from,File to) {
        try {
            java.nio.file.Files.copy(from.toPath(),to.toPath(),java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch(IOException e) {
            return false;
        }
    }

    /** copies zip contents from in to out, leaving in open and starting in its current position, leaving out open and at its next position */
    private final void copyContents(ZipInputStream in,ZipOutputStream out) throws IOException {
        // A null in means the archive did not exist yet, so only the queued creations are written.
        if(in!=null) {
            for(ZipEntry entry=in.getNextEntry();entry!=null;entry=in.getNextEntry()) {
                // Each copied entry keeps its own compression method.
                out.setMethod(entry.getMethod());
                byte[] buf=new byte[8192];
                int i=0;
                // The name is dropped from createSet even when it is skipped, because writing a
                // second entry with an existing name makes putNextEntry throw.
                createSet.remove(entry.getName());//don't create
                if(!skip.contains(entry.getName())) {
                    entryCounter+=1;
                    ZipEntry entryClone=(ZipEntry)entry.clone();
                    // Deflating again can produce a different compressed size, and ZipOutputStream
                    // rejects a DEFLATED entry whose declared compressed size does not match, so
                    // the size is cleared.
                    entryClone.setCompressedSize(-1);
                    out.putNextEntry(entryClone);
                    while((i=in.read(buf))!=-1) {
                        out.write(buf,0,i);
                    }
                }
            }
        }
        // Created entries are empty and deflated. The method is reset because the last copied
        // entry may have set STORED, which needs its size and CRC up front.
        out.setMethod(ZipOutputStream.DEFLATED);
        for(Iterator it=createSet.iterator();it.hasNext();) {
            out.putNextEntry(new ZipEntry((String)it.next()));
           out.closeEntry();
            entryCounter+=1;
        }
        // Cleared so that the next cycle starts with no pending changes.
        skip.clear();
        createSet.clear();
    }

    public void cleanupTargets(FileCriteriaDev targets,FileCriteriaDev sources) throws Exception {
        cleanup();
    }

    public Object clone() throws CloneNotSupportedException {
        // Only the archive path is copied, so the clone starts with no pending changes.
        Zip_File_Sys cloned=new Zip_File_Sys();
        cloned.setZipFile(getZipFile());
        return cloned;
    }

    /**
     * The existence flag is fixed when the object is made and does not follow later changes to the
     * archive.
     */
    private static class ZipHostFile implements HostFile, Serializable {

        public HostFile getRootFile() {
            return new BaseDir(system);
        }

        public boolean rename(HostFile targetFile) {
            return false;
        }

        public boolean delete() {
            // Only an entry of the zip can be removed.
            if(!exists) return false;
            // Only records the name in skip; the entry disappears when cleanup rewrites the
            // archive.
            return system.delete(entry);
        }

        public boolean createNewFile() throws FileActionException {
            // Queues the entry and its parent directories, and throws if setup was not called.
            return system.create(entry);
        }

        public boolean exists() {
            return exists;
        }

        public String getAbsolutePath() {
            if(entry==null) return "";
            return entry.getName();
        }

        public String getCanonicalPath() throws IOException {
            if(entry==null) return "";
            return entry.getName();
        }

        public HostFile getCanonicalFile() {
            return this;
        }

        public String getName() {
            if(entry==null) return "";
            String name=entry.getName();
            // The root entry "/" has an empty name.
            if(name.equals("/")) return "";
            StringTokenizer st=new StringTokenizer(name,system.getSeparator());
            String temp="";
            while(st.hasMoreTokens()) temp=st.nextToken();
            // Only the last path token is kept, with a trailing separator added back for
            // directories: "a/b/c.txt" gives "c.txt" and "a/b/" gives "b/".
            if(name.endsWith(system.getSeparator())) temp+=system.getSeparator();
            return temp;
        }

        public String getParent() {
            if(entry==null) return null;
            return system.getParent(getAbsolutePath());
        }

        public HostFile getParentFile() {
            if(entry==null) return null;
            return system.makeFileObject(system.getParent(getAbsolutePath()));
        }

        public String getPath() {
            if(entry==null) return "";
            return entry.getName();
        }

        private boolean absolute;

        public boolean isAbsolute() {
            return absolute;
        }

        /** returns false if the entry is null */
        public boolean isDirectory() {
            if(entry==null) return false;
            return entry.isDirectory();
        }

        public boolean isFile() {
            if(entry==null) return false;
            return !entry.isDirectory();
        }

        public boolean isHidden() {
            return false;
        }

        public long length() {
            if(entry==null) return 0;
            return entry.getSize();
        }

        public HostFile[] listFiles() {
            // Returns null for files and when the archive cannot be read; a directory lists only
            // its direct children.
            if(isFile()) return null;
            List fileList=null;
            try {
                fileList=system.list(getAbsolutePath());
            }
            catch(IOException e) {
                return null;
            }
            HostFile[] retval=new HostFile[fileList.size()];
            for(int i=0;i<retval.length;i++) retval[i]=(HostFile)fileList.get(i);
            return retval;
        }

        public boolean setLastModified(long time) {
            return false;
        }

        public InputStream getInputStream() throws FileActionException {
            return null;
        }

        public OutputStream getOutputStream() throws FileActionException {
            return null;
        }

        public long lastModified() {
            return 0;
        }

        public boolean mkdir() throws FileActionException {
            return mkdirs();
        }

        public boolean mkdirs() {
            try {
                // create never returns false, so false here means setup was not called.
                return system.create(entry);
            }
            catch(FileActionException e) {
                return false;
            }
        }

        protected Zip_File_Sys system;
        private ZipEntry entry;
        private boolean exists;

        public ZipHostFile(Zip_File_Sys system,ZipEntry entry,boolean exists,boolean absolute) {
            this.entry=entry;
            this.system=system;
            this.exists=exists;
            this.absolute=absolute;
        }
    }

    /**
     * The root is an entry named "/" whose paths are all empty. Its listFiles therefore calls
     * list(""), which returns the top-level entries such as "a.txt" and "d/".
     */
    public static class BaseDir extends ZipHostFile implements Serializable {
        public String getAbsolutePath() {
            return getName();
        }
        public String getName() {
            return "";
        }
        public String getCanonicalPath() throws IOException {
            return getName();
        }
        public HostFile getCanonicalFile() {
            return this;
        }
        public String getParent() {
            return null;
        }
        public HostFile getParentFile() {
            return null;
        }
        public String getPath() {
            return getName();
        }
        public BaseDir(Zip_File_Sys system) {
            super(system,new ZipEntry("/"),true,true);
        }
    }

    /**
     * Path of the archive on local disk; it is public and used directly throughout.
     */
    public String zip_file;

    public String getZipFile() {
        return this.zip_file;
    }

    public void setZipFile(String zipFile) {
        this.zip_file=zipFile;
    }

    private final boolean create(ZipEntry entry) throws FileActionException {
        checkSetup();
        // The name and each ancestor are queued: "a/b/c.txt" adds "a/b/c.txt", "a/b/" and "a/".
        // The ancestor names end in "/", so they become directory entries in copyContents.
        createSet.add(entry.getName());
        String parent=getParent(entry.getName());
        while(parent!=null) {
            createSet.add(parent);
            parent=getParent(parent);
        }
        return true;
    }

    /** throws a FileActionException if the setup method wasn't called */
    private final void checkSetup() throws FileActionException {
        if(out==null) {
            throw new FileActionException("setup was not called.",successfulFilesList,unsuccessfulFilesList);
        }
    }

    public FileInfo makeFileInfoObject(String absolutePath) {
        return null;
    }

    public FileInfo makeFileInfoObject(HostFile file) throws FileActionException {
        return null;
    }

    private final String getParent(String path) {
        // Keeps every token but the last, each followed by "/": "a/b/c.txt" gives "a/b/", then
        // "a/", then "" which becomes null. Top-level names have no parent.
        StringTokenizer st=new StringTokenizer(path,"/");
		int count=st.countTokens();
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<count-1;i++) {
			sb.append(st.nextToken());
			sb.append("/");
		}
		String parent=sb.toString();
		if(parent.equals("")) return null;
		return parent;
    }

    public void create(InputStream data,String remoteFile) throws FileActionException {
          byte[] bytes=new byte[8192];
          int read=0;
          OutputStream output;
          // Opens the entry and adds its name to skip, so the old copy in the archive is replaced
          // at cleanup.
          output=makeOutputStream(remoteFile);
          synchronized(bytes) {
              try {
                  // Copies until the end of the stream; a read of zero bytes keeps the loop going.
                  while((read=data.read(bytes))>=0) {
                      output.write(bytes,0,read);
                  }
              }
              catch(IOException e) {
                  throw new FileActionException(e,successfulFilesList,unsuccessfulFilesList);
              }
          }
          try {
              // The wrapper ignores close, so the entry stays open until the next putNextEntry or
              // cleanupAfterOperation.
              output.close();
          }
          catch(IOException e) {
              throw new FileActionException(e,successfulFilesList,unsuccessfulFilesList);
          }
      }

      public OutputStream makeOutputStream(String file) throws FileActionException {
          checkSetup();
          
          // Counted before any data arrives, so an empty new entry still keeps the archive from
          // being treated as empty at cleanup.
          entryCounter+=1;

          // A name written once in this cycle cannot be written again, because a zip cannot hold
          // two entries with the same name: putNextEntry refuses it. A name skip holds only because
          // its existing entry was deleted (as a copy does before it overwrites) can be written.
          // Adding the name to skip also keeps the old copy from the original zip out of the
          // rewritten file, so the new content replaces it.
          skip.add(file);
          try {
              // ZipOutputStream.putNextEntry closes any entry still open, so entries are written
              // one after another into the same stream.
              out.putNextEntry(new ZipEntry(file));
          }
          catch(IOException e) {
              throw new FileActionException(e,successfulFilesList,unsuccessfulFilesList);
          }
          // Callers can close the returned stream without closing the whole temporary archive.
          return new WrappedOutputStream(out);
      }

    /**
     * Forwards writes to the shared zip stream and ignores close.
     */
    private static class WrappedOutputStream extends OutputStream {
        private ZipOutputStream zipOut;

        public void write(int b) throws IOException {
            zipOut.write(b);
        }

        public void write(byte[] b) throws IOException {
            zipOut.write(b);
        }

        public void write(byte[] b,int off,int len) throws IOException {
            zipOut.write(b, off, len);
        }

        public void flush() throws IOException {
            zipOut.flush();
        }

        public void close() throws IOException {
            //don't do anything - this would close the zip file also
        }

        public WrappedOutputStream(ZipOutputStream zipOut) {
            this.zipOut=zipOut;
        }
    }
    
    /** marks the entry to be left out when the zip file is rewritten; returns false if setup wasn't called */
    private final boolean delete(ZipEntry entry) {
        try {
            // Unlike create, a missing setup is reported as false instead of an exception.
            checkSetup();
        }
        catch(FileActionException e) {
            return false;
        }
        skip.add(entry.getName());
        return true;
    }

    /** removes the matching entries from the zip file, keeping the parent directories of excluded entries */
    public long delete(FileCriteriaDev files,FlowContext flowContext) throws EngineException,FileActionException {
        // Runs a whole write cycle itself: setup, record the deletions, then commit in the finally
        // block. It always returns 0.
        try {
            try {
                setup(flowContext);
                Set included=files.searchExistingFilesAndDirs();
                Set excluded=files.searchExcludedFilesAndDirs();
                skip.addAll(included);

                // An included directory that still holds excluded entries must stay. Each ancestor
                // of an excluded path is therefore removed from skip: if skip holds "d/",
                // "d/a.txt" and "d/b.txt" and "d/b.txt" is excluded, "d/" is taken out and kept.
                for(Iterator it=excluded.iterator();it.hasNext();) {
                    String origPath=(String)it.next();
                    String path=origPath;
                    path=getParent(path);
                    while(path!=null) {
                        skip.remove(path);
                        path=getParent(path);

                    }
                }
            } catch(IOException e) {
                throw new EngineException(e);
            }
        }
        finally {
            //close and commit changes to zip file
            try {
                // Runs even when the search failed, so the temporary file is closed and whatever
                // was recorded is committed.
                cleanup();
            }
            catch(IOException e) {
                throw new FileActionException(e,successfulFilesList,unsuccessfulFilesList);
            }
        }
        return 0;
    }

    /** opens a temporary zip file that receives the new contents */
    public void setup(FlowContext flowContext) throws IOException {
        // The counter is reset because cleanup uses it to decide whether the archive is deleted.
        entryCounter=0;

        // The temp file is named after the archive's file name; File.createTempFile throws
        // IllegalArgumentException for a prefix shorter than three characters.
        tempZipFile=File.createTempFile(new File(getZipFile()).getName(),"temp");
        innerStream=new FileOutputStream(tempZipFile);
        out=new ZipOutputStream(innerStream);
    }

    public String getDefaultBaseDirectory() {
        return "";
    }

    public char getSeparatorChar() {
        return '/';
    }

    private final List list(String base) throws IOException {
        // Children are found by token count. For base "d/", with one token, "d/a.txt" is listed;
        // "d/e/f.txt" and "d/" are not.
        int baseTokens=new StringTokenizer(base,getSeparator()).countTokens();
        LinkedList list=new LinkedList();

        // A missing archive has no entries, so the list is empty.
        if(!new File(zip_file).exists()) return list;
        ZipInputStream in=new ZipInputStream(new FileInputStream(zip_file));
        for(ZipEntry e=in.getNextEntry();e!=null;e=in.getNextEntry()) {
            if(e.getName().startsWith(base)) {
                StringTokenizer temp=new StringTokenizer(e.getName(),getSeparator());
                if(temp.countTokens()==baseTokens+1) {
                    list.add(new ZipHostFile(this,e,true,false));
                }
            }
        }
        in.close();
        return list;
    }

    public String getSeparator() {
        return "/";
    }

    public HostFile makeFileObject(String path) {
        boolean absolute=false;
        if(path==null) {
            return null;
        }
        // Both "/" and "" name the root.
        if("/".equals(path)||"".equals(path)) {
            return new BaseDir(this);
        }
        // A leading "/" is removed for matching and remembered as the absolute flag.
        if(path.startsWith("/")) {
            path=path.substring(1);
            absolute=true;
        }

        ZipHostFile retval=null;
        try {
            ZipInputStream in=new ZipInputStream(new FileInputStream(zip_file));
            for(ZipEntry entry=in.getNextEntry();entry!=null;entry=in.getNextEntry()) {
                if(entry.getName().equals(path)) {
                    retval=new ZipHostFile(this,entry,true,absolute);
                    break;
                }
            }
            in.close();
        }
        catch(IOException e) {
            retval=null;
        }
        // A name not found in the archive, or an archive that cannot be read, gives an object that
        // reports it does not exist.
        if(retval==null) {
            retval=new ZipHostFile(this,new ZipEntry(path),false,absolute);
        }
        return retval;
    }

    public HostFile makeFileObject(HostFile parent,String name) throws FileActionException {
        String one;
        // Directory paths already end in "/", so the name is appended directly: "d/" and "a.txt"
        // give "d/a.txt", and the root gives plain "a.txt".
        if(parent.getName().equals("")) {
            one=name;
        }
        else {
            one=parent.getAbsolutePath()+name;
        }
        if(one.startsWith(getSeparator())) one=one.substring(1);
        return makeFileObject(one);
    }

    public InputStream makeInputStream(String file,FlowContext flowContext) throws FileActionException {
        try {
            ZipInputStream zipIn=new ZipInputStream(new FileInputStream(getZipFile()));
            for(ZipEntry entry=zipIn.getNextEntry();entry!=null;entry=zipIn.getNextEntry()) {
                // The returned stream reads from zipIn, which is already positioned at this
                // entry's data.
                if(entry.getName().equals(file)) {
                    return new prisato.file.streaming.input.ZipInputStream(zipIn,entry.getName(),entry.getSize(),flowContext);
                }
            }
        }
        catch(IOException e) {
            throw new FileActionException(e,successfulFilesList,unsuccessfulFilesList);
        }
        // Reached when no entry has exactly this name.
        throw new FileActionException(ActionError.makeZipStreamError(file,getZipFile()),successfulFilesList,unsuccessfulFilesList);
    }

    public String makeUrl(String fileName) throws MalformedURLException {
        return new StringBuffer("zip://").append(fileName).toString();
    }
}
