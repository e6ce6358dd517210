package prisato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

/**
 * A report of flow chart runs that is written only when it is serialized, so that a remote caller
 * receives it as the stream of markup ReportImpl writes and no report is held in memory on the
 * engine. On the receiving side the markup is kept and returned by toString. On a secured engine
 * the report is written as the subject of the caller who asked for it.
 */
public class SerializableReport implements Serializable
{
  private transient ReportImpl report;
  private transient Object engine;
  private transient Subject subject;
  private transient String markup;

  public SerializableReport(ReportImpl report)
  {
    this.report = report;
  }

  /**
   * The engine the report was asked of; it is kept reachable until the report has been written.
   */
  public void setEngine(Object engine)
  {
    this.engine = engine;
  }

  public void setSubject(Subject subject)
  {
    this.subject = subject;
  }

  public String toString()
  {
    return markup;
  }

  private void writeObject(final ObjectOutputStream out) throws IOException
  {
    // All fields are transient, so this writes no field data. It must still come first so that
    // readObject can call defaultReadObject before reading the raw markup.
    out.defaultWriteObject();
    if (subject == null) {
      report.writeReport(out);
      return;
    }
    try {
      // With a null access control context, the caller's own context is not combined with the
      // subject's.
      Subject.doAsPrivileged(subject, new PrivilegedExceptionAction() {
        public Object run() throws IOException
        {
          report.writeReport(out);
          return null;
        }
      }, null);
    }
    catch (PrivilegedActionException e) {
      // run throws only IOException, so that is the only checked exception the wrapper can hold
      // here.
      throw (IOException) e.getException();
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // The markup was written as raw bytes after the default fields; read() gives -1 at their end.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = in.read(buffer)) > 0) {
      bytes.write(buffer, 0, read);
    }
    // Decoded as UTF-8, so writeReport has to write that encoding. toString gives null until an
    // instance has been read.
    markup = bytes.toString("UTF-8");
  }
}
