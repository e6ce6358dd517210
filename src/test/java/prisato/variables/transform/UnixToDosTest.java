package prisato.variables.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Unix-to-DOS file transform.
 */
public class UnixToDosTest {

	@TempDir
	Path dir;

	@Test
	public void everyLineFeedGetsACarriageReturn() throws Exception {
		// The input has an empty line and a last line with no line feed; that last line gets no
		// line break added.
		Path unix = Files.writeString(dir.resolve("unix.txt"), "one\ntwo\n\nthree");
		Path dos = dir.resolve("dos.txt");
		new Unix_To_Dos().copy(null, unix.toString(), dos.toString());
		assertEquals("one\r\ntwo\r\n\r\nthree", Files.readString(dos));
	}
}
