/*
 * Turns any value into bytes with Java serialization before the byte-array translator stores them
 * as Base64. On reading it decodes the text to bytes and deserializes them. Failures while reading
 * the stream, resolving the class or closing the streams are rethrown as EngineException.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializeTranslator extends ByteArrayTranslator
{
    public SerializeTranslator() {}

    /**
     * The value and everything it reaches must be Serializable; otherwise writeObject throws
     * NotSerializableException, which persist rethrows as EngineException.
     */
    protected byte[] getByteArray(Object value)
        throws IOException
    {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(value);
            return baos.toByteArray();
        }
        finally {
            if (oos != null) {
                oos.close();
            }
            if (baos != null) {
                baos.close();
            }
        }
    }

    public Object stringToObject(String xmlValue) throws EngineException {
        // The superclass yields the decoded bytes, which must be a complete ObjectOutputStream
        // stream with its header, or the ObjectInputStream constructor throws.
        byte[] bytes = (byte[])super.stringToObject(xmlValue);
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        try {
            bais = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bais);
            return ois.readObject();
        }
        catch (IOException ex) {
            throw new EngineException(ex);
        }
        catch (ClassNotFoundException ex) {
            throw new EngineException(ex);
        }
        finally {
            // Streams are closed in the reverse order of opening, and a failure to close is also
            // rethrown as EngineException.
            if (ois != null) {
                try {
                    ois.close();
                }
                catch (IOException ex1) {
                    throw new EngineException(ex1);
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                }
                catch (IOException ex2) {
                    throw new EngineException(ex2);
                }
            }
        }
    }
}
