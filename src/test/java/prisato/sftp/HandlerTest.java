package prisato.sftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import flux.Factory;

import java.net.URL;

import org.junit.jupiter.api.Test;

/**
 * The sftp URL handler the engine's factory registers: sftp URLs can be made, opening one is
 * refused.
 */
public class HandlerTest {

	@Test
	public void theFactoryRegistersTheSftpHandler() throws Exception {
		Factory.makeInstance();
		URL url = new URL("sftp://user@example.test:2222/in/a.txt");
		assertEquals("/in/a.txt", url.getPath());
		assertEquals(2222, url.getPort());
		UnsupportedOperationException refused = assertThrows(UnsupportedOperationException.class, url::openConnection);
		assertEquals("Secure ftp url not supported.", refused.getMessage());
	}
}
