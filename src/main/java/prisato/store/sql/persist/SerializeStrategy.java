/*
 * Stores any object as a Java-serialized byte array, using the byte-array handling of its
 * superclass. insert serializes the value and passes the bytes up. find reads the bytes back under
 * the byte[] type and deserializes them. delete removes the stored bytes as a byte[]. The caller's
 * type argument is replaced by the byte[] class, which is resolved on first use and cached in a
 * static field.
 */
package prisato.store.sql.persist;

import prisato.ErrorMessages;
import prisato.NestedSQLException;
import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlStore;
import prisato.store.sql.TableValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class SerializeStrategy extends BasicTypeSrategy {

	/**
	 * Lazily resolved byte[] class ("[B" is the JVM name for byte[]); the conditional expressions
	 * in delete and find fill it on first use.
	 */
	private static Class byteArrayClass;
	
	
	@Override
	public void delete(Connection con, DatabaseScript script, long pk,
			Class type, Set pkSet, SqlStore store) throws SQLException {
		// Passes byte[] rather than the caller's type, because insert stored the value as bytes
		// through the superclass.
		super.delete(con, script, pk, byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName("[B")), pkSet, store);
	}

	@Override
	public Object find(Connection con, SqlStore store, long pk, Class type,List referenceList) throws SQLException {
		// The lookup uses the byte[] type, so the superclass hands back the stored bytes and the
		// cast matches.
		byte[] bytes = (byte[])super.find(con, store, pk, byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName("[B")), referenceList);
		try {
			// Builds a fresh object graph from the bytes, so objects shared across separately
			// serialized variables are not the same instances after loading.
			return deserialize(bytes);			
		} catch (IOException e) {
			throw new NestedSQLException(e);
		} catch (ClassNotFoundException e) {
			throw new SQLException(ErrorMessages.makeClassNotFoundError(e.getMessage()));
		}
	}

	@Override
	public void insert(Connection con, DatabaseScript script,
			SqlStore store, long pk, Object variable, List referenceList) throws SQLException {
		// This empty array is never stored, because a failing serialize throws before super.insert
		// runs.
		byte[] bytes = new byte[0];
		try {
			bytes = serialize(variable);
		} catch (IOException e) {
			throw new NestedSQLException(e);
		}
		super.insert(con, script, store, pk, bytes, referenceList);
	}	
	
	
	/**
	 * Swallows IOException so that cleanup in a finally block does not replace the method's result
	 * or its original exception; null is accepted because a stream may not have been created yet.
	 */
	private static final void closeStream(OutputStream out) {
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {
		}
	}	
	
	private static final void closeStream(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
	}	
	public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		ByteArrayInputStream inbytes = null;	
		ObjectInputStream stream = null;
		try {
			inbytes = new ByteArrayInputStream(bytes);
			// The ObjectInputStream constructor already reads the stream header, so an empty or
			// truncated array fails here with an IOException.
			stream = new ObjectInputStream(inbytes);     		
			return stream.readObject();     	   		
		} finally {
			closeStream(inbytes);
			closeStream(stream);		
		}
	}
	
	public static byte[] serialize(Object variable) throws IOException {
		ByteArrayOutputStream baostream = null;
		ObjectOutputStream oostream = null;
		try {
			baostream = new ByteArrayOutputStream();
			oostream =new ObjectOutputStream(baostream);
			oostream.writeObject(variable);
			// Pushes bytes buffered inside the ObjectOutputStream into the byte array; without
			// this, toByteArray could return a truncated stream.
			oostream.flush();	 
			baostream.flush();
			return baostream.toByteArray();
		} finally {
			closeStream(baostream);
			closeStream(oostream);
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error, so the cached-field expressions in
	 * delete and find need no try block.
	 */
	static Class classForName(String disp) {
		try {
			return Class.forName(disp);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	public SerializeStrategy(TableValidator tv) {
		super(tv);
	}	
	
}
