package prisato.sftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import flux.Factory;

import prisato.variables.file.Ftps_Host;
import prisato.variables.file.Zip_File_Sys;

import java.net.URL;

import org.junit.jupiter.api.Test;

/**
 * The URL handlers the engine's factory registers: sftp, ftps and zip URLs can be made, opening one
 * is refused.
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

	@Test
	public void theFtpsAndZipUrlsOfFileResultsCanBeMadeButNotOpened() throws Exception {
		Factory.makeInstance();
		Ftps_Host ftps = new Ftps_Host();
		ftps.setName("example.test");
		ftps.setPort(990);
		ftps.setUsername("bob");
		ftps.setPassword("secret");
		URL secure = new URL(ftps.makeUrl("in/a.txt"));
		assertEquals("/in/a.txt", secure.getPath());
		assertEquals(990, secure.getPort());
		URL entry = new URL(new Zip_File_Sys().makeUrl("sub/b.txt"));
		assertEquals("zip://sub/b.txt", entry.toString());
		assertEquals("Ftps url not supported.", assertThrows(UnsupportedOperationException.class, secure::openConnection).getMessage());
		assertEquals("Zip url not supported.", assertThrows(UnsupportedOperationException.class, entry::openConnection).getMessage());
	}
}
